/*
 * Describes the missions feature to the app framework through CobraUIModule. It reports itself as
 * an activity module opened via MissionsActivity_, supplies a MissionsWidget, builds one menu
 * entry whose icon is drawn from the icon font, and requests the MISSIONS server privilege.
 * getFragment, allowedDevicesType, allowedContractsType and getDriverRecognitionManager return
 * null.
 */
package com.tordefen.mobile.missionsmodule;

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

public class MissionsModule
    implements CobraUIModule
{

    public static final String VERSIONSTRING = "0.0.2";
    public static final int VERSIONCODE = 2;

    public MissionsModule()
    {
    }

    public com.tordefen.mobile.appframework.ui.CobraUIModule.ModuleType getType()
    {
        return com.tordefen.mobile.appframework.ui.CobraUIModule.ModuleType.TYPE_ACTIVITY;
    }

    public String getName()
    {
        // The same name is passed as the first argument to every MenuItem built in getMenuItems.
        return "MissionsModule";
    }

    /**
     * Returns VERSIONSTRING; getVersionCode likewise returns VERSIONCODE.
     */
    public String getVersionString()
    {
        return VERSIONSTRING;
    }

    public int getVersionCode()
    {
        return VERSIONCODE;
    }

    public Class getActivityClass()
    {
        return MissionsActivity_.class;
    }

    /**
     * Returns null. The module is reached through getActivityClass instead, matching the
     * TYPE_ACTIVITY type reported by getType.
     */
    public Fragment getFragment()
    {
        return null;
    }

    public boolean hasWidget()
    {
        return true;
    }

    public UIWidget getWidget()
    {
        // Each call creates a new widget, so a caller that needs one shared widget must keep the
        // returned instance.
        MissionsWidget w = new MissionsWidget();
        return w;
    }

    public MenuItem[] getMenuItems(Context ctx)
    {
        // The icon is the letter M drawn with the icon font in the primary color, wrapped in an
        // ImageView scaled to fit. The same ImageView object is passed to every MenuItem below.
        TextDrawable textDrawable = new TextDrawable(ctx);
        Typeface custom_font = CobraAppLib_.getInstance_(null).getFleetAppIconsFont();
        textDrawable.setTypeface(custom_font);
        textDrawable.setText("M");
        textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        ImageView image = new ImageView(ctx);
        image.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        image.setImageDrawable(textDrawable);
        // This section item and its sub items are built but not returned
        MenuItem sectionItem = new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title), image, null, true, true, 1);
        sectionItem.setSubMenuItems(new MenuItem[] {
            new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title_Missions), image, null, true, true, 2),
            new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title_Missions), image, null, true, true, 2),
            new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title_Missions), image, null, true, true, 2)
        });
        // The returned array holds only this one entry, labelled with the title_Missions string.
        return (new MenuItem[] {
            new MenuItem(getName(), CobraAppLib_.getInstance_(null).context.getString(R.string.title_Missions), image, null, true, true, 1)
        });
    }

    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges()
    {
        // One-element array: the module requests exactly the MISSIONS privilege.
        CobraServerLibrary.APP_PRIVILEGE result[] = new CobraServerLibrary.APP_PRIVILEGE[1];
        result[0] = com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary.APP_PRIVILEGE.MISSIONS;
        return result;
    }

    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType()
    {
        return null;
    }

    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType()
    {
        return null;
    }

    public IDriverRecognition getDriverRecognitionManager(Context ctx, CobraAppLib appLib)
    {
        return null;
    }
}
