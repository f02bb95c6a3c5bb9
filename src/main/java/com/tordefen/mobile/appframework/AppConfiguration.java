/*
 * Holds the settings a host app hands to CobraAppLib.configure: which UI modules are enabled, the
 * login and navigation module names, mode flags, logo bitmaps, theme colors and a map of shared
 * resources. Every value is a plain field behind a getter and setter, except the resource map,
 * which creates itself on the first setResource call. CobraAppLib reads the module list, the two
 * module names and modulesBaseClassPath to decide which modules exist and which class to load for
 * each. Color ints that are never set stay 0, and bitmaps that are never set stay null.
 */
package com.tordefen.mobile.appframework;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppConfiguration {

    /**
     * CobraAppLib.isModuleAvailable accepts a name found here, or one equal to the login or
     * navigation name. The list starts empty, so by default only those two names pass. If the list
     * is set to null, no name passes at all, including those two.
     */
    private List<String> availableModules = new ArrayList<String>();
    /**
     * A bare name like this is turned by getModuleWithName into base path +
     * ".loginmodule.LoginModule", so the name must match both the class name and its lowercased
     * package segment.
     */
    private String loginModuleName = "LoginModule";
    private String navigationModuleName = "NavigationModule";
    private boolean demoMode = false;
    /**
     * Defaults to false, like wifiOnlyMode, because boolean fields start false.
     */
    private boolean allowOfflineMode;
    private boolean wifiOnlyMode;
    private Bitmap appLogo;
    private Bitmap appLogoIcon;
    private Bitmap appLogoPrimary;
    private Bitmap appLogoIconPrimary;
    private Bitmap appLogoAccent;
    private Bitmap appLogoIconAccent;
    /**
     * Color fields from here on are set only by the host app. No default is applied beyond the int
     * value 0.
     */
    private int primaryColor;
    private int primaryColorDisabled;
    private int primaryColorDark;
    private int primaryColorBase;
    private int accentColor;
    private int accentColorDark;
    private int accentColorBase;
    private int primaryTextColor;
    private int accentTextColor;
    private int altTextColor;
    private int defaultBgColor;
    private int defaultTextColor;
    /**
     * The field and its accessors share this spelling, so callers must use getEnbledLedColor and
     * setEnbledLedColor.
     */
    private int enbledLedColor;
    private int disabledLedColor;
    private Bitmap pageBackgroundImage;


    /**
     * Used as a prefix without a trailing dot. getModuleWithName adds the dot separators itself,
     * so a trailing dot here would produce ".." in the class name.
     */
    private String modulesBaseClassPath = "com.tordefen.mobile"; //default value
    /**
     * Stays null until setResource or setGlobalResources is called. getResource treats a null map
     * as empty.
     */
    private HashMap<String, Object> globalResources;
    /**
     * Defaults to 15 until setRippleSpeed changes it.
     */
    private float rippleSpeed = 15;

    /**
     * Returns the stored list itself, so adding to it changes which modules CobraAppLib reports as
     * available.
     */
    public List<String> getAvailableModules() {
        return availableModules;
    }

    /**
     * Stores the caller's list reference as given.
     */
    public void setAvailableModules(List<String> availableModules) {
        this.availableModules = availableModules;
    }

    public String getLoginModuleName() {
        return loginModuleName;
    }

    public void setLoginModuleName(String loginModuleName) {
        this.loginModuleName = loginModuleName;
    }

    public String getNavigationModuleName() {
        return navigationModuleName;
    }

    public void setNavigationModuleName(String navigationModuleName) {
        this.navigationModuleName = navigationModuleName;
    }

    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    public Bitmap getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(Bitmap appLogo) {
        this.appLogo = appLogo;
    }

    public Bitmap getAppLogoIcon() {
        return appLogoIcon;
    }

    public void setAppLogoIcon(Bitmap appLogoIcon) {
        this.appLogoIcon = appLogoIcon;
    }

    public Bitmap getAppLogoPrimary() {
        return appLogoPrimary;
    }

    public void setAppLogoPrimary(Bitmap appLogoPrimary) {
        this.appLogoPrimary = appLogoPrimary;
    }

    public Bitmap getAppLogoIconPrimary() {
        return appLogoIconPrimary;
    }

    public void setAppLogoIconPrimary(Bitmap appLogoIconPrimary) {
        this.appLogoIconPrimary = appLogoIconPrimary;
    }

    public Bitmap getAppLogoAccent() {
        return appLogoAccent;
    }

    public void setAppLogoAccent(Bitmap appLogoAccent) {
        this.appLogoAccent = appLogoAccent;
    }

    public Bitmap getAppLogoIconAccent() {
        return appLogoIconAccent;
    }

    public void setAppLogoIconAccent(Bitmap appLogoIconAccent) {
        this.appLogoIconAccent = appLogoIconAccent;
    }


    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryColorDisabled() {
        return primaryColorDisabled;
    }

    public void setPrimaryColorDisabled(int primaryColorDisabled) {
        this.primaryColorDisabled = primaryColorDisabled;
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public int getPrimaryColorDark() {
        return primaryColorDark;
    }

    public void setPrimaryColorDark(int primaryColorDark) {
        this.primaryColorDark = primaryColorDark;
    }

    public int getPrimaryColorBase() {
        return primaryColorBase;
    }

    public void setPrimaryColorBase(int primaryColorBase) {
        this.primaryColorBase = primaryColorBase;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public int getAccentColorDark() {
        return accentColorDark;
    }

    public void setAccentColorDark(int accentColorDark) {
        this.accentColorDark = accentColorDark;
    }

    public int getAccentColorBase() {
        return accentColorBase;
    }

    public void setAccentColorBase(int accentColorBase) {
        this.accentColorBase = accentColorBase;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public void setPrimaryTextColor(int primaryTextColor) {
        this.primaryTextColor = primaryTextColor;
    }

    public int getAccentTextColor() {
        return accentTextColor;
    }

    public void setAccentTextColor(int accentTextColor) {
        this.accentTextColor = accentTextColor;
    }

    public int getDefaultBgColor() {
        return defaultBgColor;
    }

    public void setDefaultBgColor(int defaultBgColor) {
        this.defaultBgColor = defaultBgColor;
    }

    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    public void setDefaultTextColor(int defaultTextColor) {
        this.defaultTextColor = defaultTextColor;
    }

    public int getEnbledLedColor() {
        return enbledLedColor;
    }

    public void setEnbledLedColor(int enbledLedColor) {
        this.enbledLedColor = enbledLedColor;
    }

    public int getDisabledLedColor() {
        return disabledLedColor;
    }

    public void setDisabledLedColor(int disabledLedColor) {
        this.disabledLedColor = disabledLedColor;
    }

    public Bitmap getPageBackgroundImage() {
        return pageBackgroundImage;
    }

    public void setPageBackgroundImage(Bitmap pageBackgroundImage) {
        this.pageBackgroundImage = pageBackgroundImage;
    }

    public boolean isAllowOfflineMode() {
        return allowOfflineMode;
    }

    public void setAllowOfflineMode(boolean allowOfflineMode) {
        this.allowOfflineMode = allowOfflineMode;
    }

    public boolean isWifiOnlyMode() {
        return wifiOnlyMode;
    }

    public void setWifiOnlyMode(boolean wifiOnlyMode) {
        this.wifiOnlyMode = wifiOnlyMode;
    }

    public String getModulesBaseClassPath() {
        return modulesBaseClassPath;
    }

    public void setModulesBaseClassPath(String modulesBaseClassPath) {
        this.modulesBaseClassPath = modulesBaseClassPath;
    }

    /**
     * Returns the stored map or null, and does not create the map the way setResource does.
     */
    public HashMap<String, Object> getGlobalResources() {
        return globalResources;
    }

    /**
     * Passing null drops every resource, and the next setResource call then starts a new empty
     * map.
     */
    public void setGlobalResources(HashMap<String, Object> globalResources) {
        this.globalResources = globalResources;
    }

    /**
     * Returns null in three cases: the map was never created, the name is absent, or the name maps
     * to null.
     */
    public Object getResource(String resName) {
        return globalResources == null ? null : globalResources.get(resName);
    }

    /**
     * Creating the map here means callers need not call setGlobalResources first. A second call
     * with the same name replaces the earlier value.
     */
    public void setResource(String resName, Object res) {
        if (globalResources == null) {
            globalResources = new HashMap<String, Object>();
        }
        globalResources.put(resName, res);
    }

    public float getRippleSpeed() {
        return rippleSpeed;
    }

    public void setRippleSpeed(float rippleSpeed) {
        this.rippleSpeed = rippleSpeed;
    }

    public int getAltTextColor() {
        return altTextColor;
    }

    public void setAltTextColor(int altTextColor) {
        this.altTextColor = altTextColor;
    }
}
