/*
 * Shows the activity_test layout and tints the selection of its MaterialCalendarView with the
 * primary color from the app config, which it reads through the CobraAppLib_ instance for the
 * application context.
 */
package com.tordefen.mobile.tripreportmodule;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class TestActivity extends Activity {

    private MaterialCalendarView calendar;
    private boolean updating=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // The lookup must come after setContentView, since before it there is no layout to search.
        // The cast assumes that R.id.calendar in activity_test is a MaterialCalendarView.
        calendar =(MaterialCalendarView) findViewById(R.id.calendar);

        calendar.setSelectionColor(CobraAppLib_.getInstance_(getApplicationContext()).getAppConfig().getPrimaryColor());
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


    }
}
