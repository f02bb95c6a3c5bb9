/*
 * Registers the driver recognition feature with the app framework as an activity-type UI module
 * that supplies a widget and a recognition manager, but no menu items, activity class or fragment.
 * The framework reads its name, version and requested privilege from these methods. getWidget
 * builds a DriverRecognitionWidget, and getDriverRecognitionManager hands out the manager returned
 * by BlueIDManager.getInstance.
 */
package com.tordefen.mobile.driverrecognitionmodule;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

/**
 * 
 * Driver Recognition module, this plugin allows to perform an authentication 
 * of the driver during the trip.
 * 
 *
 */
public class DriverRecognitionModule implements CobraUIModule {

	public final static String VERSIONSTRING = "0.0.1";
	public final static int VERSIONCODE = 1;

	@Override
	public ModuleType getType() {
		return ModuleType.TYPE_ACTIVITY;
	}

	@Override
	public String getName() {
	
		// The widget looks its module up by this exact string, so the two must stay identical.
		return "DriverRecognitionModule";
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
	public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
		return null;
	}

	@Override
	public boolean hasWidget() {
		return true;
	}

	@Override
	public UIWidget getWidget() {
		// A new widget is built on each call, and each one registers itself on the default
		// EventBus in its constructor.
		return new DriverRecognitionWidget();
	}

	@Override
	public MenuItem[] getMenuItems(Context ctx) {
		return new MenuItem[]{};
	}
	
	@Override
	public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {		
		// IDENTITY_RECOGNITION is the only privilege requested.
		return new CobraServerLibrary.APP_PRIVILEGE[]{CobraServerLibrary.APP_PRIVILEGE.IDENTITY_RECOGNITION};
	}

	@Override
	public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
		return null;
	}

	@Override
	public IDriverRecognition getDriverRecognitionManager(Context mainContext, CobraAppLib appLib) {
		// The framework's context and app library are passed straight through to
		// BlueIDManager.getInstance.
		IDriverRecognition driverRecognitionManager = BlueIDManager.getInstance(mainContext, appLib);
		return driverRecognitionManager;
	}

	@Override
	public Class getActivityClass() {
		return null;
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
}
