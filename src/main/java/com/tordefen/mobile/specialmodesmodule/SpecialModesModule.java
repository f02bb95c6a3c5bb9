/*
 * Describes the special-modes feature to the app framework through the CobraUIModule interface. It
 * reports itself as an activity-type module backed by SpecialModesActivity_ and supplies a new
 * SpecialModesWidget on request. It also builds its menu entry with an icon-font glyph and
 * requests a single server privilege.
 */
package com.tordefen.mobile.specialmodesmodule;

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

public class SpecialModesModule implements CobraUIModule {

    /**
     * Reported unchanged by getVersionCode and getVersionString.
     */
    public final static int VERSIONCODE = 2;
    public final static String VERSIONSTRING = "0.0.2";

    @Override
    public CobraUIModule.ModuleType getType() {
        return CobraUIModule.ModuleType.TYPE_ACTIVITY;
    }

    @Override
    public String getName() {
        return "SpecialModesModule";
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
        return SpecialModesActivity_.class;
    }

    @Override
    public boolean hasWidget() {
        return true;
    }

    @Override
    public UIWidget getWidget() {
        // A new widget is created on every call, so each caller gets its own cached view and text
        // state instead of sharing one.
        SpecialModesWidget w = new SpecialModesWidget();
        return w;
    }

    @Override
    public Fragment getFragment() {
        // No fragment is offered; the module is shown through the activity class returned above.
        return null;
    }

    @Override
    public MenuItem[] getMenuItems(Context ctx) {
        // The icon is a TextDrawable that draws one glyph from the framework's icon font in the
        // configured primary color. It is wrapped in an ImageView scaled with FIT_CENTER.
        TextDrawable textDrawable = new TextDrawable(ctx);
        Typeface custom_font = CobraAppLib_.getInstance_(null).getFleetAppIconsFont();
        textDrawable.setTypeface(custom_font);
        textDrawable.setText("b");
        textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        // The same ImageView instance is passed to every MenuItem built below.
        ImageView iconView = new ImageView(ctx);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImageDrawable(textDrawable);

        MenuItem mi = new MenuItem(getName(),
                CobraAppLib_.getInstance_(null).context.getString(R.string.title),
                iconView, null,
                true,
                true,
                1);

        // The three sub-items share the name, title and icon of the top item and differ from it
        // only in the last constructor argument.
        MenuItem[] submenu = new MenuItem[3];
        submenu[0] = new MenuItem(getName(),
                CobraAppLib_.getInstance_(null).context.getString(R.string.title),
                iconView, null,
                true,
                true,
                2);
        submenu[1] = new MenuItem(getName(),
                CobraAppLib_.getInstance_(null).context.getString(R.string.title),
                iconView, null,
                true,
                true,
                2);
        submenu[2] = new MenuItem(getName(),
                CobraAppLib_.getInstance_(null).context.getString(R.string.title),
                iconView, null,
                true,
                true,
                2);

        mi.setSubMenuItems(submenu);

        // The returned array holds a single item built like mi, but setSubMenuItems is never
        // called on it.
        MenuItem[] arrayMenu = new MenuItem[1];

        arrayMenu[0] = new MenuItem(getName(),
                CobraAppLib_.getInstance_(null).context.getString(R.string.title),
                iconView, null,
                true,
                true,
                1);
        return arrayMenu;
    }


    @Override
    public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
        // Asks for exactly one privilege, FAKE_PRIVACY.
        return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.FAKE_PRIVACY};
    }

    @Override
    public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
        // Returns null instead of an array, as allowedContractsType does, so callers must handle a
        // null result.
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
