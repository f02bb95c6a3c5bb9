/*
 * Base AppCompat activity for the app's screens, set up for AndroidAnnotations so appLib is filled
 * in by the generated subclass. onCreate forces portrait unless landscape is allowed, applies the
 * language from appLib and lets content draw under a transparent status bar. Between onStart and
 * onStop a local broadcast receiver listens for "PUSH_INTENT" and shows a missing-authentication
 * alert for dr_no_auth messages, while onResume records focus in Prefs and replays that alert if
 * Prefs marks one as pending. It also offers helpers for fonts, dialogs, restarting from the
 * splash screen, the current contract and back-button delegation.
 */
package com.tordefen.mobile.appframework.ui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.cobraserverlibrary.R;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.services.PushMessageUtils;

import java.util.Locale;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;

@EActivity
public class CobraBaseActivity extends AppCompatActivity {

    private final static String TAG = CobraBaseActivity.class.getSimpleName();
    @Bean
    protected CobraAppLib appLib;
    /**
     * Optional; onBackPressed asks it first and falls back to the default behaviour when it is
     * null.
     */
    protected BackButtonHandler backButtonHandler;
    /**
     * When false, onResume does not replay a pending missing-authentication alert.
     */
    protected boolean shoPushNotifications = true;
    /**
     * Read by showNotificationMissingAuthentication to decide on the sound: the live broadcast
     * path sets it true, the onResume replay sets it false.
     */
    protected boolean soundNotificationAlarm = true;
    /**
     * Request code passed to the missing-authentication alert dialog.
     */
    int REQUESTCODE_TRIP_WITHOUT_AUTHORIZATION = 999;

    /**
     * Active only while registered between onStart and onStop, so broadcasts sent while the
     * activity is stopped are not seen here; onResume checks the pending flag in Prefs instead.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "event received");
            // Get extra data included in the Intent
            PushMessageUtils.AVAILABLE_MESSAGE_TYPE type = (PushMessageUtils.AVAILABLE_MESSAGE_TYPE) intent.getSerializableExtra("type");
            // The "type" extra is expected: switching on a null enum value throws
            // NullPointerException.
            switch (type) {
                case dr_no_auth:
                    // Live broadcasts play the sound, unlike the silent replay from onResume.
                    soundNotificationAlarm = true;
                    showNotificationMissingAuthentication();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Set true in onResume and false in onPause, and copied to Prefs each time through
     * setFocusedStatus.
     */
    public boolean isInFront = false;

    /**
     * Wraps CobraDialogFragment.build with the given request code, title, message, single button
     * label and cancelable flag; the remaining arguments are fixed to null, false or 0.
     */
    public DialogFragment buildAlertDialog(int requestCode, String title, String message, String buttonText, boolean cancelable) {
        return CobraDialogFragment.build(null, requestCode, title, message,
                cancelable, false, false,
                0, buttonText,
                null, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent called");
        super.onNewIntent(intent);
    }

    /**
     * Plays the notification sound if requested, shows the alert dialog, then cancels the system
     * notification whose id is the dr_no_auth numeric value. Any failure is logged, and the
     * finally block clears the pending flag in Prefs in every case, so the alert is not replayed
     * on the next resume even when showing it failed.
     */
    private void showNotificationMissingAuthentication() {
        try {
            if (soundNotificationAlarm) {
                // Sound errors are caught on their own so the dialog is still shown when the
                // ringtone cannot play.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String message = getString(R.string.push_message_missing_authentication_content);
            DialogFragment msgFragment = buildAlertDialog(REQUESTCODE_TRIP_WITHOUT_AUTHORIZATION, getString(com.tordefen.mobile.appframework.R.string.alert), message, getString(android.R.string.ok), true);
            msgFragment.show(getSupportFragmentManager(), "REQUESTCODE_TRIP_WITHOUT_AUTHORIZATION");

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels only a notification posted under this same numeric id.
            notificationManager.cancel(PushMessageUtils.AVAILABLE_MESSAGE_TYPE.dr_no_auth.getNumVal());
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        } finally {
            Prefs.getAppPrefs().setPushNotificationOnScreenNeeded(false);
        }
    }

    public BackButtonHandler getBackButtonHandler() {
        return backButtonHandler;
    }

    public void setBackButtonHandler(BackButtonHandler backButtonHandler) {
        this.backButtonHandler = backButtonHandler;
    }

    /**
     * Returns whatever configuration appLib holds at call time; AppToolbar.configure reads its
     * colours and logo through this.
     */
    public AppConfiguration appConfig() {
        return appLib.getAppConfig();
    }

    /**
     * Backed by a boolean resource, so the value can differ per resource qualifier.
     */
    public boolean allowLandscape() {
        return getResources().getBoolean(com.tordefen.mobile.appframework.R.bool.allowLandscape);
    }

    public boolean isTablet() {
        return getResources().getBoolean(com.tordefen.mobile.appframework.R.bool.isTablet);
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait, so isPortrait
     * and isLandscape always return opposite values.
     */
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Null when no user is loaded; otherwise the contract at the index stored in Prefs, with range
     * handling left to User.getContract.
     */
    public Contract getCurrentContract() {
        User user = appLib.getServerLib().getUser();
        return user == null ? null : user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate recevied");
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Reads the same resource flag as allowLandscape.
        if (!getResources().getBoolean(com.tordefen.mobile.appframework.R.bool.allowLandscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Runs inside onCreate so views a subclass inflates after super.onCreate resolve strings
        // in the chosen locale.
        updateAppLocale();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Layout flags let content extend under the status bar; from Lollipop the bar is made
            // transparent, and on KitKat the translucent-status flag is used instead.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * Called from onResume: replays an alert marked pending in Prefs, without sound.
     */
    private void managePushNotification() {
        if (shoPushNotifications && (Prefs.getAppPrefs().isPushNotificationOnScreenNeeded())) {
            soundNotificationAlarm = false;
            showNotificationMissingAuthentication();
        }
    }

    /**
     * Returns the Bundle stored under "evt_code" in the launching intent's extras, or null when
     * the intent, extras or key are missing; exceptions are logged and also give null.
     */
    private Bundle getPushBundle() {
        Bundle bundle = null;
        try {
            if (getIntent() != null && getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("evt_code")) {
                bundle = getIntent().getExtras().getBundle("evt_code");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return bundle;
    }

    private boolean isFromAuthenticationMissingPush() {
        boolean result = false;
        try {
            if (getPushBundle() != null &&
                    getIntent().getExtras().getInt("evt_code") ==
                    PushMessageUtils.AVAILABLE_MESSAGE_TYPE.dr_no_auth.getNumVal()) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Font helpers delegate to CobraAppLib_.getInstance_(this), not to the injected appLib field.
     */
    public void applyAppFontToTextView(TextView v) {
        CobraAppLib_.getInstance_(this).applyAppFontToTextView(v);
    }

    public void applyAppFontToTextView(TextView v, int style) {
        CobraAppLib_.getInstance_(this).applyAppFontToTextView(v, style);
    }

    public void applyAppFontToViewGroup(ViewGroup v) {
        CobraAppLib_.getInstance_(this).applyAppFontToViewGroup(v);
    }

    public void applyAppFontToViewGroup(ViewGroup v, int style) {
        CobraAppLib_.getInstance_(this).applyAppFontToViewGroup(v, style);
    }

    public void applyAppIconFontToTextView(TextView v) {
        CobraAppLib_.getInstance_(this).applyAppIconFontToTextView(v);
    }

    @Override
    protected void onStart() {
        // Registration here pairs with unregistration in onStop, keeping the receiver active only
        // while the activity is started.
        super.onStart();
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "PUSH_INTENT".
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("PUSH_INTENT"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * A Prefs error is logged and swallowed, so the lifecycle callbacks that call this do not fail
     * because of it.
     */
    private void setFocusedStatus() {
        try {
            Prefs.getAppPrefs().setAppFocused(isInFront);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isInFront must be set before setFocusedStatus, which writes its current value to Prefs;
        // the pending alert check then follows.
        isInFront = true;
        setFocusedStatus();
        managePushNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
        setFocusedStatus();
    }

    /**
     * Starts SplashActivity_ with clear-top and new-task flags, finishes all activities sharing
     * this task affinity, then sets the static reload flag on CobraAppLib.
     */
    public void restartApp() {
        Intent intent = new Intent(this, SplashActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        ActivityCompat.finishAffinity(this);
        CobraAppLib.needToReloadTrips = true;
        finish();
    }

    /**
     * Shows a progress dialog with the please_wait text under the fixed tag "progress_dialog",
     * which dismissDefaultProgressDialog looks up.
     */
    public void showDefaultProgressDialog(int reqCode, String message) {
        DialogFragment d = CobraDialogFragment.buildProgressDialog(null, reqCode, null,
                getString(com.tordefen.mobile.appframework.R.string.please_wait), false, 0);
        d.show(getSupportFragmentManager(), "progress_dialog");
    }

    public void dismissDefaultProgressDialog() {
        dismissDialog(null, "progress_dialog");
    }

    /**
     * True when the current contract is flagged under theft; with restart true it also restarts
     * the app first, so isUnderTheft(true) on a flagged contract relaunches the splash screen and
     * still returns true. No user or no contract gives false.
     */
    public boolean isUnderTheft(boolean restart) {
        Contract c = getCurrentContract();
        boolean underTheft;
        if (c != null && c.isUnderTheft) {
            if (restart) {
                restartApp();
            }
            underTheft = true;
        } else {
            underTheft = false;
        }

        return underTheft;
    }

    /**
     * With a dialog given, dismisses it directly; otherwise finds the fragment by tag and
     * dismisses it only if it is a DialogFragment, logging any failure. An unknown tag does
     * nothing.
     */
    public void dismissDialog(DialogFragment dialog, String tag) {
        if (dialog != null) {
            dialog.dismiss();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null && f instanceof DialogFragment) {
                try {
                    ((DialogFragment) f).dismiss();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A handler returning true consumes the press; with no handler, or false, the default back
        // handling runs.
        if (backButtonHandler == null || !backButtonHandler.backButtonPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Turns appLib's language code into a Locale and applies it to the default Locale, the base
     * context's resources and, from Android O, the application's resources. Android resource-style
     * codes are split on "-r": "en-rUS" gives language "en" and country "US", while "de" gives a
     * language only.
     */
    public void updateAppLocale() {
        String languageCode = appLib.getCurrentLanguageCode();
        Locale locale;
        // Precondition: a dash after the first character must belong to "-r", because lc[1] needs
        // the split to yield two parts.
        if (languageCode.indexOf("-") > 0) {
            //i.e. en-rUS
            String[] lc = languageCode.split("-r", -1);
            locale = new Locale(lc[0], lc[1]);
        } else {
            locale = new Locale(languageCode);
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getResources().getDisplayMetrics());
                // From Android O the application context's resources get the same locale, so
                // strings resolved through the application context match this activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Resources applicationRes = getApplicationContext().getResources();
                    Configuration applicationConf = applicationRes.getConfiguration();
                    applicationConf.setLocale(locale);
                    applicationRes.updateConfiguration(applicationConf, applicationRes.getDisplayMetrics());
                }

    }

    /**
     * Returns the stored language code. With none stored, it takes the default locale's language,
     * falls back to "en" when appLib does not list that code as supported, saves the result to
     * Prefs and returns it; for example "fr" with supported codes "en" and "de" stores and returns
     * "en".
     */
    public String getAppLocale() {
        String languageCode = Prefs.getAppPrefs().getAppLanguage(null);
        if (languageCode == null) {
            // updateAppLocale calls Locale.setDefault, so once it has run this reads the app's
            // locale rather than the device's.
            languageCode = Locale.getDefault().getLanguage();

            boolean languageSupported = false;
            for (AppLocale l : appLib.getSupportedLocales()) {
                // The match is exact: a supported code "en-rUS" does not match the language "en".
                if (l.getCode().equals(languageCode)) {
                    languageSupported = true;
                    break;
                }
            }
            if (!languageSupported) {
                languageCode = "en";
            }
            Prefs.getAppPrefs().setAppLanguage(languageCode).save();
            return languageCode;
        } else {
            return languageCode;
        }
    }

    /**
     * Returning true from backButtonPressed stops the default behaviour in onBackPressed.
     */
    public interface BackButtonHandler {
        public boolean backButtonPressed();
    }
}
