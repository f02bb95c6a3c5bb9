package com.tordefen.mobile.appframework;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.ixvoza.securesharedprefs.SecurePreferences;

/**
 * Class that wraps the access to the application preferences
 */
public class Prefs {
   public static final String PREFS_NAME = "app_prefs";
   public static final String PREF_USERNAME = "username";
   public static final String PREF_PASSWORD = "password";
   public static final String PREF_TEMP_USERNAME = "temp_username";
   public static final String PREF_TEMP_PASSWORD = "temp_password";
   public static final String PREF_SECCODE = "sec_code";
   public static final String PREF_APP_LANG = "app_language";
   public static final String PREF_DISTANCE_UNITS = "dist_units";
   public static final String PREF_DATE_FORMAT = "date_format";
   public static final String PREF_TIME_FORMAT = "time_format";
   public static final String PREF_ACCEPTED_TERMS = "terms_accepted";
   public static final String PREF_LAST_TERMOFUSE = "last_terms";
   public static final String PREF_CURRENT_CONTRACT_INDEX = "contract_index";
   public static final String PREF_DR_NEED_INITIALIZATION = "dr_need_initialization";
   public static final String PREF_TEMPORARY_TOKEN = "temp_key";
   public static final String CURRENT_TRIP_AUTHENTICATED = "cuurent_trip_authenticated";
   public static final String SHOW_TRIP_NOT_AUTHENTICATED_PUSH_MESSAGE = "show_trip_not_authenticated_push_message";
   public static final String APP_FOCUSED = "app_focused";

   /**
    * Filter for missions
    */
   public static final String PREF_MISSIONS_FILTER_STATUS = "missions_filter_status";

   public static final String UNITS_KM = "km, km/h";
   public static final String UNITS_MILES = "mi, mph";

   public static final String DATE_FORMAT_DMY = "dd/MM/yyyy";
   public static final String DATE_FORMAT_MDY = "MM/dd/yyyy";
   public static final String DATE_FORMAT_YMD = "yyyy-MM-dd";

   public static final String TIME_FORMAT_24H = "24h";
   public static final String TIME_FORMAT_12H = "12h";

   private SharedPreferences sharedPrefs;
   private SharedPreferences.Editor editor;

   public Prefs() {
      super();
      // Each instance reads the same private preferences file, so values written and saved through
      // one instance are visible to any other.
      sharedPrefs = CobraAppLib_.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Get a new instance of application preference helper class
    */
   public static Prefs getAppPrefs() {
      // Each call returns a fresh instance with its own pending editor, so edits made through one
      // instance are not saved by calling save() on another.
      return new Prefs();
   }

   /**
    * Migrate unsecure data (mostly related with user session) to the new secure
    * preferences.
    * 
    * @return true if migration was accomplished
    */
   public boolean migrate() {
      boolean migrated = false;

      String tmpPassword;

      // Plain-text passwords left in the ordinary preferences are copied into the secure store and
      // then removed from the plain file.
      if (sharedPrefs.contains(PREF_TEMP_PASSWORD)) {
         tmpPassword = sharedPrefs.getString(PREF_TEMP_PASSWORD, null);
         // A blank or whitespace-only value is not copied, but the old key is still removed and
         // the migration still counts as done.
         if (tmpPassword != null && tmpPassword.trim().length() > 0) {
            this.setTempPassword(tmpPassword);
         }
         edit().remove(PREF_TEMP_PASSWORD);
         migrated = true;
      }

      if (sharedPrefs.contains(PREF_PASSWORD)) {
         tmpPassword = sharedPrefs.getString(PREF_PASSWORD, null);
         if (tmpPassword != null && tmpPassword.trim().length() > 0) {
            this.setPassword(tmpPassword);
         }
         edit().remove(PREF_PASSWORD);
         migrated = true;
      }
      // Removals are only queued on the editor, so commit here or the plain-text entries would
      // stay on disk.
      if (migrated) {
         this.save();
      }

      return migrated;
   }

   /**
    * Set the last logged in username
    */
   public Prefs setUsername(String username) {
      edit().putString(PREF_USERNAME, username);
      save();
      return this;
   }

   /**
    * Get the type of contract associated with the logged user
    */
   public CobraServerLibrary.CONTRACT_TYPE getContractType() {
      String username = getUsername();
      // Any '@' after the first character marks an insurance contract. An '@' at position 0 or no
      // '@' gives AM, and a null username gives UNKNOWN.
      return username != null ? (username.indexOf('@') > 0 ? CobraServerLibrary.CONTRACT_TYPE.CONTRACT_TYPE_INSURANCE : CobraServerLibrary.CONTRACT_TYPE.CONTRACT_TYPE_AM) : CobraServerLibrary.CONTRACT_TYPE.CONTRACT_TYPE_UNKNOWN;
   }

   /**
    * Get the last logged in username
    */
   public String getUsername() {
      return sharedPrefs.getString(PREF_USERNAME, null);
   }

   /**
    * Needs initialization for the Driving Report custom parameters
    */
   public boolean isDRNeedInitialization() {
      return sharedPrefs.getBoolean(PREF_DR_NEED_INITIALIZATION, false);
   }

   public void setDRNeedInitialization(boolean needInit) {
      edit().putBoolean(PREF_DR_NEED_INITIALIZATION, needInit);
      save();
   }

   /**
    * Get the current contract index
    */
   public int getCurrentContractIndex() {
      return sharedPrefs.getInt(PREF_CURRENT_CONTRACT_INDEX, 0);
   }

   /**
    * Set the current contract index
    */
   public Prefs setCurrrentContractIndex(int index) {
      // This is only queued, not committed. The caller must call save() on this same instance or
      // the index is lost.
      edit().putInt(PREF_CURRENT_CONTRACT_INDEX, index);
      return this;
   }

   /**
    * Set the last used password
    */
   public void setPassword(String password) {
      // Passwords go to the secure store and never to the plain preferences file, so save() has no
      // effect on them.
      SecurePreferences.getSharedInstance().put(PREF_PASSWORD, password);
   }

   /**
    * Get the last used password
    */
   public String getPassword() {
      return SecurePreferences.getSharedInstance().getString(PREF_PASSWORD);
   }

   /**
    * Get the username that was used before login
    */
   public String getTempUsername() {
      return sharedPrefs.getString(PREF_TEMP_USERNAME, null);
   }

   /**
    * Set the temporary username. This username is the one that is used during
    * the login process at the moment
    */
   public Prefs setTempUsername(String tempUsername) {
      edit().putString(PREF_TEMP_USERNAME, tempUsername);
      save();
      return this;
   }

   /**
    * Get the temporary password (password that is used during the login process in the current time)
    */
   public String getTempPassword() {
      return SecurePreferences.getSharedInstance().getString(PREF_TEMP_PASSWORD);
   }

   /**
    * Set the temporary password (password that is used during the login process in the current time)
    */
   public void setTempPassword(String tempPassword) {
      SecurePreferences.getSharedInstance().put(PREF_TEMP_PASSWORD, tempPassword);
   }

   /**
    * Set if user has accepted the terms and conditions
    */
   public Prefs setTermsAccepted(boolean accepted) {
      // This is queued only and needs save() on this instance, as do the other setters that return
      // Prefs without calling save.
      edit().putBoolean(PREF_ACCEPTED_TERMS, accepted);
      return this;
   }

   /**
    * Get if user has accepted the terms and conditions
    */
   public boolean getTermsAccepted() {
      return sharedPrefs.getBoolean(PREF_ACCEPTED_TERMS, false);
   }

   /**
    * Set the security code (a.k.a. access code) for the current session
    */
   public Prefs setSecurityCode(String secCode) {
      edit().putString(PREF_SECCODE, secCode);
      return this;
   }

   /**
    * Get the current security code (or access code)
    */
   public String getSeccode() {
      return sharedPrefs.getString(PREF_SECCODE, null);
   }

   /**
    * Set the application language code
    */
   public Prefs setAppLanguage(String langCode) {
      edit().putString(PREF_APP_LANG, langCode);
      return this;
   }

   public String getAppLanguage(String defaultValue) {
      return sharedPrefs.getString(Prefs.PREF_APP_LANG, defaultValue);
   }

   /**
    * Get the application language code ("en" is the default if none was specified)
    */
   public String getAppLanguage() {
      return sharedPrefs.getString(Prefs.PREF_APP_LANG, "en");
   }

   /**
    * Set distance units setting
    */
   public Prefs setDistanceUnits(String units) {
      edit().putString(PREF_DISTANCE_UNITS, units);
      return this;
   }

   /**
    * Get distance units
    */
   public String getDistanceUnits() {
      return sharedPrefs.getString(PREF_DISTANCE_UNITS, UNITS_KM);
   }

   /**
    * Store the date format string
    */
   public Prefs setDateFormat(String dateFormat) {
      edit().putString(PREF_DATE_FORMAT, dateFormat);
      return this;
   }

   /**
    * Get termofUse available marker
    */
   public String getLastTermOfUseAvailable() {
      // Returns an empty string when no marker has ever been stored.
      return sharedPrefs.getString(PREF_LAST_TERMOFUSE, "");
   }

   /**
    * Set that this term of use is already available
    */
   public Prefs setLastTermOfUseAvailable(String termOfUseAvailable) {
      edit().putString(PREF_LAST_TERMOFUSE, termOfUseAvailable);
      save();
      return this;
   }

   /**
    * Return the temporary token
    */
   public String getTemporaryToken() {
      return sharedPrefs.getString(PREF_TEMPORARY_TOKEN, "");
   }

   /**
    * Store the temporary token
    */
   public Prefs setTemporaryToken(String temporaryToken) {
      edit().putString(PREF_TEMPORARY_TOKEN, temporaryToken);
      save();
      return this;
   }

   /**
    * Get the date format string
    */
   public String getDateFormat() {
      return sharedPrefs.getString(PREF_DATE_FORMAT, DATE_FORMAT_DMY);
   }

   /**
    * Store the time format string
    */
   public Prefs setTimeFormat(String timeFormat) {
      edit().putString(PREF_TIME_FORMAT, timeFormat);
      return this;
   }

   /**
    * Get the time format string
    */
   public String getTimeFormat() {
      return sharedPrefs.getString(PREF_TIME_FORMAT, TIME_FORMAT_24H);
   }

   /**
    * Open an editable section over preferences
    */
   public SharedPreferences.Editor edit() {
      // A single editor is kept for the life of the instance, so all queued changes are committed
      // together by one save().
      if (editor == null) {
         editor = sharedPrefs.edit();
      }
      return editor;
   }

   /**
    * Set a string preference
    */
   public Prefs setString(String key, String value) {
      edit().putString(key, value);
      return this;
   }

   /**
    * Return a string preference value
    */
   public String getString(String key, String defVal) {
      return sharedPrefs.getString(key, defVal);
   }

   /**
    * Set a boolean preference
    */
   public Prefs setBoolean(String key, boolean value) {
      edit().putBoolean(key, value);
      return this;
   }

   /**
    * Return a boolean preference value
    */
   public boolean getBoolean(String key, boolean defVal) {
      return sharedPrefs.getBoolean(key, defVal);
   }

   /**
    * Set a float preference
    */
   public Prefs setFloat(String key, float value) {
      edit().putFloat(key, value);
      return this;
   }

   /**
    * Return a float preference value
    */
   public float getFloat(String key, float defVal) {
      return sharedPrefs.getFloat(key, defVal);
   }

   /**
    * Set an integer preference
    */
   public Prefs setInt(String key, int value) {
      edit().putInt(key, value);
      return this;
   }

   /**
    * Return an int preference value
    */
   public int getInt(String key, int defVal) {
      return sharedPrefs.getInt(key, defVal);
   }

   /**
    * Set a long preference
    */
   public Prefs setLong(String key, long value) {
      edit().putLong(key, value);
      return this;
   }

   /**
    * Return a long preference value
    */
   public long getLong(String key, long defVal) {
      return sharedPrefs.getLong(key, defVal);
   }

   public Prefs deleteEntry(String key) {
      edit().remove(key);
      return this;
   }

   public Prefs clear() {
      edit().clear();
      return this;
   }

   /**
    * Finishes edition and save preferences
    */
   public boolean save() {
      // Returns false when nothing was ever edited through this instance, and otherwise the result
      // of the synchronous commit.
      return editor == null ? false : editor.commit();
   }

   public static String getUnitLabel(String longDesc) {
      return getUnitLabel(CobraAppLib_.context, longDesc);
   }

   /**
    * Return a label appropriate for the given unit type (km/h or mi/h)
    */
   public static String getUnitLabel(Context ctxt, String longDesc) {
      String ret = longDesc;
      // With a null context, an empty value or an unrecognised value, the input is returned
      // unchanged.
      if (ctxt != null && !TextUtils.isEmpty(longDesc)) {
         if (longDesc.equals(Prefs.UNITS_KM)) {
            ret = ctxt.getString(R.string.settings_units_metric_label);
         } else if (longDesc.equals(Prefs.UNITS_MILES)) {
            ret = ctxt.getString(R.string.settings_units_imperial_label);
         }
      }
      return ret;
   }

   /***
    * Indicates if current trip is authenticated
    */
   public boolean isCurrentTripAuthenticated() {
      return sharedPrefs.getBoolean(CURRENT_TRIP_AUTHENTICATED, false);
   }

   /**
    * Set the trip authenticated flag
    */
   public void setCurrentTripAuthenticated(boolean authenticated) {
      // Commits straight away, which also writes any other edits still pending on this instance.
      edit().putBoolean(CURRENT_TRIP_AUTHENTICATED, authenticated).commit();
   }

   /**
    * Indicates if the "trip not authenticated" push message must be shown on screen
    */
   public boolean isPushNotificationOnScreenNeeded() {
      return sharedPrefs.getBoolean(SHOW_TRIP_NOT_AUTHENTICATED_PUSH_MESSAGE, false);
   }

   /**
    * Set whether the "trip not authenticated" push message must be shown on screen (disabled by default)
    */
   public void setPushNotificationOnScreenNeeded(boolean enabled) {
      // Commits straight away, together with any edits already pending on this instance.
      edit().putBoolean(SHOW_TRIP_NOT_AUTHENTICATED_PUSH_MESSAGE, enabled).commit();
   }

   /***
    * Indicates if current application is focused
    */
   public boolean isAppFocused() {
      return sharedPrefs.getBoolean(APP_FOCUSED, false);
   }

   /**
    * Set the app focused
    */
   public void setAppFocused(boolean focused) {
      // Commits straight away, together with any edits already pending on this instance.
      edit().putBoolean(APP_FOCUSED, focused).commit();
   }
}
