/*
 * Describes the account screen to the framework as an activity-type module that opens
 * AccountActivity_. It returns null for the fragment, the widget, the driver recognition manager,
 * the requested privileges and the allowed device and contract types. getMenuItems builds the
 * single menu entry. Its icon is the module glyph drawn by a TextDrawable in the fleet icon font
 * and the app's primary color.
 */
package com.tordefen.mobile.accountmodule;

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

/**
 * Registers the account screen (contracts, password change, logout) as an activity-type module
 * with one menu entry and no widget.
 */
public class AccountModule implements CobraUIModule {
    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;

    public AccountModule() {
        super();
    }

    @Override
    public Class getActivityClass() {
        // The generated subclass is returned, because it is the one that sets the layout, binds
        // views and injects appLib.
        return AccountActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getName() {
        // The same string is the first argument of the menu item below, which ties the entry to
        // this module's name.
        return "AccountModule";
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
        TextDrawable textDrawable = new TextDrawable(ctx);
        Typeface custom_font = CobraAppLib_.getInstance_(null).getFleetAppIconsFont();
        textDrawable.setTypeface(custom_font);
        // The same glyph the account toolbar shows, so the menu and the screen use one icon.
        textDrawable.setText(AccountActivity.MODULE_ICON);
        textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        // FIT_CENTER scales the drawable's intrinsic size, which TextDrawable takes from the
        // measured glyph, to fit the view.
        ImageView iconView = new ImageView(ctx);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageDrawable(textDrawable);

        // The title is read through CobraAppLib_.context, not through the ctx passed in.
        return new MenuItem[] { new MenuItem(getName(), CobraAppLib_.context.getString(R.string.account_title), iconView, null, true, true, 1) };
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
