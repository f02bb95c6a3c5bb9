/*
 * Gives the dashboard tile for the trip report. The title comes from a string resource, and the
 * view is inflated on the first getView and then cached. That view has a white background and an
 * icon drawn as the glyph "s" in the app's icon font, in the primary color. updateWidgetView sets
 * the info text and does nothing until the view exists; getPreferredSize returns null.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;

/**
 * Dashboard tile of the trip report: the module's icon and a line on what it opens. The view is
 * built once in getView and reused.
 */
public class TripReportWidget implements UIWidget {

    /**
     * Cached after the first getView; later calls return it and ignore the new ctx and the
     * preferred width and height.
     */
    private View view;
    private TextView txtInfo;

    public TripReportWidget() {
    }

    @Override
    public String getTitle() {
        return CobraAppLib_.context.getString(R.string.tripreport_widget_title);
    }

    @Override
    public View getView(Context ctx, int prefWidth, int prefHeight) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root's layout params take effect only when a
            // container adds the view.
            view = inflater.inflate(R.layout.tripreport_widget_layout, null);
            view.setBackgroundColor(Color.WHITE);
            ImageView imgView = (ImageView) view.findViewById(R.id.imgView);
            TextDrawable textDrawable = new TextDrawable(ctx);
            textDrawable.setText("s");
            textDrawable.setTextColor(CobraAppLib_.getInstance_(ctx).getAppConfig().getPrimaryColor());
            textDrawable.setTypeface(CobraAppLib_.getInstance_(ctx).getFleetAppIconsFont());
            imgView.setImageDrawable(textDrawable);
            txtInfo = (TextView) view.findViewById(R.id.txtInfo);
            // Fills the info text now that txtInfo is bound.
            updateWidgetView(ctx);
        }
        return view;
    }

    @Override
    public Point getPreferredSize() {
        return null;
    }

    @Override
    public void updateWidgetView(Context ctx) {
        // A call before getView, when txtInfo is still null, is skipped.
        if (view == null || ctx == null) {
            return;
        }
        txtInfo.setText(R.string.tripreport_widget_info);
    }
}
