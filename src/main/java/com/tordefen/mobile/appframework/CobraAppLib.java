/*
 * A singleton that ties the app configuration, the server library and the UI together. configure
 * stores an AppConfiguration and fetches the CobraServerLibrary instance; on its first call only,
 * it also registers with the EventBus and loads the text and icon fonts. Module names are checked
 * against the configuration, turned into class names and instantiated by reflection. The class
 * also reads supported locales from an asset file, chooses the app language and saves it through
 * Prefs, formats dates and times according to Prefs, applies font assets to TextViews and whole
 * view trees, and counts the server user's contracts. Everything that touches assets or the cache
 * depends on the static context, which is set when the singleton is created.
 */
package com.tordefen.mobile.appframework;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.mobile.appframework.events.AppConfigurationChanged;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.drivemode.android.typeface.TypefaceHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class CobraAppLib {

    /**
     * Static, so it survives across callers. In this class resetApp sets it to true and nothing
     * here clears it.
     */
    public static boolean needToReloadTrips = false;
    /**
     * Filled on the first getSupportedLocales call and reused after that, so changes to the asset
     * are not read again.
     */
    private AppLocale[] supportedLocales;
    private static final String TAG = CobraAppLib.class.getSimpleName();
    private AppConfiguration appConfig;
    private UserCredentials userCredentials;
    /**
     * Ensures EventBus registration and eager font loading happen only once, however many times
     * configure is called.
     */
    private boolean configured = false;
    private Typeface appFont;
    private Typeface appFontBold;
    private Typeface appIcons;
    private Typeface appIconsBold;
    private Typeface fleetAppIcons;
    private CobraServerLibrary serverLib;
    @RootContext
    public static Context context;
    private String driverRecognitionApiKey = "";
    private String driverRecognitionInitializerClassName = "";

    public boolean isConfigured() {
        return configured;
    }

    /**
     * Calling this again only swaps the configuration. Registering the same subscriber twice with
     * the EventBus would throw, which the configured flag prevents. Loading the regular text and
     * icon fonts here lets later getters return the cached Typefaces.
     */
    public void configure(AppConfiguration appConfig) {
        this.appConfig = appConfig;
        serverLib = CobraServerLibrary.getInstance();
        if (!configured) {
            EventBus.getDefault().register(this);
            getAppFont();
            getAppIconsFont();
        }
        configured = true;
    }

    public void releaseResources() {
        EventBus.getDefault().unregister(this);
    }


    public AppConfiguration getAppConfig() {
        return appConfig;
    }

    /**
     * Replaces the configuration and then notifies every EventBus subscriber.
     */
    public void updateConfiguration(AppConfiguration newConfig) {
        appConfig = newConfig;
        updateConfiguration();
    }

    public void updateConfiguration() {
        // Posts the current configuration wrapped in AppConfigurationChanged. Because this object
        // is registered, its own onEvent(Object) receives the event too.
        EventBus.getDefault().post(new AppConfigurationChanged(appConfig));
    }

    /**
     * Returns false for a null name, a null configuration or a null module list. Otherwise a name
     * matches if it is listed or equals the login or navigation name.
     */
    public boolean isModuleAvailable(String moduleName) {
        if (moduleName == null) {
            return false;
        }
        if (appConfig != null && appConfig.getAvailableModules() != null) {
            boolean ret = appConfig.getAvailableModules().contains(moduleName) ||
                    moduleName.equals(appConfig.getLoginModuleName()) || moduleName.equals(appConfig.getNavigationModuleName());
            return ret;
        }
        return false;
    }

    /**
     * Returns null for an unavailable name, and reflection exceptions propagate to the caller. For
     * example, "Trips" loads base + ".trips.Trips", ".Trips" loads base + ".trips" + ".Trips", and
     * "a.b.Foo" is loaded exactly as written. The class needs an accessible no-argument
     * constructor, and it must be a CobraUIModule or the cast fails.
     */
    public CobraUIModule getModuleWithName(String moduleName) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (!isModuleAvailable(moduleName)) {
            return null;
        }
        String fullClassName = moduleName;
        // Only a dot after position 0 counts as a full class name. A name starting with a dot has
        // lastIndexOf 0 and falls to the next branch.
        if (moduleName.lastIndexOf('.') > 0) {
            moduleName = moduleName.substring(moduleName.lastIndexOf('.') + 1, moduleName.length());
        } else if (moduleName.startsWith(".")) {
            fullClassName = appConfig.getModulesBaseClassPath() + moduleName.toLowerCase() + moduleName;
        } else {
            fullClassName = appConfig.getModulesBaseClassPath() + "." + moduleName.toLowerCase() + "." + moduleName;
        }

        Class<?> module = Class.forName(fullClassName);
        return (CobraUIModule) module.newInstance();

    }


    /**
     * A catch-all EventBus handler that prints every event this instance receives, including
     * AppConfigurationChanged, to standard output.
     */
    public void onEvent(Object event) {
        System.out.println("Ricevuto evento:" + event);
    }

    /**
     * Deletes only the direct children of the cache directory. File.delete does not remove a
     * directory that still has contents. Errors are logged, not thrown.
     */
    public void clearCacheDir() {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir.exists() && cacheDir.isDirectory()) {

                File[] children = cacheDir.listFiles();

                for (File child : children) {
                    try {
                        child.delete();
                    } catch (Exception e) {
                        Log.e(CobraAppLib.TAG, e.getLocalizedMessage(), e);
                    }
                }
            }

        } catch (Exception e) {
            Log.e(CobraAppLib.TAG, e.getLocalizedMessage(), e);
        }
    }

    public CobraServerLibrary getServerLib() {
        return serverLib;
    }


    /**
     * Empties the server user's contract list, clears the cache and the app preferences, and flags
     * trips for reloading. Clearing the cache never stops the reset.
     */
    public boolean resetApp() throws Exception {
        serverLib.getUser().setContracts(new ArrayList<Contract>());
        try {
            clearCacheDir();
        } catch (Exception ex) {
            Log.e(CobraAppLib.TAG, ex.getLocalizedMessage(), ex);
        }

        int numC = serverLib.getUser().getNumOfContracts();
        Contract c;
        for (int i = 0; i < numC; i++) {
            c = serverLib.getUser().getContract(i);
            if (c.pinCode != null && c.pinCode.length() == 4) {
                break;
            }
        }

        // Runs after the cache is cleared and before the flag is set, so the reset fails before
        // raising the flag if saving the preferences throws.
        Prefs.getAppPrefs().clear().save();
        needToReloadTrips = true;
        return true;
    }

    /**
     * Returns true when the module requests no privileges (null or empty). Otherwise the contract
     * needs any one of them, not all: a request for A and B with a contract holding only B returns
     * true.
     */
    public boolean driveRecognitionHasPermissions(CobraUIModule module, Contract contract) {

        if (module.requestedPrivileges() != null && module.requestedPrivileges().length > 0) {
            for (CobraServerLibrary.APP_PRIVILEGE privilege : module.requestedPrivileges())
                if (contract.hasPrivilege(privilege)) {
                    return true;
                }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the asset as a properties file. The key supported_locales holds a comma-separated list
     * of codes and defaults to "en", and each code's display name is looked up under the code
     * itself, falling back to "???". For example, "supported_locales=en, it" plus "it=Italiano"
     * yields en/"???" and it/"Italiano". Any failure caches English only.
     */
    public AppLocale[] getSupportedLocales() {
        if (supportedLocales == null) {
            try {
                InputStream inputStream = context.getAssets().open("supportedlanguages.txt");
                Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();
                String suppLangs = properties.getProperty("supported_locales", "en");
                // The -1 limit keeps trailing empty items, so "en," also produces an entry with an
                // empty code.
                String[] langs = suppLangs.split("\\,", -1);
                ArrayList<AppLocale> sl = new ArrayList<>();
                for (String lang : langs) {
                    sl.add(new AppLocale(lang.trim(), properties.getProperty(lang.trim(), "???")));
                }
                supportedLocales = sl.toArray(new AppLocale[0]);
            } catch (Exception ex) {
                Log.e(CobraAppLib.TAG, ex.getLocalizedMessage(), ex);
                supportedLocales = new AppLocale[]{new AppLocale("en", "English")};
            }
        }

        return supportedLocales;

    }

    /**
     * Compares codes ignoring case and returns null when nothing matches, including when langCode
     * is null.
     */
    public AppLocale getLocaleByCode(String langCode) {
        AppLocale[] locales = getSupportedLocales();
        for (AppLocale loc : locales) {
            if (loc.getCode().equalsIgnoreCase(langCode)) {
                return loc;
            }
        }
        return null;
    }

    /**
     * A stored language always wins. Otherwise the device language is used if it is supported, or
     * "en" if not, and that choice is saved so later calls skip detection. Example: device "fr"
     * with en and it supported gives "en".
     */
    public String getCurrentLanguageCode() {
        String languageCode = Prefs.getAppPrefs().getAppLanguage(null);
        if (languageCode == null) {
            languageCode = Locale.getDefault().getLanguage();
            AppLocale loc = getLocaleByCode(languageCode);
            if (loc == null)
                languageCode = "en"; //lingua di default
            Prefs.getAppPrefs().setAppLanguage(languageCode).save();
        }
        return languageCode;
    }

    public String getAppFontName() {
        return "VodafoneRg.ttf";
    }

    public String getAppFontBoldName() {
        return "VodafoneRgBd.ttf";
    }

    public String getAppIconsFontName() {
        return "appicons.ttf";
    }

    public String getFleetAppIconsFontName() {
        return "vodafonefleet-1.ttf";
    }

    /**
     * Returns the same file as the regular icon font, so bold icon text uses the regular icon
     * glyphs with a bold style applied.
     */
    public String getAppIconsFontBoldName() {
        return "appicons.ttf";
    }

    public String getFleetAppIconsFontBoldName() {
        return "vodafonefleet.ttf";
    }

    /**
     * Each font getter creates its Typeface from the assets once and caches it. These getters need
     * the static context to be set.
     */
    public Typeface getAppFont() {
        if (appFont == null) {
            appFont = Typeface.createFromAsset(context.getAssets(), getAppFontName());
        }
        return appFont;
    }

    public Typeface getAppFontBold() {
        if (appFontBold == null) {
            appFontBold = Typeface.createFromAsset(context.getAssets(), getAppFontBoldName());
        }
        return appFontBold;
    }

    public Typeface getAppIconsFont() {
        if (appIcons == null) {
            appIcons = Typeface.createFromAsset(context.getAssets(), getAppIconsFontName());
        }
        return appIcons;
    }

    public Typeface getFleetAppIconsFont() {
        if (fleetAppIcons == null) {
            fleetAppIcons = Typeface.createFromAsset(context.getAssets(), getFleetAppIconsFontName());
        }
        return fleetAppIcons;
    }

    public Typeface getAppIconsFontBold() {
        if (appIconsBold == null) {
            appIconsBold = Typeface.createFromAsset(context.getAssets(), getAppIconsFontBoldName());
        }
        return appIconsBold;
    }

    /**
     * The pattern comes from Prefs on every call, so a changed preference applies at once. A fresh
     * formatter per call also avoids sharing SimpleDateFormat across threads.
     */
    public String formatDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Prefs.getAppPrefs().getDateFormat());
        return simpleDateFormat.format(date);

    }

    /**
     * "12h" formats 15:05 as "03:05 PM" in an English locale. Any other value, including null,
     * gives "15:05".
     */
    public String formatTime(Date date) {
        SimpleDateFormat simpleDateFormat;
        String tf = Prefs.getAppPrefs().getTimeFormat();
        if ("12h".equals(tf)) {
            simpleDateFormat = new SimpleDateFormat("hh:mm a");
        } else {
            simpleDateFormat = new SimpleDateFormat("HH:mm");
        }
        return simpleDateFormat.format(date);
    }

    /**
     * Keeps the view's current weight: a bold typeface maps to style 1 (Typeface.BOLD), and
     * anything else maps to 0 (NORMAL).
     */
    public void applyAppFontToTextView(TextView v) {
        int style = 0;// Typeface.NORMAL;
        if (v.getTypeface() != null && v.getTypeface().isBold()) {
            style = 1; //BOLD
        }
        applyAppFontToTextView(v, style);
    }

    /**
     * The BOLD style uses the bold font file. NORMAL and any other style, such as ITALIC, use the
     * regular file, and the style value is passed to TypefaceHelper unchanged.
     */
    public void applyAppFontToTextView(TextView v, int style) {
        switch (style) {
            case Typeface.NORMAL:
                TypefaceHelper.getInstance().setTypeface(v, getAppFontName(), style);
                break;
            case Typeface.BOLD:

                TypefaceHelper.getInstance().setTypeface(v, getAppFontBoldName(), style);
                break;
            default:
                TypefaceHelper.getInstance().setTypeface(v, getAppFontName(), style);
                break;
        }
    }

    /**
     * Walks the whole tree recursively, and each TextView keeps its own bold or regular choice.
     * The overload below forces one style onto every TextView in the tree.
     */
    public void applyAppFontToViewGroup(ViewGroup vv) {
        int count = vv.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = vv.getChildAt(i);
            if (v instanceof ViewGroup) {
                applyAppFontToViewGroup((ViewGroup) v);
            } else if (v instanceof TextView) {
                applyAppFontToTextView((TextView) v);
            }
        }

    }

    public void applyAppFontToViewGroup(ViewGroup vv, int style) {
        int count = vv.getChildCount();
        View v;
        for (int i = 0; i < count; i++) {
            v = vv.getChildAt(i);
            if (v instanceof ViewGroup) {
                applyAppFontToViewGroup((ViewGroup) v, style);
            } else if (v instanceof TextView) {
                applyAppFontToTextView((TextView) v, style);
            }
        }

    }

    /**
     * Follows the same bold detection as applyAppFontToTextView, but targets the icon font.
     */
    public void applyAppIconFontToTextView(TextView tv) {
        int style = 0;
        if (tv.getTypeface() != null && tv.getTypeface().isBold()) {
            style = 1; //BOLD
        }
        applyAppIconFontToTextView(tv, style);
    }

    public void applyFleetAppIconFontToTextView(TextView tv) {
        int style = 0;
        if (tv.getTypeface() != null && tv.getTypeface().isBold()) {
            style = 1; //BOLD
        }
        applyFleetAppIconFontToTextView(tv, style);
    }

    public void applyAppIconFontToTextView(TextView tv, int style) {
        switch (style) {
            case Typeface.NORMAL:
                TypefaceHelper.getInstance().setTypeface(tv, getAppIconsFontName(), style);
                break;
            case Typeface.BOLD:
                TypefaceHelper.getInstance().setTypeface(tv, getAppIconsFontBoldName(), style);
                break;
            default:
                TypefaceHelper.getInstance().setTypeface(tv, getAppIconsFontName(), style);
                break;
        }
    }

    /**
     * Unlike the app icon font, the fleet icon font uses different files for regular and bold.
     */
    public void applyFleetAppIconFontToTextView(TextView tv, int style) {
        switch (style) {
            case Typeface.NORMAL:
                TypefaceHelper.getInstance().setTypeface(tv, getFleetAppIconsFontName(), style);
                break;
            case Typeface.BOLD:
                TypefaceHelper.getInstance().setTypeface(tv, getFleetAppIconsFontBoldName(), style);
                break;
            default:
                TypefaceHelper.getInstance().setTypeface(tv, getFleetAppIconsFontName(), style);
                break;
        }
    }

    /**
     * Returns 0 on any exception, for example when configure has not been called and the server
     * library is null.
     */
    public int getContractsCount() {
        try {
            return getServerLib().getUser().getNumOfContracts();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A contract counts as activated when its activationDate is non-null. Any exception gives 0.
     */
    public int getActivatedContractsCount() {
        try {
            int ret = 0;
            for (Contract c : getServerLib().getUser().getContracts()) {
                if (c.activationDate != null) {
                    ret += 1;
                }
            }
            return ret;

        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the position in getContracts order of the first activated contract, or -1 when none
     * is activated or on error.
     */
    public int getFirstActiveContractIndex() {
        try {
            int i = 0;
            for (Contract c : getServerLib().getUser().getContracts()) {
                if (c.activationDate != null) {
                    return i;
                }
                i++;
            }
            return -1;

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Both driver recognition values start as empty strings, and this class only stores them.
     */
    public String getDriverRecognitionApiKey() {
        return driverRecognitionApiKey;
    }

    public void setDriverRecognitionApiKey(String driverRecognitionApiKey) {
        this.driverRecognitionApiKey = driverRecognitionApiKey;
    }

    public String getDriverRecognitionInitializerClassName() {
        return driverRecognitionInitializerClassName;
    }

    public void setDriverRecognitionInitializerClassName(String driverRecognitionInitializerClassName) {
        this.driverRecognitionInitializerClassName = driverRecognitionInitializerClassName;
    }
}
