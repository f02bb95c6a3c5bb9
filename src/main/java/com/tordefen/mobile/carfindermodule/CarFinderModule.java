package com.tordefen.mobile.carfindermodule;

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
 * Describes the car finder feature to the app framework. It is an activity-type module backed by
 * CarFinderActivity_, with no fragment and no widget, one menu entry and one requested privilege,
 * CARTOGRAPHY.
 */
public class CarFinderModule implements CobraUIModule {
    /**
     * Returned by getVersionString. VERSIONCODE below is the numeric value returned by
     * getVersionCode.
     */
    public static final String VERSIONSTRING = "0.0.1";
	public static final int VERSIONCODE = 1;

	@Override
	public Class getActivityClass() {
		// The underscore subclass is returned because that is the class that binds views, restores
		// state and dispatches work to threads.
		return CarFinderActivity_.class;
	}

	@Override
	public Fragment getFragment() {
		// Null, in line with getType reporting an activity module.
		return null;
	}

	@Override
	public ModuleType getType() {
		return ModuleType.TYPE_ACTIVITY;
	}

	@Override
	public String getName() {
		return "CarFinderModule";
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
		// Icon
		TextDrawable textDrawable = new TextDrawable(ctx);
		// The menu icon is one glyph from the app's icon font, drawn as text and tinted with the
		// configured primary color, then placed in an ImageView scaled to fit.
		Typeface custom_font = CobraAppLib_.getInstance_(null).getFleetAppIconsFont();
		textDrawable.setTypeface(custom_font);
		textDrawable.setText("n");
		textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

		ImageView carFinder = new ImageView(ctx);
		carFinder.setScaleType(ImageView.ScaleType.FIT_CENTER);
		carFinder.setImageDrawable(textDrawable);

		// Returns exactly one entry, keyed by getName and titled with the localized activity
		// title.
		return new MenuItem[] { new MenuItem(getName(), CobraAppLib_.context.getString(R.string.title_activity_carfinder), carFinder, null, true, true, 1) };
	}


	@Override
	public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
		// A fixed array with a single privilege.
		CobraServerLibrary.APP_PRIVILEGE[] privs = new CobraServerLibrary.APP_PRIVILEGE[1];
		privs[0] = CobraServerLibrary.APP_PRIVILEGE.CARTOGRAPHY;
		return privs;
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
