/*
 * Registers the alert feature with the host framework as a CobraUIModule of activity type. It
 * names AlertActivity_ as its screen, supplies a new AlertWidget, builds one menu entry with an
 * icon-font glyph, and lists the server privileges it requests. getFragment and the device-type,
 * contract-type and driver-recognition hooks return null.
 */
package com.tordefen.mobile.alertmodule;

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

public class AlertModule implements CobraUIModule {

    /**
     * These constants are what getVersionString and getVersionCode report to the framework.
     */
    public final static String VERSIONSTRING = "0.0.2";
    public final static int VERSIONCODE = 2;

    public AlertModule() {
        super();
    }

    @Override
    public Class getActivityClass() {
        return AlertActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public ModuleType getType() {
        // The type is paired with getActivityClass supplying the screen, and getFragment gives
        // null.
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getName() {
        return "AlertModule";
    }

    @Override
    public String getVersionString() { return AlertModule.VERSIONSTRING; }

    @Override
    public int getVersionCode() { return AlertModule.VERSIONCODE; }


    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget() {
        // Each call creates a fresh widget, and each widget caches its own inflated view.
        AlertWidget w = new AlertWidget();
        return w;
    }

    @Override
    public MenuItem[] getMenuItems(final Context ctx) {
        // The menu icon is text drawn in the fleet icon font and primary colour, then shown
        // through an ImageView that scales with FIT_CENTER.
        TextDrawable textDrawable= new TextDrawable(ctx);
        Typeface custom_font = CobraAppLib_.getInstance_(null).getFleetAppIconsFont();

        textDrawable.setTypeface(custom_font);
        textDrawable.setText("a");
        textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        ImageView iconView = new ImageView(ctx);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageDrawable(textDrawable);

        MenuItem folder = new MenuItem(this.getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.alert_title), iconView, null , true, true, 1);

        MenuItem[] items = new MenuItem[3];

        items[0] = new MenuItem(this.getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.alert_title), iconView, null , true, true, 2);
        items[1] = new MenuItem(this.getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.alert_title), iconView, null , true, true, 2);
        items[2] = new MenuItem(this.getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.alert_title), iconView, null , true, true, 2);

        folder.setSubMenuItems(items);

        MenuItem[] retval = new MenuItem[1];
        // The returned array holds a single entry built from the module name, the alert_title
        // string and the same icon view.
        retval[0] = new MenuItem(this.getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.alert_title), iconView, null , true, true, 1);
        return retval;
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {

        // Six privileges are requested from the server library for this module.
        CobraServerLibrary.APP_PRIVILEGE[] retval = {CobraServerLibrary.APP_PRIVILEGE.CRASH_REPORT, CobraServerLibrary.APP_PRIVILEGE.THEFT_REPORT, CobraServerLibrary.APP_PRIVILEGE.ECALL_REPORT, CobraServerLibrary.APP_PRIVILEGE.SERVICING_MANAGEMENT, CobraServerLibrary.APP_PRIVILEGE.FAKE_ALERT_DEVICE, CobraServerLibrary.APP_PRIVILEGE.ADVANCED_TELEMETRY};
        return retval;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        // This returns null, not an empty array, so callers must handle null here and in the two
        // methods below.
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    @Override
    public IDriverRecognition getDriverRecognitionManager(Context context, CobraAppLib appLib){
        return null;
    }

}
