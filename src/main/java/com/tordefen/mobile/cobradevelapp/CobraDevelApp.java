/*
 * Sets up the application at launch. onCreate starts crash reporting and secure preferences, then
 * migrates stored preferences. configureApp runs after injection: it clears stale cache, builds
 * the images, colours and module list for appLib, and points its server library at URLs held in
 * string resources. sendNotification posts a single notification whose text depends on how many
 * alerts it counts.
 */
package com.tordefen.mobile.cobradevelapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraApp;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.Utils;
import com.crashlytics.android.Crashlytics;
import com.ixvoza.securesharedprefs.SecurePreferences;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EApplication;

@EApplication
public class CobraDevelApp extends CobraApp {

    public boolean isFocused = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Copies the build's application ID into the shared Utils field so library code sees this
        // app's ID.
        Utils.applicationID = BuildConfig.APPLICATION_ID;
        Fabric.with(this, new Crashlytics());
        // Initialised before the preference migration on the next line runs.
        SecurePreferences.init(getApplicationContext());
        // migrate reports true when it moved data and false when there was none; both outcomes are
        // logged at error level.
        boolean migrated = Prefs.getAppPrefs().migrate();
        if (migrated) {
            Log.e("Application", "Migration of SharedPrefs has been completed");
        } else {
            Log.e("Application", "SharedPrefs, no data to migrate");
        }
    }

    @AfterInject
    void configureApp() {
        // Runs first, so the version-based cache wipe happens before any configuration below.
        // Passing the Application means the singleton keeps an application-scoped context.
        StartUpUtils.getInstance(this).checkStartUp();
        String fileLogsPath = getFilesDir().getAbsolutePath() + "/logs";

        AppConfiguration appConf = new AppConfiguration();

        // Each bitmap is decoded once here and handed to appConf.
        final Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.sfondonew);
        final Bitmap logoVodafone = BitmapFactory.decodeResource(getResources(), R.drawable.logo_vodafone_rosso);

        appConf.setPageBackgroundImage(bg);
        appConf.setAppLogo(logoVodafone);

        final Bitmap appLogoPrimary = BitmapFactory.decodeResource(getResources(), R.drawable.logo_vodafone);
        appConf.setAppLogoPrimary(appLogoPrimary);

        final Bitmap appLogoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.iconlogo);
        appConf.setAppLogoIcon(appLogoIcon);

        final Bitmap appLogoIconAccent = BitmapFactory.decodeResource(getResources(), R.drawable.logo_tablet);
        appConf.setAppLogoIconAccent(appLogoIconAccent);

        // Colours are packed ARGB ints as Android uses them; the alt text colour set below is the
        // only one under full opacity.
        appConf.setPrimaryColor(0xffe60000);
        appConf.setPrimaryColorDisabled(0xffaaaaaa);
        appConf.setPrimaryColorDark(0xffd0021b);
        appConf.setPrimaryColorBase(0xffffcdd2);
        appConf.setAccentColor(0xff4a4d4e);
        appConf.setAccentColorDark(0xff2a2d2e);
        appConf.setAccentColorBase(0xffcfd8dc);
        appConf.setPrimaryTextColor(0xffffffff);
        appConf.setAccentTextColor(0xffffffff);
        appConf.setEnbledLedColor(0xffa8b400);
        // Reuses the primary colour set above, so this line must stay after setPrimaryColor.
        appConf.setDisabledLedColor(appConf.getPrimaryColor());
        appConf.setDefaultTextColor(0xff000000);
        appConf.setAltTextColor(0x8a000000);
        appConf.setDefaultBgColor(0xffffffff);
        appConf.setRippleSpeed(25f);

        // The module list is appended to in place through its getter; each name is added once.
        appConf.getAvailableModules().add("DashboardModule");
        appConf.getAvailableModules().add("DriverRecognitionModule");
        appConf.getAvailableModules().add("AccountModule");
        appConf.getAvailableModules().add("DrivingBehaviourModule");
        appConf.getAvailableModules().add("TripReportModule");
        appConf.getAvailableModules().add("CarFinderModule");
        appConf.getAvailableModules().add("MissionsModule");
        appConf.getAvailableModules().add("SpecialModesModule");
        appConf.getAvailableModules().add("AlertModule");
        appConf.getAvailableModules().add("SettingsModule");

        // appConf is passed only after every image, colour and module above is set.
        appLib.configure(appConf);

        // Each server base URL is read from string resources and stored under its own key.
        HashMap<String, String> additionalServerParams = new HashMap<String, String>();

        additionalServerParams.put("SVR", getString(R.string.svr_url));
        additionalServerParams.put("SI", getString(R.string.si_url));
        additionalServerParams.put("URLS", getString(R.string.terms_url));
        additionalServerParams.put("FLEET", getString(R.string.fleet_url));
        additionalServerParams.put("", getString(R.string.fleet_apikey));

        // DEVEL_MODE is a static field, so setting it affects every use of CobraServerLibrary in
        // the process, not just the configure call below.
        CobraServerLibrary.DEVEL_MODE = true;
        appLib.getServerLib().configure(getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, additionalServerParams);

        // The driver recognition key and initializer class name also come from string resources
        // and are set after the server library is configured.
        appLib.setDriverRecognitionApiKey(getString(R.string.driver_recognition_apikey));
        appLib.setDriverRecognitionInitializerClassName(getString(R.string.driver_recognition_initializer));

    }

    private void sendNotification(String content, int notificationNumber, boolean playSound) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens SplashActivity_.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity_.class), 0);

        android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notif).setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content)).setAutoCancel(true).setNumber(notificationNumber);

        // A single alert shows its text, several show their count
        mBuilder.setContentText(content);
        // For example, 3 gives "3 alerts received" and 1 keeps the content text; 0 also takes this
        // branch and gives "0 alerts received".
        if (notificationNumber != 1) {
            mBuilder.setContentText(notificationNumber + " alerts received");
        }
        mBuilder.setContentIntent(contentIntent);

        // Because the notify call uses a fixed ID, each new notification replaces the earlier one
        // instead of stacking.
        Notification notif = mBuilder.build();

        // Sound is OR-ed into defaults after build, so any default flags already set are kept.
        if (playSound)
            notif.defaults |= Notification.DEFAULT_SOUND;

        // Actual Notify
        mNotificationManager.notify(112244, notif);

    }
}
