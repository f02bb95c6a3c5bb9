/*
 * Clears the app's cache directory once after installing specific versions. checkStartUp reads the
 * installed version name, and deleteOldCache picks which preference flag guards that version.
 * deleteCache wipes the cache tree recursively through deleteDir and records both flags so the
 * wipe is not repeated. One instance per process keeps the first context it is given.
 */
package com.tordefen.mobile.cobradevelapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.mobile.appframework.Prefs;

import java.io.File;

/**
 * Utils facilities singleton class for all utility method
 *
 */

class StartUpUtils {
    private static String TAG = StartUpUtils.class.getSimpleName();

    /**
     * Created lazily; later getInstance calls return the same instance and ignore their context
     * argument.
     */
    private static StartUpUtils instance = null;
    private Context context = null;

    private StartUpUtils(Context ctx) {
        context = ctx;
    }

    static StartUpUtils getInstance(Context context) {
        if (instance == null) {
            instance = new StartUpUtils(context);
        }
        return instance;
    }

    /**
     * in case of existing old version, this method will delete cache on device.
     */
    void checkStartUp() {

        if (context != null) {
            try {
                PackageManager manager = context.getPackageManager();
                // Only basic package info is needed; if the package is not found, the error is
                // logged and no cache is deleted.
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                String version = info.versionName;
                deleteOldCache(version);
            } catch (PackageManager.NameNotFoundException NNFE) {
                Log.e(TAG, NNFE.getLocalizedMessage(), NNFE);
            }
        }

    }

    private void deleteCache() {
        File dir = context.getCacheDir();
        deleteDir(dir);
        // Both flags are set on every wipe, so a wipe done under 2.2.9 also counts as done for
        // 2.2.10.
        Prefs.getAppPrefs().setBoolean("cacheAlreadyDeleted", true).save();
        // 2210 is the flag used for version 2.2.10
        Prefs.getAppPrefs().setBoolean("cacheAlreadyDeleted2210", true).save();
    }

    private void deleteOldCache(String version) {
        try {
            // Only exact version strings match after trimming. For example, "2.2.9 " matches but
            // "2.2.9-beta" does not, and any other version leaves the cache alone.
            if (context != null && !TextUtils.isEmpty(version) && version.trim().equals("2.2.9")) {
                boolean cacheAlreadyDeleted = Prefs.getAppPrefs().getBoolean("cacheAlreadyDeleted", false);
                // Delete only if not already deleted
                boolean mustDeleteCache = !cacheAlreadyDeleted;
                if (mustDeleteCache) {
                    deleteCache();
                }
            }
            // 2210 is the flag used for version 2.2.10
            else if (context != null && !TextUtils.isEmpty(version) && version.trim().equals("2.2.10")) {
                boolean cacheAlreadyDeleted = Prefs.getAppPrefs().getBoolean("cacheAlreadyDeleted2210", false);
                // Delete only if not already deleted
                boolean mustDeleteCache = !cacheAlreadyDeleted;
                if (mustDeleteCache) {
                    deleteCache();
                }
            }
        } catch (Exception exc) {
            // Any failure, including from Prefs or from deletion, is logged and startup continues.
            Log.e(TAG, exc.getLocalizedMessage(), exc);
        }
    }

    /**
     * Works depth-first, deleting children before their directory and finally the given directory
     * itself. The first failed deletion stops the walk and returns false, leaving the remaining
     * entries in place. A null or nonexistent path returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
}
