/*
 * Builds and caches a small widget view with an icon glyph and a status line. getView inflates
 * widget_layout on the first call only, and later calls return the same view. updateWidgetView
 * sets a fixed status text, and only once the view exists.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

public class SettingsWidget implements UIWidget
{
    /**
     * Cached root view; it is null until the first getView.
     */
    private View      view;
    private TextView  txtInfo;
    private ImageView imgView;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void updateWidgetView(Context ctx) {
        // txtInfo is set only inside getView, so this guard keeps an early call from failing.
        if (view != null && ctx != null)
        {
            txtInfo.setText("Settings: Not Set");
        }
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

    @Override
    public View getView(Context ctx, int w, int h) {
        // Inflation happens once, and later calls return the cached view whatever context or size
        // they pass.
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // It is inflated with no parent, so it is not attached anywhere until a caller adds
            // it.
            view = inflater.inflate(R.layout.widget_layout, null);
            view.setBackgroundColor(Color.WHITE);
            imgView = (ImageView)view.findViewById(R.id.imgView);
            TextDrawable dr = new TextDrawable(ctx);
            dr.setText("u");
            dr.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            CobraAppLib_ appLib = CobraAppLib_.getInstance_(null);
            Typeface typeface = appLib.getAppIconsFont();
            dr.setTypeface(typeface);
            imgView.setImageDrawable(dr);

            txtInfo = (TextView)view.findViewById(R.id.txtInfo);
            txtInfo.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());

            // Fills the initial status text now that txtInfo is bound.
            updateWidgetView(ctx);
        }

        return view;
    }
}
