/*
 * Draws a horizontal progress bar as two TextViews stacked inside a RelativeLayout: a full-size
 * background view and a foreground view whose width is resized on each setProgress call. Every
 * constructor stores the context and builds both children, so the bar starts empty at zero width.
 */
package com.tordefen.mobile.specialmodesmodule;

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
     * Supplies the primary colour used for the foreground fill.
     */
    private CobraAppLib appLib = CobraAppLib_.getInstance_(null);

    public HProgressBar(Context context) {
        super(context);
        ctx = context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        initViews();
    }

    public HProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx = context;
        initViews();
    }

    public void initViews() {

        Log.d("HProgressBar","initView");
        // The background view is added first, so the fill view added after it draws on top at the
        // same top-left position.
        TextView bg = new TextView(ctx);
        bg.setBackgroundColor(getResources().getColor(R.color.special_modes_bg_progressbar));
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bg.setLayoutParams(lp);
        addView(bg);

        bar = new TextView(ctx);
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        bar.setLayoutParams(lp2);
        bar.setBackgroundColor(appLib.getAppConfig().getPrimaryColor());

        addView(bar);
    }

    /**
     * Takes a percentage and converts it to pixels of the current view width; for a 300 px wide
     * view, 40 gives 120 px. Exactly 100 uses the full width, so truncation leaves no gap at the
     * end. Before layout getWidth() is 0, so any value then yields an empty bar.
     */
    public void setProgress(double _prg) {
        ViewGroup.LayoutParams lp2 = bar.getLayoutParams();

        if(_prg == 100){
            lp2.width = getWidth();
        }else {
            lp2.width = (int)((getWidth()/100.0) * _prg);
        }

        bar.setLayoutParams(lp2);

    }

}
