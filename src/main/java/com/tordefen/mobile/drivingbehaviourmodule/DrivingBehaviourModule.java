/*
 * Describes the driving-behaviour feature to the app framework as an activity-type module. It
 * names the generated activity class to launch and supplies a DrivingBehaviourWidget. It also
 * builds one menu entry whose icon is a glyph from the fleet icons font in the app's primary
 * colour. Its privilege and contract-type answers are the same whether demo mode is on or off.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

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

public class DrivingBehaviourModule implements CobraUIModule {

    /**
     * Returned by getVersionString; VERSIONCODE below is returned by getVersionCode.
     */
    public static final String VERSIONSTRING = "0.0.1";
    public static final int VERSIONCODE = 1;


    @Override
    public Class getActivityClass() {
        // The underscore class is the AndroidAnnotations-generated subclass that performs the view
        // injection and background wiring; launching the base class would leave the @ViewById
        // fields null.
        return DrivingBehaviourActivity_.class;
    }

    @Override
    public Fragment getFragment() {
        // No fragment is supplied; the module is shown through its activity, which matches the
        // TYPE_ACTIVITY returned below.
        return null;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getName() {
        // This name also serves as the first argument of the module's menu item.
        return "DrivingBehaviourModule";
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
        return true;
    }

    @Override
    public UIWidget getWidget() {
        // Each call creates a new widget instance.
        UIWidget w = new DrivingBehaviourWidget();
        return w;
    }


    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        // Draws a single glyph from the fleet icons font in the primary colour and wraps it in an
        // ImageView scaled to fit its bounds; that view is used as the menu entry's icon.
        TextDrawable t = new TextDrawable(ctx);
        Typeface custom_font = CobraAppLib_.getInstance_(null).getFleetAppIconsFont();
        t.setTypeface(custom_font);
        t.setText("c");
        t.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());


        //create an image view containing it to use as presenter
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageDrawable(t);


        return new MenuItem[]{new MenuItem(getName(), CobraAppLib_.context.getString(R.string.db_title), iv, null, true, true, 1), };

    }


    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // Both branches request only FAKE_KPI, so demo mode does not change the result.
        if (CobraAppLib_.getInstance_(null).getServerLib().isDemoMode()) {
            return new CobraServerLibrary.APP_PRIVILEGE[]{
                    CobraServerLibrary.APP_PRIVILEGE.FAKE_KPI
            };
        } else
            return new CobraServerLibrary.APP_PRIVILEGE[]{
                    CobraServerLibrary.APP_PRIVILEGE.FAKE_KPI
            };
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        return null;
    }

    @Override
    public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
        // Returns null in both demo and normal mode.
        if (CobraAppLib_.getInstance_(null).getServerLib().isDemoMode()) {
            return null;
        } else
            return null;

    }

    @Override
    public IDriverRecognition getDriverRecognitionManager(Context context, CobraAppLib appLibInstance) {
        return null;
    }
}
