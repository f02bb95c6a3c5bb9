/*
 * Settings screen that shows the user's contracts, per-device options, the passcode switch and the
 * language, unit, date and time values, each of which opens a sliding sub-fragment for editing.
 * afterViews builds the screen once views are bound, and fillList fills in the current values. The
 * reload menu item shows a progress dialog and runs reloadData off the main thread; the sticky
 * OnReloadEnds event then brings control back to dismiss the dialog and rebuild the open
 * sub-fragment. setSettingFragment, closeSettingFragment and refreshSettingFragment share the
 * currentFragment field, the "setting_fragment" tag and the activity's darkener view.
 */
package com.tordefen.mobile.settingsmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppLocale;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;
import com.rey.material.app.Dialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("ResourceType")
@EFragment(resName = "fragment_main")
public class MainFragment extends CobraBaseFragment {

    /**
     * Log tag used by the catch blocks.
     */
    private static final String TAG = MainFragment.class.getSimpleName();

    @ViewById
    LinearLayout gpsContainer;

    @ViewById
    LinearLayout wifiContainer;

    @ViewById
    LinearLayout snapToRoadsContainer;

    @ViewById
    View obdSeparator;

    @ViewById(resName = "settings_list")
    LinearLayout settingsLayout;

    @ViewById(resName = "contracts_list")
    LinearLayout contractsLayout;

    @ViewById(resName = "language_item")
    LinearLayout language_item;

    @ViewById(resName = "distance_and_speed_item")
    LinearLayout distance_and_speed_item;

    @ViewById(resName = "date_item")
    LinearLayout date_item;

    @ViewById(resName = "time_item")
    LinearLayout time_item;

    @ViewById(resName = "snaptoroads_switch")
    SwitchCompat snapToRoadSwitch;

    @ViewById(resName = "wifionly_switch")
    SwitchCompat wifiSwitch;

    @ViewById(resName = "passcode_switch")
    SwitchCompat passcodeSwitch;

    @ViewById(resName = "nogps_switch")
    SwitchCompat gpsSwitch;

    @ViewById(resName = "gps_wifi_snap_layout")
    LinearLayout gps_wifi_snap_layout;

    @ViewById(resName = "setting_layout")
    LinearLayout setting_layout;

    @ViewById(resName = "passcode_layout")
    RelativeLayout passcode_layout;

    @ViewById(resName = "send_log")
    TextView send_log;


    /**
     * Cached settings sub-fragment shown in R.id.mainFrame under the tag "setting_fragment". When
     * it is null, each method that uses it first looks the fragment up by that tag.
     */
    CobraBaseFragment currentFragment;

    public MainFragment() {
        // A retained instance keeps its fields, including currentFragment, across activity
        // recreation; afterViews re-binds the new views each time.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the info and reload items are added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_settings, menu);

        menu.findItem(R.id.info_button).setVisible(true);

        MenuItem item = menu.findItem(R.id.info_button);

        // Both menu icons are single letters drawn with the app icon font as TextDrawables, in the
        // configured default text colour.
        TextDrawable td = new TextDrawable(getActivity());
        td.setTextColor(CobraAppLib_.getInstance_(getActivity()).getAppConfig().getDefaultTextColor());
        td.setText("C");
        td.setTypeface(appLib.getAppIconsFont());
        td.setTextSize(30f);

        item.setIcon(td);

        TextDrawable td_rel = new TextDrawable(getActivity());
        td_rel.setTextColor(CobraAppLib_.getInstance_(getActivity()).getAppConfig().getDefaultTextColor());
        td_rel.setText("F");
        td_rel.setTypeface(appLib.getAppIconsFont());
        td_rel.setTextSize(30f);

        menu.findItem(R.id.reload_button).setVisible(true);
        MenuItem item_rel_menu = menu.findItem(R.id.reload_button);
        item_rel_menu.setIcon(td_rel);
    }

    /**
     * Runs on a background thread one second after the call. The progress dialog shown by
     * onOptionsItemSelected is dismissed either by onEventMainThread on success or in the catch
     * block here.
     */
    @Background(delay = 1000)
    public void reloadData() {
        try
        {
            // Reloads the user's contracts from the server; any exception it throws goes to the
            // catch block, and no event is posted.
            appLib.getServerLib().loadUserContracts(true, true);
            // Posted as sticky so the event is kept if the fragment is unregistered (stopped) at
            // that moment, and registerSticky in onStart delivers it later.
            EventBus.getDefault().postSticky(new OnReloadEnds());
        }
        catch (final Exception e) {
            dismissDefaultProgressDialog();
            // The alert must be shown on the UI thread, so it is posted to the decor view's
            // handler. Utils builds the message from the exception and the reload error string.
            getActivity().getWindow().getDecorView().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    String msg = Utils.getPrettyErrorMessage(e, getString(R.string.settings_reload_error_msg));
                    CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(MainFragment.this,
                            0, getString(R.string.info), msg, true, getString(R.string.bt_ok));
                    f.show(getFragmentManager(), "alert_dialog");
                }
            });
        }
    }

    /**
     * Runs on the UI thread once a reload succeeds. The sticky event is removed after
     * handling so it is not delivered again when registerSticky runs in a later onStart.
     */
    public void onEventMainThread(OnReloadEnds event) {
        dismissDefaultProgressDialog();
        refreshSettingFragment();
        EventBus.getDefault().removeStickyEvent(OnReloadEnds.class);
    }

    @UiThread
    public void onEventBackgroundThread(OnReloadEnds event) {
        String s = Utils.getLastUpdateString(getCurrentContract().lastUpdateDate);
        ((SettingsActivity_)getActivity()).settings_logintoolbar.setLastUpdate(s);
    }

    @OptionsItem(resName = "info_button")
    void infoButton() {

        LinearLayout about_view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.about, null);

        ImageView about_logo;

        about_logo = (ImageView)  about_view.findViewById(R.id.about_logo);

        about_logo.setImageBitmap(appConfig().getAppLogo());

        String version;

        final Dialog about_dialog;
        Log.e("Settings", getActivity().getPackageName());

        // If the package lookup fails, the version view keeps its layout text and the dialog is
        // still shown.
        try {
            String v=getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            version = "" +v+" B"+getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;

            TextView t2= (TextView) about_view.findViewById(R.id.textView2);

            t2.setText("VERSION "+version);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }

        about_dialog = new Dialog(getContext(), R.style.DialogStyle);

        about_dialog
                .positiveAction(R.string.ok_button)
                .positiveActionTextColor(appLib.getAppConfig().getPrimaryColor())
                .contentView(about_view)
                .positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        about_dialog.dismiss();
                    }
                })
                .setCancelable(true);

        about_dialog.show();

        // The app font is applied to the shown dialog's main_layout, which is found through the
        // dialog after show().
        ViewGroup rl = (ViewGroup) about_dialog.findViewById(R.id.main_layout);
        applyAppFontToViewGroup(rl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                ret = true;
                break;

            default:
                if (item.getItemId() == R.id.reload_button)
                {
                    showProgressDialog(0, getString(R.string.settings_updating_data));

                    reloadData();
                    ret = true;
                }
                else
                    ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onStart() {

        Boolean sec_checked;

        if (Prefs.getAppPrefs().getSeccode() != null && !Prefs.getAppPrefs().getSeccode().isEmpty() && !Prefs.getAppPrefs().getSeccode().equals("0"))
            sec_checked = true;
        else
            sec_checked = false;

        passcodeSwitch.setChecked(sec_checked);

        super.onStart();

        // registerSticky delivers a pending OnReloadEnds at once, so a reload that finished while
        // the fragment was stopped is handled here.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering in onStop pairs with registerSticky in onStart, so events arriving while
        // stopped stay sticky until the next start.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @AfterViews
    public void afterViews() {
        if (getCurrentContract() == null) {
            restartApp();
            return;
        }

        setStyleSwitch(passcodeSwitch);
        setStyleSwitch(gpsSwitch);
        setStyleSwitch(wifiSwitch);

        // Only a user whose exact class is UserFleet loses the passcode, general settings,
        // GPS/Wi-Fi/snap rows and the send-log entry; subclasses do not match equals.
        if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class)) {
            settingsLayout.removeView(passcode_layout);
            settingsLayout.removeView(setting_layout);
            settingsLayout.removeView(gps_wifi_snap_layout);
            settingsLayout.removeView(send_log);
        }

        applyAppFontToViewGroup(settingsLayout);

        // The contracts list is cleared before it is refilled, so running this again on new views
        // adds no duplicate rows.
        contractsLayout.removeAllViews();
        ArrayList<Contract> contractsList = appLib.getServerLib().getUser().getContracts();
        for (Contract contract : contractsList) {
            NotificationsListItem cli = new NotificationsListItem(getActivity(), contract);
            contractsLayout.addView(cli, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        fillList();

        Contract contract = getCurrentContract();
        if (contract == null) {
            restartApp();
            return;
        }

        // The Wi-Fi-only and GPS notification rows and their separator are shown only when the
        // contract's pinCode is exactly four characters; a null or other-length pin hides them and
        // leaves the switches unset.
        if (contract.pinCode == null || contract.pinCode.length() != 4) {
            wifiContainer.setVisibility(View.GONE);
            gpsContainer.setVisibility(View.GONE);
            obdSeparator.setVisibility(View.GONE);
        } else {
            // Both preferences are keyed per device, for example deviceId "42" gives
            // "wifionly_42". The stored Wi-Fi mode is also pushed to CobraServerLibrary here, so
            // the library matches the saved choice as soon as the screen opens.
            boolean wifionlymode = Prefs.getAppPrefs().getBoolean("wifionly_" + contract.deviceId, false);
            wifiSwitch.setChecked(wifionlymode);
            if (wifionlymode)
                CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY);
            else
                CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY);

            boolean gpsNotf = Prefs.getAppPrefs().getBoolean("gps_notif_" + contract.deviceId, false);
            gpsSwitch.setChecked(gpsNotf);

            // The listeners read getCurrentContract() when the switch is toggled, so they write
            // under the device id current at that moment.
            wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Prefs.getAppPrefs().setBoolean("wifionly_" + getCurrentContract().deviceId, isChecked).save();
                    if (isChecked)
                        CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_WIFI_ONLY);
                    else
                        CobraServerLibrary.getInstance().setAllowedNetworkMode(CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY);
                }
            });

            gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Prefs.getAppPrefs().setBoolean("gps_notif_" + getCurrentContract().deviceId, isChecked).save();
                }
            });
        }

        // Snap-to-roads appears only with the FAKE_SETTINGS privilege. Its preference is global
        // rather than per device and defaults to true when it was never saved.
        if (!getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.FAKE_SETTINGS)) {
            snapToRoadsContainer.setVisibility(View.GONE);
        } else {
            setStyleSwitch(snapToRoadSwitch);

            boolean snapToRoads = Prefs.getAppPrefs().getBoolean("SNAP_TO_ROADS", true);
            snapToRoadSwitch.setChecked(snapToRoads);

            snapToRoadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS", isChecked).save();
                }
            });

        }
    }


    /**
     * Looks up the module registered as "PasscodeModule" and starts its activity with the
     * fromsettings extra set to true. If the module or its activity class is null, nothing starts;
     * reflection errors are only logged.
     */
    public void startPasscodeActivity() {
        Class activityClass;
        try {
            CobraUIModule appModule = appLib.getModuleWithName("PasscodeModule");
            if (appModule != null) {
                activityClass = appModule.getActivityClass();
                if (activityClass != null) {
                    Intent anIntent = new Intent(getActivity(), activityClass);
                    anIntent.putExtra("fromsettings", true);
                    startActivity(anIntent);
                }
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (java.lang.InstantiationException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Writes the current preference values into the four item rows, builds the notification
     * summary and wires the passcode switch.
     */
    public void fillList()
    {
        Prefs current_prefs = Prefs.getAppPrefs();

        String curret_language = current_prefs.getAppLanguage();

        // With no saved language the row shows the "not set" string. That string is then compared
        // against the locale codes below, so a match is unlikely.
        if (curret_language == null) {
            curret_language = getString(R.string.not_set);
        }

        setItemProperties(language_item,getString(R.string.item_language_title), curret_language);

        AppLocale[] lang_list = appLib.getSupportedLocales();

        // The row first shows the raw language code and is then replaced by the label of the
        // supported locale whose code equals it; with no match the code stays visible.
        for (int i=0;i<lang_list.length; i++)
        {
            if (curret_language.equals(lang_list[i].getCode())) {
                setItemProperties(language_item,getString(R.string.item_language_title), lang_list[i].getLabel());
            }
        }


        setItemProperties(distance_and_speed_item, getString(R.string.item_distance_and_speed_title),
                Prefs.getUnitLabel(getContext(), current_prefs.getDistanceUnits()));

        setItemProperties(date_item, getString(R.string.item_date_title), current_prefs.getDateFormat());

        setItemProperties(time_item, getString(R.string.item_time_title), current_prefs.getTimeFormat());

        ArrayList<Contract> contractsList = appLib.getServerLib().getUser().getContracts();
        String secureStorePrefs, enabledss = "", disabledss = "";
        // Builds the contract models into two comma lists, for example active A and C and inactive
        // B give " A, C," and " B,". The trailing comma is cut below, and a newline separates the
        // two parts only when both exist.
        for (Contract contract : contractsList) {
            String debugString = " " + contract.asset.model + ",";

            if (contract.notificationsActive) {
                enabledss += debugString;
            } else {
                disabledss += debugString;
            }
        }
        String enabled = "";
        String disabled = "";
        if (!enabledss.isEmpty()) {
            enabledss = enabledss.substring(0, enabledss.length() - 1);
            enabled = getString(R.string.push_notifications_enabled) + enabledss;
            if (!disabledss.isEmpty())
                enabled += "\n";
        }
        if (!disabledss.isEmpty()) {
            disabledss = disabledss.substring(0, disabledss.length() - 1);
            disabled = getString(R.string.push_notifications_disabled) + disabledss;
        }

        secureStorePrefs = enabled + disabled;


        Boolean sec_checked;

        // Same rule as onStart: a code that is null, empty or "0" leaves the switch off.
        if (current_prefs.getSeccode()!=null && !current_prefs.getSeccode().isEmpty() && !current_prefs.getSeccode().equals("0"))
            sec_checked = true;
        else
            sec_checked = false;

        passcodeSwitch.setChecked(sec_checked);
        // Turning the switch on opens the passcode activity, which is expected to save the code;
        // turning it off stores an empty security code.
        passcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    startPasscodeActivity();
                else
                    Prefs.getAppPrefs().setSecurityCode("").save();
            }
        });
    }

    /**
     * Sets the title and current_value TextViews inside one item row, both in the default text
     * colour.
     */
    public void setItemProperties(LinearLayout layout, String title, String value)
    {
        setViewProperties(R.id.title, layout, appLib.getAppConfig().getDefaultTextColor(), title);
        setViewProperties(R.id.current_value, layout, appLib.getAppConfig().getDefaultTextColor(), value);
    }

    public void setViewProperties(int resID, View baseView, int color)
    {
        TextView view;
        view =  (TextView) baseView.findViewById(resID);

    }

    /**
     * Finds the TextView resID inside baseView and sets its text; the colour argument goes to the
     * three-argument overload.
     */
    public void setViewProperties(int resID, View baseView, int color, String text)
    {
        setViewProperties(resID,  baseView,  color);
        ((TextView) baseView.findViewById(resID)).setText(text);
    }


    /**
     * @param v The clicked View
     */
    @Click(resName = "language_item")
    public void languageClick(View v) {

        // The "current_list" argument picks the list the sub-fragment shows: the click handlers
        // here pass 1 for language, 2 for distance and speed, 3 for time and 4 for date.
        SettingFragment_ languageFragment = new SettingFragment_();

        Bundle b = new Bundle();
        b.putInt("current_list", 1);

        languageFragment.setArguments(b);

        setSettingFragment(languageFragment);


    }

    /**
     * @param v The clicked View
     */
    @Click(resName = "distance_and_speed_item")
    public void distanceClick(View v) {
        SettingFragment_ distanceFragment = new SettingFragment_();

        Bundle b = new Bundle();
        b.putInt("current_list", 2);

        distanceFragment.setArguments(b);

        setSettingFragment(distanceFragment);
    }

    /**
     * @param v The clicked View
     */
    @Click(resName = "date_item")
    public void dateClick(View v) {
        SettingFragment_ dateFragment = new SettingFragment_();

        Bundle b = new Bundle();
        b.putInt("current_list", 4);

        dateFragment.setArguments(b);

        setSettingFragment(dateFragment);
    }

    /**
     * @param v The clicked View
     */
    @Click(resName = "time_item")
    public void timeClick(View v) {
        SettingFragment_ timeFragment = new SettingFragment_();

        Bundle b = new Bundle();
        b.putInt("current_list", 3);

        timeFragment.setArguments(b);

        setSettingFragment(timeFragment);
    }

    @Click(resName = "mycobra_terms")
    public void cobraTermsClick() {
        // Opens the terms screen as a separate activity; no result is expected.
        Intent termsActivity = new Intent(getActivity(), CobraTermsActivity_.class);
        startActivity(termsActivity);
    }

    @Click(resName = "google_terms")
    public void googleTermsClick() {
        Intent googleTermsActivity = new Intent(getActivity(), GoogleTermsActivity_.class);
        startActivity(googleTermsActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 847 is the request code that sendLogClick gives the confirm dialog, so only a RESULT_OK
        // from that dialog starts sendLog; everything else goes to the superclass.
        if (requestCode == 847 && resultCode == Activity.RESULT_OK) {
            showProgressDialog(0, "Sending log, please wait");
            sendLog();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Background
    public void sendLog() {
        try {
            if (isResumed()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                        CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(MainFragment.this,
                                0, getString(R.string.info), getString(R.string.log_sent_msg), true, getString(R.string.bt_ok));
                        f.show(getFragmentManager(), "alert_dialog");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            if (isResumed()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                        CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(MainFragment.this,
                                0, getString(R.string.info), getString(R.string.log_failed_msg), true, getString(R.string.bt_ok));
                        f.show(getFragmentManager(), "alert_dialog");
                    }
                });
            }
        }
    }

    @Click(resName = "send_log")
    public void sendLogClick() {
        // Asks for confirmation with request code 847; the answer comes back through
        // onActivityResult.
        CobraDialogFragment confirmDialog = CobraDialogFragment.build(this, 847,
                getString(R.string.info), getString(R.string.ask_send_log), false, false, false, 0,
                getString(R.string.bt_proceed), getString(R.string.cancel), null);
        confirmDialog.show(getFragmentManager(), "send_log_confirm");
    }

    /**
     * Shows newFrag in R.id.mainFrame. The first sub-fragment is added and the darkener view fades
     * in over 400 ms; when one is already present it is replaced and the darkener stays as it is.
     */
    public void setSettingFragment(CobraBaseFragment newFrag) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.setting_in, R.animator.setting_out);

        // The cached reference may be null while a fragment with the tag still exists in the
        // manager, so the lookup by tag decides between add and replace.
        if (currentFragment == null) {
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");
        }

        if (currentFragment == null) {
            currentFragment = newFrag;
            ft.add(R.id.mainFrame, newFrag, "setting_fragment").commit();

            Animation a = new AlphaAnimation(0f, 1f);
            a.setDuration(400);
            final View darkener_view = getActivity().findViewById(R.id.darkener);
            darkener_view.startAnimation(a);
            darkener_view.setVisibility(View.VISIBLE);
        } else {
            currentFragment = newFrag;
            ft.replace(R.id.mainFrame, newFrag, "setting_fragment").commit();
        }
    }

    /**
     * Removes the tagged sub-fragment with the same custom animations and clears the cache. The
     * darkener fades out over 400 ms and is set to GONE only when the animation ends, so it stays
     * visible while fading.
     */
    public void closeSettingFragment() {
        if (currentFragment == null) {
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");
        }

        if (currentFragment != null) {

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.setting_in,R.animator.setting_out);
            ft.remove(currentFragment).commit();
            currentFragment = null;

            Animation a = new AlphaAnimation(1f, 0f);
            a.setDuration(400);

            final View darkener_view = getActivity().findViewById(R.id.darkener);
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    darkener_view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            darkener_view.startAnimation(a);
        }
    }

    /**
     * Rebuilds the open sub-fragment after a reload by removing and re-adding the same instance,
     * so it creates its view again with fresh data. It does nothing when no fragment has the tag.
     */
    public void refreshSettingFragment(){


        if (currentFragment==null)
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");

        if (currentFragment != null) {

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            // The instance is looked up again by tag so that the one removed and re-added is the
            // one the manager actually holds.
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("setting_fragment");

            ft.remove(currentFragment).commit();

            // The removal must finish before the same instance is added back, since a fragment
            // that is still added cannot be added again.
            getActivity().getSupportFragmentManager().executePendingTransactions();

            FragmentTransaction ftadd = getActivity().getSupportFragmentManager().beginTransaction();

            ftadd.add(R.id.mainFrame, currentFragment, "setting_fragment").commit();

            // The darkener is made visible directly with no fade, since the sub-fragment was
            // already on screen.
            getActivity().findViewById(R.id.darkener).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Tints the switch: the thumb gets the same colour in both states, and the track gets a fixed
     * colour when unchecked and the app primary colour when checked. The drawables are wrapped
     * with DrawableCompat so that the tint lists also apply on older platform versions.
     */
    public void setStyleSwitch(SwitchCompat item_switch)
    {

            ColorStateList states = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}

                    },
                    new int[]{
                            -921103,
                            -921103

                    }
            );

            Drawable thumbDrawable = DrawableCompat.wrap(item_switch.getThumbDrawable());
            DrawableCompat.setTintList(thumbDrawable, states);

            item_switch.setThumbDrawable(thumbDrawable);

            ColorStateList state_off_track = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}

                    },
                    new int[]{
                            -3750459,
                            appLib.getAppConfig().getPrimaryColor()

                    }
            );

            Drawable trackDrawable = DrawableCompat.wrap(item_switch.getTrackDrawable());
            DrawableCompat.setTintList(trackDrawable,state_off_track);

            item_switch.setTrackDrawable(trackDrawable);
    }

    /**
     * Event with no fields that reloadData posts as sticky; both onEventMainThread and
     * onEventBackgroundThread receive it.
     */
    public static final class OnReloadEnds extends AppEvent{

    }
}
