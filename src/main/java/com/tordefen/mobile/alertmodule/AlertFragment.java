/*
 * Shows the alert entries for the user's current contract and sends special-mode changes (garage,
 * transport, protection deactivation) to the server. After the views are bound, initializeViews
 * shows a progress dialog and starts reloadData on a background thread. A forced reload fetches
 * and filters the alert infos, fleetupdateView adds one AlertItem row per entry on the UI thread,
 * and UpdateInfobar then refreshes the toolbar. A mode change arrives as an
 * AlertItem.ModeChangeEvent: a sticky pending event is posted and the server command is sent, then
 * a pool thread waits for the result and posts a completion or error event. The fragment receives
 * events only between onStart and onStop, and infosData is shared between reloads and
 * CustomerAlertsInfosDataUpdated events.
 */
package com.tordefen.mobile.alertmodule;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(resName = "fragment_alert")
@OptionsMenu(resName = "menu_alert")
public class AlertFragment extends CobraBaseFragment {

    private static final String TAG = AlertFragment.class.getSimpleName();
    
    /**
     * Posted after every reload and after each successful mode change; the UpdateInfobar handler
     * below turns it into a toolbar refresh.
     */
    public static class UpdateInfobar extends AppEvent { public UpdateInfobar(Object source) { super(source); } }

    @ViewById(resName = "mode_icon")
    TextView mode_icon;

    @ViewById(resName = "update_date")
    TextView update_date;

    /**
     * Holds only the most recently built row, because fleetupdateView overwrites it on each loop
     * pass.
     */
    AlertItem alert;

    @ViewById(resName = "modes_list")
    LinearLayout modesList;

    /**
     * Written by forced reloads and by CustomerAlertsInfosDataUpdated events, and read by
     * fleetupdateView; while it is null, nothing is drawn.
     */
    private JSONArray infosData;

    public AlertFragment() {
        super();
        // Retaining the instance keeps infosData and the dialog fields across configuration
        // changes instead of refetching.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.specialmodes_reload_button).setVisible(true);
        // The reload item's icon is a single glyph from the app icon font, drawn as text at 20dip
        // in the configured default text color.
        Typeface custom_font = appLib.getFleetAppIconsFont();
        MenuItem item = menu.findItem(R.id.specialmodes_reload_button);
        TextDrawable drawable = new TextDrawable(getActivity());
        drawable.setText("G");
        drawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
        drawable.setTypeface(custom_font);
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        item.setIcon(drawable);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean obj = true;
        // The current rows are removed before the forced reload because fleetupdateView only
        // appends, so a reload without this would show every entry twice.
        if (menuItem.getItemId() == R.id.specialmodes_reload_button) {
            showProgressDialog(getString(R.string.progress_reload_timers));
            modesList.removeAllViews();
            reloadData(true);
        } else {
            obj =  super.onOptionsItemSelected(menuItem);
        }
        return obj;
    }

    /**
     * At most one progress dialog is tracked; dismissPending records a dismiss that was requested
     * while the fragment was not resumed.
     */
    private DialogFragment progressDialog;
    private boolean dismissPending;
    /**
     * REUSE runs the body at once when called on the UI thread and posts it otherwise. Nothing is
     * shown unless the fragment is resumed, because a dialog fragment cannot be committed after
     * the fragment state is saved. In that case the old dialog field is left as it was.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        if (!isResumed())
            return;
        // The fragment is resumed here, so the previous dialog is dismissed immediately and never
        // overlaps the new one.
        if (progressDialog != null)
            dismissProgressDialog();
        progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
        progressDialog.show(getFragmentManager(), "progressDialog");
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dismissProgressDialog() {
        // If the fragment is paused, the dismiss is deferred until the fragment resumes.
        if (progressDialog == null)
            return;
        if (!isResumed()) {
            dismissPending = true;
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the last sticky event of each subscribed type at once, and
        // the matching unregister in onStop means no handler runs while the fragment is stopped.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes a dismiss that arrived while paused; the flag is cleared first, so the dismiss
        // runs only once.
        if (dismissPending) {
            dismissPending = false;
            dismissProgressDialog();
        }
    }

    final Handler handler = new Handler();

    /**
     * EventBus calls this off the main thread. getItemChanged selects the mode: 1 is garage, 2 is
     * transport and 3 is protection deactivation. A null new expiry switches the mode off, as the
     * success branch shows. The method quietly returns when there is no logged-in user.
     */
    public void onEventBackgroundThread(AlertItem.ModeChangeEvent event) {
        User user = appLib.getServerLib().getUser();
        if (user == null)
            return;
        final Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

        // Each active flag is recomputed from its expiry against the current time, so an expiry
        // ten seconds in the past gives false; these recomputed flags are what the snapshot below
        // captures.
        contract.garageModeActive = false;
        if (contract.garageModeExp != null && contract.garageModeExp.getTime() > System.currentTimeMillis())
            contract.garageModeActive = true;
        contract.transportModeActive = false;
        if (contract.transportModeExp != null && contract.transportModeExp.getTime() > System.currentTimeMillis())
            contract.transportModeActive = true;
        contract.protectionDeactivationActive = false;
        if (contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.getTime() > System.currentTimeMillis())
            contract.protectionDeactivationActive = true;

        // Snapshot of all three modes, used to report or restore the previous state when the
        // command fails.
        final boolean old_garageModeActive = contract.garageModeActive;
        final Date old_garageModeExp = contract.garageModeExp;
        final long old_garageModeDuration = contract.garageModeDuration;
        final boolean old_transportModeActive = contract.transportModeActive;
        final Date old_transportModeExp = contract.transportModeExp;
        final long old_transportModeDuration = contract.transportModeDuration;
        final boolean old_protectionModeActive = contract.protectionDeactivationActive;
        final Date old_protectionModeExp = contract.forceUnsetModeExp;
        final long old_protectionModeDuration = contract.protectionDeactivationDuration;
        try {
            CommandStatus res = null;
            // The sticky pending event is posted before the server call, so a subscriber that
            // registers later still sees the mode as pending. Any value other than 1 to 3 sends
            // nothing and leaves res null.
            switch (event.getItemChanged()) {
                case 1:
                    EventBus.getDefault().postSticky(new AlertItem.ModeGaragePendingEvent(this, event.getStatus()));
                    res = appLib.getServerLib().setGarageMode(contract, event.getNewExpire());
                    break;
                case 2:
                    EventBus.getDefault().postSticky(new AlertItem.ModeTransportPendingEvent(this, event.getStatus()));
                    res = appLib.getServerLib().setTransportMode(contract, event.getNewExpire());
                    break;
                case 3:
                    EventBus.getDefault().postSticky(new AlertItem.ModeDisabledPendingEvent(this, event.getStatus()));
                    res = appLib.getServerLib().setProtectionMode(contract, event.getNewExpire());
                    break;
            }
            final CommandStatus status = res;
            // The wait runs on the shared AsyncTask pool, so this handler returns and does not
            // hold the event bus thread for the whole wait.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocks for up to 300000 ms, which is five minutes, until the server
                        // reports the command's outcome.
                        final CommandStatus reswait = appLib.getServerLib().waitForCommandCompleted(status, 300000);
                        // The pending sticky event is removed on every outcome. The local contract
                        // changes only on success: a new expiry makes the mode active until that
                        // time, and null clears both the flag and the expiry.
                        switch (event.getItemChanged()) {
                            case 1:
                                EventBus.getDefault().removeStickyEvent(AlertItem.ModeGaragePendingEvent.class);
                                if (reswait.isSuccess()) {
                                    contract.garageModeActive = event.getNewExpire() != null;
                                    contract.garageModeExp = event.getNewExpire();
                                }
                                break;
                            case 2:
                                EventBus.getDefault().removeStickyEvent(AlertItem.ModeTransportPendingEvent.class);
                                if (reswait.isSuccess()) {
                                    contract.transportModeActive = event.getNewExpire() != null;
                                    contract.transportModeExp = event.getNewExpire();
                                }
                                break;
                            case 3:
                                EventBus.getDefault().removeStickyEvent(AlertItem.ModeDisabledPendingEvent.class);
                                if (reswait.isSuccess()) {
                                    contract.protectionDeactivationActive = event.getNewExpire() != null;
                                    contract.forceUnsetModeExp = event.getNewExpire();
                                }
                                break;
                        }
                        if (reswait.isSuccess()) {
                            // The success time becomes the contract's status date, which the
                            // toolbar shows as the last update.
                            getCurrentContract().specialModeStatusDate = new Date();
                                     EventBus.getDefault().post(new AlertItem.ModeChangeCompleteEvent(this, event.getStatus(), event.getItemChanged()));
                        EventBus.getDefault().post(new UpdateInfobar(this));

                        final TimerTask tt;
                        Date refreshDate = null;
                        // The refresh is set 5000 ms after the new expiry, so an expiry of
                        // 12:00:00 reloads at 12:00:05; no timer is started when the mode was
                        // switched off.
                        if (event.getNewExpire() != null)
                            refreshDate = new Date(event.getNewExpire().getTime()+5000);

                        if (refreshDate != null) {
                            // Each successful timed change starts its own Timer thread. When it
                            // fires, the task reloads the user's contracts from the server and
                            // announces that the module data changed.
                            final Timer t = new Timer();
                            tt = new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        // When the mode has expired we force the local contract update
                                        // so the contract is fully updated
                                        appLib.getServerLib().loadUserContracts(true,true);
                                        // Notify that the module data changed
                                        EventBus.getDefault().post(new ModuleDataUpdatedEvent("AlertModule"));
                                    } catch (Exception x) {
                                        Log.e(TAG, x.getLocalizedMessage(), x);
                                    }
                                }
                            };
                            t.schedule(tt, refreshDate);
                        }
                    } else {
                        // On a failed result the local contract is left untouched, and the changed
                        // mode's snapshot values are sent so listeners can roll their display
                        // back.
                        switch (event.getItemChanged()) {
                            case 1:
                        EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration));
                        break;
                    case 2:
                        EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration));
                        break;
                    case 3:
                        EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration));
                        break;
                }
                // A dialog is used only while the fragment is attached and resumed; otherwise a
                // toast is posted to the main looper with the server library's context, since this
                // code runs on a pool thread.
                if (getActivity()!=null && isResumed())
                    showAlertError(getString(R.string.special_mode_not_saved));
                else {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appLib.getServerLib().ctx, R.string.special_mode_not_saved, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                            }
                            } catch (CobraNetworkException e) {
                        // A network error during the wait removes the pending event and reports
                        // the snapshot, just like a failed result. The toast fallback shows the
                        // fixed message rather than the exception text.
                        switch (event.getItemChanged()) {
                            case 1:
                                EventBus.getDefault().removeStickyEvent(AlertItem.ModeGaragePendingEvent.class);
                                EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration));
                                break;
                            case 2:
                                EventBus.getDefault().removeStickyEvent(AlertItem.ModeTransportPendingEvent.class);
                                EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration));
                                break;
                            case 3:
                                EventBus.getDefault().removeStickyEvent(AlertItem.ModeDisabledPendingEvent.class);
                                EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration));
                                break;
                        }
                        if (getActivity()!=null && isResumed())
                            showAlertError(e);
                        else {
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appLib.getServerLib().ctx, R.string.special_mode_not_saved, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
            });
        } catch (CobraNetworkException e) {
            // Restore old values in the contract and show the error
            contract.garageModeActive = old_garageModeActive;
            // A send failure restores all nine snapshot fields, not only those of the changed
            // mode, which undoes the flag recomputation above as well.
            contract.garageModeExp = old_garageModeExp;
            contract.garageModeDuration = old_garageModeDuration;
            contract.transportModeActive = old_transportModeActive;
            contract.transportModeExp = old_transportModeExp;
            contract.transportModeDuration = old_transportModeDuration;
            contract.protectionDeactivationActive = old_protectionModeActive;
            contract.forceUnsetModeExp = old_protectionModeExp;
            contract.protectionDeactivationDuration = old_protectionModeDuration;
            switch (event.getItemChanged()) {
                case 1:
                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeGaragePendingEvent.class);
                    EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration));
                    break;
                case 2:
                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeTransportPendingEvent.class);
                    EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration));
                    break;
                case 3:
                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeDisabledPendingEvent.class);
                    EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration));
                    break;
            }
            // showAlertError is posted to the UI thread and shows nothing if the fragment is no
            // longer resumed.
            showAlertError(e);
        }
    }

/**
 * Only replaces the stored data; nothing is redrawn until the next fleetupdateView call.
 */
public void onEventMainThread(AlertActivity.CustomerAlertsInfosDataUpdated event) {
infosData = event.customerInfosData;
}

@AfterViews
public void initializeViews(){
    // Without a current contract the app restarts; otherwise a non-forced reload renders whatever
    // infosData already holds.
    if (getCurrentContract() == null){
        restartApp();
    }
    else {
        showProgressDialog(getString(R.string.progress_reload_timers));
        reloadData(false);
    }
}

/**
 * Tints a switch: the thumb keeps one color in both states, and the track uses the primary color
 * only when checked.
 */
public void setStyleSwitch(SwitchCompat item_switch) {
int thumbColorId = -921103;

int trackColorId = -3750459;
int trackCheckedColorId = appLib.getAppConfig().getPrimaryColor();

// A negative attribute matches when that state is absent, so the first row covers unchecked and
// the second covers checked.
ColorStateList trackStateList = new ColorStateList(
        new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}},
        new int[] {trackColorId, trackCheckedColorId});

ColorStateList thumbStateList = new ColorStateList(
        new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}},
        new int[] {thumbColorId,thumbColorId});

Drawable thumbDrawable = item_switch.getThumbDrawable();
// The drawables are wrapped so tint lists also apply on older platform versions, and each wrapped
// drawable is set back on the switch so the tint takes effect.
thumbDrawable = DrawableCompat.wrap(thumbDrawable);
DrawableCompat.setTintList(thumbDrawable, thumbStateList);
item_switch.setThumbDrawable(thumbDrawable);

Drawable trackDrawable = item_switch.getTrackDrawable();
trackDrawable = DrawableCompat.wrap(trackDrawable);
DrawableCompat.setTintList(trackDrawable, trackStateList);
item_switch.setTrackDrawable(trackDrawable);
}

@UiThread
public void fleetupdateView(JSONArray customerInfos){

    if (customerInfos != null) {

        JSONObject alertInfo = null;
        for (int i = 0; i < infosData.length(); i++){
            try {
                // If an entry cannot be read as an object, the error is logged and alertInfo still
                // holds the previous entry, or null on the first pass.
                alertInfo = infosData.getJSONObject(i);
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            alert = AlertItem_.build(getActivity());

            // Parses start dates in UTC with fractional seconds and a literal Z suffix, then
            // formats them for display through the app's Utils.
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                String dateStiring = com.tordefen.mobile.appframework.Utils.formatDateTime(simpleDateFormat.parse(alertInfo.optString("startDate")), true);
                // The formatted string must hold at least two whitespace-separated parts: the
                // first is used as the date and the second as the time.
                StringTokenizer tk = new StringTokenizer(dateStiring);
                String date = tk.nextToken();
                String time = tk.nextToken();

                String alertIcon = Utils.getIconByType(alertInfo.getString("alertType"));
                String title = Utils.getLabelByType(getActivity(),alertInfo.getString("alertType"));
                // With no label for the type, each run of letters is title-cased and other
                // characters are kept. For example, "LOW_BATTERY" matches "LOW" and "BATTERY" and
                // becomes "Low_Battery".
                if (TextUtils.isEmpty(title)) {
                    StringBuffer stringbf = new StringBuffer();
                    Matcher m = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(alertInfo.optString("alertType"));
                    while (m.find()) {
                        m.appendReplacement(stringbf, m.group(1).toUpperCase() + m.group(2).toLowerCase());
                    }
                    title = m.appendTail(stringbf).toString();
                }
                // The subtitle reads as the date label, the date, a dash, the time label, then the
                // time.
                alert.setTexts(title, getString(R.string.emergency_services_date)+" " + date
                        + " - "+getString(R.string.emergency_services_time)+" " +time,alertIcon);
            } catch (ParseException | JSONException e) {
                // When parsing fails, setTexts is skipped, but the row is still added below.
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            modesList.addView(alert);
        }
    }
}

@Background(delay=30)
public void reloadData(boolean force) {
User user = appLib.getServerLib().getUser();
if (user == null) {
    restartApp();
    return;
}
user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
// Only a forced reload queries the server, in the app language, and keeps the entries that
// Utils.filterCustomerAlertInfo selects for the current contract.
if (force) {
    try {
        final Contract contract1 = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        infosData = appLib.getServerLib().getFLEETCustomerAlertsInfos(Prefs.getAppPrefs().getAppLanguage());

        // Filter items
        infosData = Utils.filterCustomerAlertInfo(contract1,infosData);
    } catch (CobraNetworkException e) {
        Log.e(TAG, e.getLocalizedMessage(),e);
        // After a network error the previous infosData is still rendered, and the dialog is still
        // dismissed.
        showAlertError(e);
    }
}
// These three steps run on every path that has a user. fleetupdateView and dismissProgressDialog
// are posted to the UI thread, and the infobar event then refreshes the toolbar.
fleetupdateView(infosData);
dismissProgressDialog();
EventBus.getDefault().post(new UpdateInfobar(this));
}

@UiThread
public void onEventBackgroundThread(UpdateInfobar event) {
if (appLib.getServerLib().getUser().getContracts().isEmpty())
    return; // User has no contracts so nothing to show
Date d = getCurrentContract().specialModeStatusDate;
// With no status date stamped yet, the current time is shown.
if (d == null)
    d = new Date();
String s = com.tordefen.mobile.appframework.Utils.getLastUpdateString(d);
// The host activity is cast to AlertActivity_, and the toolbar is updated only if that activity
// has one.
if (((AlertActivity_)getActivity()).specialmodes_logintoolbar != null) {
    ((AlertActivity_)getActivity()).specialmodes_logintoolbar.setLastUpdate(s);
    ((AlertActivity_)getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
}
}

@UiThread
void showAlertError(Exception x) {
if (!isResumed())
    return;
String msg = x.getMessage();
if (msg == null) msg = x.toString();
DialogFragment msgFragment = buildAlertDialog(1002,
        getString(R.string.alert), msg, getString(android.R.string.ok), true);
msgFragment.show(getFragmentManager(), "login_failed_dialog");
}

@UiThread
void showAlertError(String x) {
DialogFragment msgFragment = buildAlertDialog(1003,
        getString(R.string.alert), x, getString(android.R.string.ok), true);
msgFragment.show(getFragmentManager(), "general_error_dialog");
}
}
