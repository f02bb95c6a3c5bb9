/*
 * Registers the trip report with the app framework as a CobraUIModule. It declares an
 * activity-type module whose screen is TripReportActivity_, with no fragment. It supplies a
 * TripReportWidget and one menu item whose icon is a glyph from the app icon font. It asks only
 * for the ROUTES privilege and returns null for the device and contract type lists and for the
 * driver recognition manager.
 */
package com.tordefen.mobile.tripreportmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class TripReportModule implements CobraUIModule {
    /**
     * Exposed through getVersionString and getVersionCode. Keep these two in step when the module
     * changes.
     */
    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;


    @Override
    public Class getActivityClass() {
        return TripReportActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        // Returns null because getType reports TYPE_ACTIVITY, and the module's screen comes from
        // getActivityClass.
        return null;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getName() {
        return "TripReportModule";
    }

    @Override
    public String getVersionString() {
        return VERSIONSTRING;
    }

    @Override
    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public boolean hasWidget() {
        // Returns true to match getWidget, which supplies a widget.
        return true;
    }

    @Override
    public UIWidget getWidget() {
        // Creates a new widget instance on every call, so no widget state is shared between
        // callers.
        TripReportWidget w = new TripReportWidget();
        return w;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        // Menu icon is a glyph from the app icon font, tinted with the primary color
        TextDrawable iconItem =new TextDrawable(ctx);
        Typeface custom_font = CobraAppLib_.getInstance_(null).getFleetAppIconsFont();
        iconItem.setTypeface(custom_font);
        iconItem.setText("s");
        iconItem.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        // The TextDrawable is wrapped in an ImageView scaled with FIT_CENTER, which keeps the
        // glyph centered in the menu slot.
        ImageView i = new ImageView(ctx);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setImageDrawable(iconItem);

        // getName() becomes the item's first argument, and the title is the
        // tripreport_widget_title string, read through the static CobraAppLib_.context.
        MenuItem res = new MenuItem(getName(), CobraAppLib_.context.getString(R.string.tripreport_widget_title),i,null,true,true,1);

        // Returns exactly one menu item.
        return new MenuItem[]{res};
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // ROUTES is the only privilege this module requests.
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.ROUTES};
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public IDriverRecognition getDriverRecognitionManager(Context context, CobraAppLib ccApp) {
        return null;
    }
}
