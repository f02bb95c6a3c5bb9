/*
 * Describes the settings feature to the app framework as an activity-type module. It gives a fixed
 * name and version and the SettingsActivity_ class, and returns no fragment. hasWidget reports
 * false, and the four privilege, device, contract and driver-recognition queries return null.
 * getMenuItems builds the settings menu entry and, when the current contract reports an SMS count,
 * a second SMS-counter entry.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

public class SettingsModule implements CobraUIModule
{
    /**
     * The values returned by getVersionString and getVersionCode.
     */
    public static final String VERSIONSTRING = "0.0.1";
    public static final int    VERSIONCODE   = 1;

    @Override
    public ModuleType getType() {
        // The activity type goes with getActivityClass supplying the screen, while getFragment
        // returns null.
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getName() {
        return "SettingsModule";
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
    public Class getActivityClass() {
        // Returns the SettingsActivity_ subclass that the framework starts.
        return SettingsActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public boolean hasWidget() {
        return false;
    }

    @Override
    public UIWidget getWidget() {
        // A new widget is built on each call, so each caller gets its own cached view.
        SettingsWidget settingsWidget = new SettingsWidget();

        return settingsWidget;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx)
    {
        // The icon is a text drawable: the glyph "u" drawn in the app icons font and the primary
        // color, scaled to fit an ImageView.
        TextDrawable dr = new TextDrawable(ctx);
        CobraAppLib_ appLib = CobraAppLib_.getInstance_(null);
        Typeface typeface = appLib.getAppIconsFont();
        dr.setTypeface(typeface);
        dr.setText("u");
        dr.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        ImageView imageView = new ImageView(ctx);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(dr);
        MenuItem retval = null;

        CobraAppLib_ appLib2 = CobraAppLib_.getInstance_(null);
        CobraServerLibrary cobraServerLibrary = appLib2.getServerLib();
        // The contract is chosen by the current contract index stored in the app preferences.
        Contract contract = cobraServerLibrary.getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());

        // Values of -1 or below add no SMS entry, while 0 still does. For example, -1 returns one
        // item and 5 returns two, the second showing "5".
        if (contract.SMSCountAvailable > -1)
        {
            TextDrawable dr2 = new TextDrawable(ctx);

            Typeface typeface3 = appLib.getAppIconsFont();
            dr2.setTypeface(typeface3);
            dr2.setText("v");
            dr2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
            ImageView imageView2 = new ImageView(ctx);
            imageView2.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView2.setImageDrawable(dr2);

            TextView txtSMSCount = new TextView(ctx);
            // Concatenating with "" turns the int count into text for the badge.
            txtSMSCount.setText("" + contract.SMSCountAvailable);
            txtSMSCount.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryTextColor());
            Drawable drawable = ctx.getResources().getDrawable(R.drawable.sms_bg);
            // Wrap the drawable so that it can be tinted
            final Drawable wrapDrawable = DrawableCompat.wrap(drawable);
            Drawable mDrawableEnd = wrapDrawable;
            // The sms_bg background is tinted with the primary color, so the badge matches the
            // icon.
            DrawableCompat.setTint(mDrawableEnd, CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
            txtSMSCount.setBackgroundDrawable(mDrawableEnd);

            retval = new MenuItem(getName(), ctx.getString(R.string.sms_counter_title), imageView2, txtSMSCount, true, true, 1);
            Bundle bundle = new Bundle();
            // The showSMSCount extra marks this entry as the SMS counter, apart from the settings
            // entry.
            bundle.putBoolean("showSMSCount", true);
            retval.setExtras(bundle);
        }


        MenuItem menuItem = new MenuItem(getName(), ctx.getString(R.string.settings_toolbar_title), imageView, null, true, true, 1);

        // The settings entry always comes first, and the SMS entry follows only when it was built.
        return retval == null ? new MenuItem[] { menuItem } : new MenuItem[] { menuItem, retval };
    }

    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges()
    {
        return null;
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType()
    {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType()
    {
        return null;
    }

    @Override
    public IDriverRecognition getDriverRecognitionManager(Context ctx, CobraAppLib appLib)
    {
        return null;
    }
}
