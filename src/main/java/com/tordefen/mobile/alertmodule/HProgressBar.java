/*
 * Draws a horizontal progress bar from two stacked full-height TextViews: a background in a fixed
 * color resource and a fill in the app's configured primary color. Every constructor calls
 * initViews, which builds both views once; setProgress then resizes only the fill, so it depends
 * on bar having been set by initViews.
 */
package com.tordefen.mobile.alertmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.annotations.EView;

@EView
public class HProgressBar extends RelativeLayout {

    private Context ctx;
    /**
     * Field initializers run before the constructor body, so appLib is already available when
     * initViews reads the primary color.
     */
    private CobraAppLib appLib = CobraAppLib_.getInstance_(null);
    private TextView bar;

    public HProgressBar(final Context context) {
        super(context);
        ctx = context;
        initViews();
    }

    public HProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        initViews();
    }

    public HProgressBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
        initViews();
    }

    public void initViews() {
        Log.d("HProgressBar", "initView");

        TextView bg = new TextView(ctx);
        bg.setBackgroundColor(getResources().getColor(R.color.special_modes_bg_progressbar));
        ViewGroup.LayoutParams bgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setLayoutParams(bgParams);

        // The background is added first and the fill second, so the fill draws on top of it.
        this.addView(bg);

        bar = new TextView(ctx);
        // Starts at zero width, so the bar shows empty until setProgress is called.
        ViewGroup.LayoutParams barParams = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        bar.setLayoutParams(barParams);
        bar.setBackgroundColor(appLib.getAppConfig().getPrimaryColor());
        this.addView(bar);


    }

    public void setProgress(double value) {
        ViewGroup.LayoutParams barParams = bar.getLayoutParams();
        // The width comes from the view's current laid-out width, so this gives 0 before layout;
        // exactly 100 takes the full width directly, while for a 400 px view 37.5 gives (400 /
        // 100.0) * 37.5 = 150 px.
        if (value == 100) {
            barParams.width = this.getWidth();
        }else
            barParams.width = (int) ((this.getWidth() / 100.0) * value);
        bar.setLayoutParams(barParams);
    }


}
