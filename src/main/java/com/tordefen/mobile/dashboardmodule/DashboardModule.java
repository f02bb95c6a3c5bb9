/*
 * Describes a UI module to the host framework. It reports an activity type, supplies its content
 * as a fragment and declares version 0.0.1 (code 1). It offers no widget, menu items, privileges,
 * device or contract limits, or driver recognition.
 */
package com.tordefen.mobile.dashboardmodule;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class DashboardModule implements CobraUIModule {

    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;

    @Override
    public ModuleType getType() {
        // Reported as an activity module even though getActivityClass returns null; the content
        // comes only from getFragment.
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public Class getActivityClass() {
        return null;
    }

    public Fragment getFragment() {
        // Builds a new fragment instance on each call; nothing is cached.
        return new DashboardFragment_();
    }

    public String getName() {
        return "DashboardModule";
    }

    public String getVersionString() {
        return VERSIONSTRING;
    }

    public int getVersionCode() {
        return VERSIONCODE;
    }

    @Override
    public boolean hasWidget() {
        return false;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    /**
     * This getter and the ones below it return null rather than empty arrays, so callers must
     * check for null.
     */
    public MenuItem[] getMenuItems(Context ctx) {
        return null;
    }

    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return null;
    }

    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        return null;
    }

    public IDriverRecognition getDriverRecognitionManager(Context ctx, CobraAppLib cobraAppLib) {
        return null;
    }
}
