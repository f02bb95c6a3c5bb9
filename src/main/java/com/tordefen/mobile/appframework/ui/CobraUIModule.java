package com.tordefen.mobile.appframework.ui;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

/**
 * Base interface for an App UI module that extends the app (like a new screen or a widget).
 * A module can be of one of these types (see ModuleType):
 *   - Activity
 *   - Fragment
 *   - Widget
 */
public interface CobraUIModule {

    //region defines

    /**
     * Module types
     */
    enum ModuleType {
        TYPE_ACTIVITY,
        TYPE_FRAGMENT,
        TYPE_WIDGET
    }

    //endregion

    //region  methods


    /**
     * Returns the modules name
     * @return name
     */
    String getName();

    /**
     * Returns the modules version name
     * @return version name
     */
    String getVersionString();

    /**
     * Returns the modules version code
     * @return version code
     */
    int getVersionCode();

    /**
     * Returns the modules allowed contract types
     * @return allowed contract types array
     */
    CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType();

    /**
     * Returns the modules allowed device types
     * @return allowed device types array
     */
    CobraServerLibrary.DEVICETYPE[] allowedDevicesType();

    /**
     * Returns the list of App privileges requested by this module.
     * @return the list of requested App privileges.
     */
    CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges();

    /**
     * Retrieves a list of menu item objects containing the menu options to show into main menu.
     * Each menu item may contain sub menu items.
     */
    MenuItem[] getMenuItems(Context context);


    /**
     * @return target Activity class.
     */
    Class getActivityClass();

    /**
     * Picks which of getActivityClass, getFragment or getWidget the host uses.
     */
    ModuleType getType();

    /**
     * Retrieves the fragment for Fragment modules
     * @return a Fragment instance for fragment modules, null if not a Fragment module
     */
    Fragment getFragment();

    /**
     * Retrieves if the module has a widget
     */
    boolean hasWidget();

    /**
     * Retrieves the widget of this module.
     */
    UIWidget getWidget();

    // region Integration modules

    /**
     * Returns an implementation of IDriverRecognition
     */
    IDriverRecognition getDriverRecognitionManager(Context context, CobraAppLib appLib);

    // endregion

    //endregion


}
