package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

/**
 * A module's tile on the dashboard.
 */
public interface UIWidget {

    /**
     * Title shown on the tile.
     */
    String getTitle();

    /**
     * Builds the tile's content view for the given tile size.
     */
    View getView(Context ctx, int prefWidth, int prefHeight);

    /**
     * Preferred size of the tile; every widget returns null and no caller reads it.
     */
    Point getPreferredSize();

    /**
     * Refreshes the content view with the module's current data.
     */
    void updateWidgetView(Context ctx);
}
