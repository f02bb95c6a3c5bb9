/*
 * Draws a flat horizontal bar: a full-size background view with a colored view on top, whose width
 * is set as a percentage of this layout's width. Each constructor builds the two child views at
 * once, and setProgress only resizes the top view.
 */
package com.tordefen.mobile.missionsmodule;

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
    private TextView bar;
    private Context ctx;
    /**
     * Fetched without a context; the bar reads only the primary color from it.
     */
    private CobraAppLib appLib = CobraAppLib_.getInstance_(null);

    public HProgressBar(Context context) {
        super(context);
        this.ctx = context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.ctx = context;
        initViews();
    }

    public void initViews() {
        Log.d("HProgressBar", "initView");
        TextView bg = new TextView(ctx);
        bg.setBackgroundColor(getResources().getColor(R.color.special_modes_bg_progressbar));
        ViewGroup.LayoutParams bgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setLayoutParams(bgParams);
        addView(bg);

        bar = new TextView(ctx);
        // The bar starts zero pixels wide and full height, so no progress shows until setProgress
        // is called.
        ViewGroup.LayoutParams barParams = new ViewGroup.LayoutParams(0,  ViewGroup.LayoutParams.MATCH_PARENT);
        bar.setLayoutParams(barParams);
        bar.setBackgroundColor(appLib.getAppConfig().getPrimaryColor());
        addView(bar);
    }


    /**
     * Progress is a percentage: 100 uses the full width exactly, and anything else scales it, so
     * width 300 at 42.5 gives 3.0 × 42.5 = 127.5, cast down to 127 pixels. Before layout
     * getWidth() is 0, so the bar stays empty.
     */
    public void setProgress(double progress) {
        ViewGroup.LayoutParams barParams = bar.getLayoutParams();
        if(progress == 100)
            barParams.width = getWidth();
        else
            barParams.width = (int) ((getWidth() / 100.0) * progress);

        bar.setLayoutParams(barParams);
    }

}
