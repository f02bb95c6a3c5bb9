/*
 * Static helpers used across the library: turning server date strings and clock offsets into dates
 * and time remaining, mapping alert codes to localized text with a severity level, Java object
 * serialization to files or byte arrays, string resource lookup by name, and small preference and
 * permission-list edits. Several helpers (realDate, translate, addFakePremissions,
 * saveLocalPushMessageId) read state from the CobraServerLibrary singleton, so its instance and
 * context must be set up before they are called. parseStringDate shares one static formatter,
 * which is reconfigured on every call.
 */
package com.tordefen.mobile.cobraserverlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class Utils {

    /**
     * Starts empty; nothing in this class reads or writes it after that.
     */
    static public String applicationID = "";

    /**
     * The pattern has no zone field, so the zone comes from whatever parseStringDate sets on this
     * shared instance just before parsing.
     */
    static public SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private static final String TAG = Utils.class.getSimpleName();

    public static Date realDate() {
        // A delta of zero counts as "not synced", so the device clock is used. Otherwise the delta
        // is added to the time since boot, which means it must hold real UTC epoch millis minus
        // elapsedRealtime() at sync time; the result then ignores later changes to the device
        // clock.
        if (CobraServerLibrary.getInstance().realUtcTimeDelta == 0) return new Date();
        else return new Date(SystemClock.elapsedRealtime() + CobraServerLibrary.getInstance().realUtcTimeDelta);
    }
    public static Date parseStringDate(String dateStr) {

        Date date = null;
        // Null or empty input skips parsing and returns null, and so does a string that fails to
        // parse, which is only logged.
        if(dateStr != null && !dateStr.isEmpty()) {

            // "UNLIMITED", in any case, becomes a fixed far-future date, so callers get a real
            // Date to compare against.
            if("UNLIMITED".equalsIgnoreCase(dateStr)) dateStr = "2100-01-01T00:00:00";

            try {
                // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so the
                // parse is done in that zone.
                dateFormatter.setTimeZone(TimeZone.getTimeZone("X"));
                date = dateFormatter.parse(dateStr);
            } catch (ParseException e) {
                Log.e(TAG, e.getLocalizedMessage(),e);
            }
        }

        return date;
    }

    public static int roundSpeed(final int val){
        // Rounds to the nearest multiple of 5. For example, 12 gives floor(14.5/5)=2, so 10, and
        // 13 gives floor(15.5/5)=3, so 15. Because floor is used, -3 gives floor(-0.1)=-1, so -5.
        return (int)Math.floor((val+2.5)/5) * 5;
    }

    public static long getMillisLeft(Date toDate){
        // Negative once toDate has passed. toDate must be non-null, because there is no null check
        // here.
        long millisLeft = toDate.getTime() - System.currentTimeMillis();
        return millisLeft;
    }
    public static int getSecondsLeft(Date toDate){
        if(toDate == null) return 0;
        // Integer division truncates toward zero, so 2999 ms left gives 2. Past dates give a
        // negative count, unlike getMinutesLeft.
        return (int)((toDate.getTime() - System.currentTimeMillis()) / 1000);
    }
    public static int getMinutesLeft(Date toDate){
        if(toDate == null) return 0;

        long millisLeft = toDate.getTime() - System.currentTimeMillis();
        // Past dates are clamped to 0 before dividing, so 119999 ms left gives 1 minute.
        if(millisLeft < 0) return 0;

        return (int)(millisLeft / 60000);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    public static String getTranslatedAlertMessage(Context theApp, String msgCode, int[] level){

        if("wel".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 0;
            msgCode = theApp.getString(R.string.alert_wel);
        } else if("tha".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_tha);
        } else if("SERVER".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_SERVER);
        } else if("mo1".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_mo1);
        } else if("mo2".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_mo2);
        } else if("sab".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_sab);
        } else if("ign".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_ign);
        } else if("in1".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_in1);
        } else if("in2".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_in2);
        } else if("in4".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_in4);
        } else if("pcb".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_pcb);
        } else if("gsj".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_gsj);
        } else if("gps".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_gps);
        } else if("hce".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_hce);
        } else if("gme".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_gme);
        } else if("tme".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_tme);
        } else if("sme".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_sme);
        } else if("fme".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_fme);
        } else if("spd".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_spd);
        } else if("zin".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_zin);
        } else if("zou".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_zou);
        } else if("dcb".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_dcb);
        } else if("bat".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_bat);
        } else if("acc".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 2;
            msgCode = theApp.getString(R.string.alert_acc);
        } else if("tra".equalsIgnoreCase(msgCode)) {
            if (level != null) level[0] = 3;
            msgCode = theApp.getString(R.string.alert_tra);
        }

        return msgCode;
    }

    /**
     * Joins lines with "\n" whatever their original terminators, so a trailing newline is dropped:
     * "a\nb\n" builds "\na\nb" and returns "a\nb". The stream is not closed here, so the caller
     * still owns it.
     */
    public static String readTextFile(InputStream inputStream) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line;
        while (( line = bufferedReader.readLine()) != null) {
            stringBuilder.append("\n");
            stringBuilder.append(line);
        }
        // Prevent the first "line feed" to be added to a newly created document
        return stringBuilder.length() > 0 ? stringBuilder.toString().substring(1) : stringBuilder.toString();
    }

    public static void serializeObjectToFile(String filePath, Object object) throws Exception {
        File f = new File(filePath);

        // Creates missing parent directories, then removes any existing file, so the write below
        // always starts a fresh file.
        if(!f.getParentFile().exists()) f.getParentFile().mkdirs();
        if (f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }

        // Uses standard Java serialization, so object and everything it references must be
        // Serializable or writeObject throws.
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
        oos.writeObject(object);
        oos.flush();
        oos.close();
    }

    public static Object deserializeObjectFromFile(String absoluteFilePath) throws Exception {
        File f = new File(absoluteFilePath);
        // Reads back one object written by serializeObjectToFile. The caller casts the result and
        // handles class or format mismatches, which surface as exceptions.
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    public static Object deserializeObject(byte[] serObj) throws Exception {
        // Inverse of serializeObject: the bytes must hold one complete Java-serialized object.
        ByteArrayInputStream bis = new ByteArrayInputStream(serObj);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    public static byte[] serializeObject(Object object) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        oos.flush();
        oos.close();
        // Read the bytes only after close, so that everything the object stream buffered has
        // reached bos.
        return bos.toByteArray();
    }

    public static String translate(String key){

        // Looks up a string resource by name in the library context's package. getIdentifier
        // returns 0 when there is none, and then the key itself is returned as the fallback text.
        int keycode = CobraServerLibrary.getInstance().ctx.getResources().getIdentifier(key, "string", CobraServerLibrary.getInstance().ctx.getPackageName());
        return keycode != 0 ? CobraServerLibrary.getInstance().ctx.getResources().getString(keycode) : key;
    }

    public static String translate(String key, Object... params){

        int keycode = CobraServerLibrary.getInstance().ctx.getResources().getIdentifier(key, "string", CobraServerLibrary.getInstance().ctx.getPackageName());
        // Same lookup as above, but the found string is formatted with params. The untranslated
        // key is returned without formatting.
        return keycode != 0 ? CobraServerLibrary.getInstance().ctx.getResources().getString(keycode, params) : key;
    }

    public static List<String> addFakePremissions(List<String> realPermissions){
        // A null list is replaced by a new one. Otherwise the given list is changed in place and
        // returned, so it must be mutable.
        if(realPermissions == null) realPermissions = new ArrayList<String>();

        // Each of the four FAKE_ privilege names is added only if it is absent, so calling this
        // again adds no duplicates.
        if(realPermissions.contains(CobraServerLibrary.APP_PRIVILEGE.FAKE_ALERT_DEVICE.toString()) == false)
            realPermissions.add(CobraServerLibrary.APP_PRIVILEGE.FAKE_ALERT_DEVICE.toString());
        if(realPermissions.contains(CobraServerLibrary.APP_PRIVILEGE.FAKE_KPI.toString()) == false)
            realPermissions.add(CobraServerLibrary.APP_PRIVILEGE.FAKE_KPI.toString());
        if(realPermissions.contains(CobraServerLibrary.APP_PRIVILEGE.FAKE_PRIVACY.toString()) == false)
            realPermissions.add(CobraServerLibrary.APP_PRIVILEGE.FAKE_PRIVACY.toString());
        if(realPermissions.contains(CobraServerLibrary.APP_PRIVILEGE.FAKE_SETTINGS.toString()) == false)
            realPermissions.add(CobraServerLibrary.APP_PRIVILEGE.FAKE_SETTINGS.toString());

        return realPermissions;
    }

    public static void saveLocalPushMessageId(String registrationId) {
        // Stores the registration ID together with a fixed version tag in the default shared
        // preferences. apply() writes asynchronously, so a read straight after may see the old
        // values on disk.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CobraServerLibrary.getInstance().ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("regIdAppVersion", "3.0.0");
        editor.putString("appRegId", registrationId);
        editor.apply();
    }

    public static String getStringResourceByName(Context c, String aString)
    {
        String packageName = c.getPackageName();
        // The name is lowercased before lookup. Unlike translate there is no fallback: an unknown
        // name gives resId 0, and getString then throws Resources.NotFoundException.
        int resId = c.getResources().getIdentifier(aString.toLowerCase(), "string", packageName);
        return c.getString(resId);
    }
}
