/*
 * Describes the login module to the app framework. Its activity is LoginActivity_, its fragment a
 * new LoginFragment_, and its type an activity module. It reports a fixed name and version and
 * offers no widget, menu items, privileges, device or contract filters, or driver recognition,
 * returning false or null for each of these.
 */
package com.tordefen.mobile.loginmodule;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

/**
 * Main entry class for the module.
 **/
public class LoginModule implements CobraUIModule {
    /**
     * Reported by getVersionCode and getVersionString, so both values are read from these
     * constants.
     */
    public static final int VERSIONCODE = 1;
    public static final String VERSIONSTRING = "0.0.1";

    @Override
    public Class getActivityClass() {
        return LoginActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        // Builds a fresh instance on each call, using the LoginFragment_ subclass so its view
        // binding and thread routing apply.
        return new LoginFragment_();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getName() {
        return "LoginModule";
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
        return false;
    }

    @Override
    public UIWidget getWidget() {
        return null;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        return null;
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        return null;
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
    public IDriverRecognition getDriverRecognitionManager(Context context, CobraAppLib appLib) {
        return null;
    }
}
