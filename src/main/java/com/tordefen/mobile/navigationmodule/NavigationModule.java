/*
 * Describes the navigation feature to the app framework as an activity-based UI module, with
 * getType reporting TYPE_ACTIVITY and getActivityClass supplying MainActivity_ as the screen it
 * opens. Every other hook returns null: fragment, widget, menu items, privileges, device and
 * contract types, and driver recognition. hasWidget returns false, which agrees with the null
 * widget.
 */
package com.tordefen.mobile.navigationmodule;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

/**
 * Activity-based UI module that opens the navigation main activity.
 */
@SuppressWarnings("rawtypes")
public class NavigationModule implements CobraUIModule
{
	/**
	 * Human-readable version returned by getVersionString; VERSIONCODE is the numeric counterpart
	 * returned by getVersionCode.
	 */
	public static final String VERSIONSTRING = "0.0.1";
	public static final int VERSIONCODE = 1;
	
	public NavigationModule()
	{
		super();
	}

	@Override
	public ModuleType getType()
	{
		return ModuleType.TYPE_ACTIVITY;
	}

	@Override
	public String getName()
	{
		return "NavigationModule";
	}

	@Override
	public String getVersionString()
	{
		return VERSIONSTRING;
	}

	@Override
	public int getVersionCode()
	{
		return VERSIONCODE;
	}

	@Override
	public boolean hasWidget()
	{
		return false;
	}


	@Override
	public Fragment getFragment()
	{
		return null;
	}

	@Override
	public Class getActivityClass()
	{
		return MainActivity_.class;
	}

	@Override
	public UIWidget getWidget()
	{
		return null;
	}

	@Override
	public MenuItem[] getMenuItems(Context ctx)
	{
		return null;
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
	public IDriverRecognition getDriverRecognitionManager(Context context, CobraAppLib appLib)
	{
		return null;
	}
}
