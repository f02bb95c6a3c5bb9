/*
 * Shows the current contract's box status rows and applies changes to its special modes (garage,
 * transport and protection deactivation) on the server. Rows come from the infosData JSON array,
 * which AlertActivity delivers over the event bus or a forced reloadData fetches; fleetupdateView
 * appends one AlertItem per row, then the progress dialog is dismissed. Mode changes arrive as
 * AlertItem.ModeChangeEvent on a bus background thread, send a command and wait for its result on
 * a pool thread, reporting progress through sticky pending events and completion or error events.
 * The fragment listens on the EventBus only between onStart and onStop, and a dialog dismissal
 * requested while paused is deferred to onResume.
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
public class BoxStatusFragment extends CobraBaseFragment {

    private static final String TAG = BoxStatusFragment.class.getSimpleName();
    @ViewById(resName = "modes_list")
    LinearLayout modesList;
    @ViewById(resName = "mode_icon")
    TextView mode_icon;
    @ViewById(resName = "update_date")
    TextView update_date;
    /**
     * Holds the most recently built row; fleetupdateView overwrites it on each loop pass.
     */
    AlertItem alert;
    /**
     * Dialog shown during reloads; at most one is kept, because showProgressDialog dismisses any
     * previous one first.
     */
    private DialogFragment progressDialog;
    /**
     * JSON rows drawn by fleetupdateView, set by the AlertActivity event handler or by a forced
     * reloadData, and kept across recreation because the instance is retained.
     */
    private JSONArray infosData;
    /**
     * Set when a dismissal was requested while the fragment was not resumed; onResume consumes it
     * and repeats the dismissal.
     */
    private boolean dismissPending;

    public BoxStatusFragment() {
        // Retaining the instance keeps infosData, the dialog reference and the pending flag across
        // configuration changes; the options menu flag makes the system call onCreateOptionsMenu.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.findItem(R.id.specialmodes_reload_button).setVisible(true);
        Typeface custom_font = appLib.getFleetAppIconsFont();
        MenuItem item1 = menu.findItem(R.id.specialmodes_reload_button);
        TextDrawable textDrawable = new TextDrawable(getActivity());
        // The reload icon is a single glyph drawn in the app's icon font, tinted with the
        // configured default text color and sized at 20 dip, instead of a bitmap resource.
        textDrawable.setText("G");
        textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
        textDrawable.setTypeface(custom_font);
        textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        item1.setIcon(textDrawable);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retVal = true;

        if (item.getItemId() == R.id.specialmodes_reload_button) {
            showProgressDialog(getString(R.string.progress_reload_timers));
            // The list is cleared first because fleetupdateView only appends rows, so a reload
            // would otherwise duplicate every entry.
            modesList.removeAllViews();
            reloadData(true);
        } else retVal = super.onOptionsItemSelected(item);

        return retVal;
    }

    /**
     * REUSE runs the body at once when already on the UI thread instead of posting it. Nothing is
     * shown unless the fragment is resumed, since a dialog fragment cannot be committed after its
     * state is saved.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        if (isResumed()) {
            if (progressDialog != null) dismissProgressDialog();
            progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
            progressDialog.show(getFragmentManager(), "progressDialog");
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dismissProgressDialog() {
        if (isResumed()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } else if (progressDialog != null) {
            dismissPending = true;
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration redelivers the latest sticky events, such as the mode pending events
        // posted below, each time the fragment starts, so a change still in flight shows again
        // when the fragment comes back.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this no handler in this class runs until the next onStart; events posted meanwhile
        // are missed unless they are sticky.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dismissPending) {
            dismissPending = false;
            dismissProgressDialog();
        }
    }

    /**
     * Runs on an EventBus background thread because the server command blocks. It recomputes the
     * three mode flags from their expiry times, snapshots them as the state to roll back to, posts
     * a sticky pending event for the changed mode and sends the command; waiting for the result is
     * handed to a pool thread, which frees this bus thread.
     */
    public void onEventBackgroundThread(final AlertItem.ModeChangeEvent event) {
        // set new modes in pendings collections
        final User user = appLib.getServerLib().getUser();
        if (user != null) {
            final Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

            // Each active flag is true only while its expiry lies in the future, and a null expiry
            // means inactive: an expiry 10 seconds ahead sets the flag, one 10 seconds past clears
            // it.
            contract.garageModeActive = false;
            if (contract.garageModeExp != null && contract.garageModeExp.getTime() > System.currentTimeMillis()) {
                contract.garageModeActive = true;
            }

            contract.transportModeActive = false;
            if (contract.transportModeExp != null && contract.transportModeExp.getTime() > System.currentTimeMillis()) {
                contract.transportModeActive = true;
            }

            contract.protectionDeactivationActive = false;
            if (contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.getTime() > System.currentTimeMillis()) {
                contract.protectionDeactivationActive = true;
            }

            // Snapshots are taken after the recomputation, so rollback restores the expiry-derived
            // flags rather than whatever the contract held before.
            final boolean old_garageModeActive = contract.garageModeActive;
            final Date old_garageModeExp = contract.garageModeExp;
            final long old_garageModeDuration = contract.garageModeDuration;

            final boolean old_transportModeActive = contract.transportModeActive;
            final Date old_transportModeExp = contract.transportModeExp;
            final long old_transportModeDuration = contract.transportModeDuration;

            final boolean old_protectionModeActive = contract.protectionDeactivationActive;
            final Date old_protectionModeExp = contract.forceUnsetModeExp;
            final long old_protectionModeDuration = contract.protectionDeactivationDuration;

            CommandStatus res = null;
            try {
                // Item 1 is garage mode, 2 transport mode and 3 protection deactivation. The
                // sticky pending event goes out before the blocking server call so listeners can
                // show the change as in progress. A null new expiry switches the mode off, as the
                // completion code below shows.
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
                // Copied into a final local so the anonymous Runnable can capture it.
                final CommandStatus status = res;

                // Inside this Runnable and the nested TimerTask, this refers to the anonymous
                // object, so events posted from here carry it as their source rather than the
                // fragment.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            // Blocks for at most 300000 ms, five minutes, until the server reports
                            // that the command has finished.
                            CommandStatus reswait = appLib.getServerLib().waitForCommandCompleted(status, 300000L);
                            switch (event.getItemChanged()) {
                                case 1: {
                                    // The pending sticky event is removed whatever the outcome, so
                                    // a later sticky registration no longer sees the mode as in
                                    // progress.
                                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeGaragePendingEvent.class);
                                    if (reswait.isSuccess()) {
                                        // On success the local contract takes the requested expiry
                                        // directly instead of being reloaded from the server; a
                                        // null expiry turns the mode off.
                                        contract.garageModeActive = (event.getNewExpire() == null ? false : true);
                                        contract.garageModeExp = event.getNewExpire();
                                    }
                                    break;
                                }
                                case 2: {
                                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeTransportPendingEvent.class);
                                    if (reswait.isSuccess()) {
                                        contract.transportModeActive = (event.getNewExpire() == null ? false : true);
                                        contract.transportModeExp = event.getNewExpire();
                                    }
                                    break;
                                }
                                case 3: {
                                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeDisabledPendingEvent.class);
                                    if (reswait.isSuccess()) {
                                        contract.protectionDeactivationActive =  (event.getNewExpire() == null ? false : true);
                                        contract.forceUnsetModeExp = event.getNewExpire();
                                    }
                                    break;
                                }
                            }
                            if (reswait.isSuccess()) {
                                // Stamps the time the mode status was last confirmed; the
                                // UpdateInfobar handler shows it in the toolbar.
                                getCurrentContract().specialModeStatusDate = new Date();
                                EventBus.getDefault().post(new AlertItem.ModeChangeCompleteEvent(this, event.getStatus(), event.getItemChanged()));
                                EventBus.getDefault().post(new UpdateInfobar(this));
                                Date refreshDate = null;
                                // Contracts are reloaded 5 seconds after the new expiry passes, so
                                // the list reflects the mode ending on its own: an expiry at
                                // 14:00:00 gives a reload at 14:00:05. Switching a mode off
                                // schedules nothing.
                                if (event.getNewExpire() != null)
                                    refreshDate = new Date(event.getNewExpire().getTime() + (5 * 1000));

                                if (refreshDate != null) {
                                    // Each success creates its own Timer, whose thread runs the
                                    // single reload; a failure in that reload is only logged.
                                    Timer t = new Timer();
                                    TimerTask tt = new TimerTask() {

                                        @Override
                                        public void run() {
                                            try {
                                                appLib.getServerLib().loadUserContracts(true, true);
                                                EventBus.getDefault().post(new ModuleDataUpdatedEvent("AlertModule"));
                                            } catch (Exception x) {
                                                Log.e(TAG, x.getLocalizedMessage(), x);
                                            }
                                        }
                                    };
                                    t.schedule(tt, refreshDate);
                                }

                            } else {

                                // On a rejected command the listeners receive the snapshot values
                                // so they can put the control back to its previous state.
                                switch (event.getItemChanged()) {
                                    case 1: {
                                        EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration));
                                        break;
                                    }
                                    case 2: {
                                        EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration));
                                        break;
                                    }
                                    case 3: {
                                        EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration));
                                        break;
                                    }
                                }

                                // A dialog needs an attached, resumed fragment. Otherwise a toast
                                // is posted to the main looper using the server library's context,
                                // because this pool thread cannot show UI itself.
                                if (getActivity() != null && isResumed()) {
                                    showAlertError(getString(R.string.special_mode_not_saved));
                                } else {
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

                            // A network failure while waiting is handled like a rejection: the
                            // pending marker is removed and the snapshot values are posted.
                            switch (event.getItemChanged()) {
                                case 1: {
                                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeGaragePendingEvent.class);
                                    EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration));
                                    break;
                                }
                                case 2: {
                                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeTransportPendingEvent.class);
                                    EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration));
                                    break;
                                }
                                case 3: {
                                    EventBus.getDefault().removeStickyEvent(AlertItem.ModeDisabledPendingEvent.class);
                                    EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration));
                                    break;
                                }
                            }

                            if (getActivity() != null && isResumed()) {
                                showAlertError(e);
                            } else {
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
                // When sending the command itself fails, all three modes are written back from the
                // snapshots, not only the one that was changed.
                contract.garageModeActive = old_garageModeActive;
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

                // This runs on the bus background thread; showAlertError is a @UiThread method, so
                // the dialog itself is shown on the UI thread.
                showAlertError(e);
            }
        }
    }

    /**
     * Replaces the cached rows with the data AlertActivity posted; nothing is redrawn until the
     * next reloadData.
     */
    public void onEventMainThread(AlertActivity.CustomerAlertsInfosDataUpdated event) {

        infosData = event.customerBoxStatusInfosData;
    }

    /**
     * Called after the views are bound; without a current contract the app goes back through
     * restartApp. The first load is not forced, so it draws whatever infosData already holds, such
     * as rows delivered by AlertActivity or kept across recreation.
     */
    @AfterViews
    public void initializeViews() {

        if (getCurrentContract() == null) {

            // restart app from login activity
            restartApp();

        } else {
            showProgressDialog(getString(R.string.progress_reload_timers));

            reloadData(false);
        }

    }

    /**
     * Tints a switch: the thumb gets one fixed color in both states, and the track gets a fixed
     * color when unchecked and the app's primary color when checked. The negated attribute entry
     * matches the unchecked state, and the drawables are wrapped so the tint lists also apply on
     * older API levels.
     */
    public void setStyleSwitch(SwitchCompat item_switch) {
        ColorStateList thumbStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        0xfff1f1f1,
                        0xfff1f1f1
                }
        );
        Drawable thumb = DrawableCompat.wrap(item_switch.getThumbDrawable());
        DrawableCompat.setTintList(thumb, thumbStateList);
        item_switch.setThumbDrawable(thumb);

        ColorStateList trackStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked}
                },
                new int[]{
                        0xffc6c5c5,
                        appLib.getAppConfig().getPrimaryColor()
                }
        );
        Drawable track = DrawableCompat.wrap(item_switch.getTrackDrawable());
        DrawableCompat.setTintList(track, trackStateList);
        item_switch.setTrackDrawable(track);
    }


    /**
     * Appends one AlertItem per element of infosData to modesList and never removes rows, so
     * callers clear the list first when redrawing. reloadData passes infosData itself, so the
     * argument's null check and the loop read the same array.
     */
    @UiThread
    public void fleetupdateView(JSONArray customerInfos) {


        if (customerInfos != null) {
            JSONObject alertInfo = null;

            for (int i = 0; i < infosData.length(); i++) {
                try {
                    alertInfo = infosData.getJSONObject(i);
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

                alert = AlertItem_.build(getActivity());

                // Timestamps are parsed in UTC with a literal T separator, a fractional seconds
                // field and a literal Z suffix.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    StringBuffer stringbf = new StringBuffer();
                    // Capitalizes each run of letters and lowercases the rest of it, so a category
                    // such as FIRE_ALARM becomes Fire_Alarm; characters between runs are kept by
                    // appendReplacement and appendTail.
                    Matcher m = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(alertInfo.optString("category"));
                    while (m.find()) {
                        m.appendReplacement(stringbf, m.group(1).toUpperCase() + m.group(2).toLowerCase());
                    }
                    // The formatted date-time is split on whitespace and its first two tokens are
                    // taken as date and time, so the format must yield at least two tokens.
                    String dateStiring = com.tordefen.mobile.appframework.Utils.formatDateTime(simpleDateFormat.parse(alertInfo.optString("openTimestamp")), true);
                    StringTokenizer tk = new StringTokenizer(dateStiring);
                    String date = tk.nextToken();// this will contain date
                    String time = tk.nextToken();
                    alert.setTexts(m.appendTail(stringbf).toString(), getString(R.string.emergency_services_date) + " " + date + " - " + getString(R.string.emergency_services_time) + " " + time, "i");

                } catch (ParseException e) {
                    // An unparsable timestamp is only logged; the row is still added, without its
                    // texts set.
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
                modesList.addView(alert);
            }
        }
    }

    /**
     * Runs on a background thread 30 ms after the call. With force set it reloads the contracts
     * and fetches the box status rows in the app language; otherwise it redraws the cached
     * infosData.
     */
    @Background(delay = 30)
    public void reloadData(boolean force) {

        User user = appLib.getServerLib().getUser();

        if (user == null) {
            // restart app from login activity
            restartApp();
        } else {
            user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

            if (force) {
                try {
                    appLib.getServerLib().loadUserContracts(true, true);
                    user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                    infosData = (appLib.getServerLib().getFLEETCustomerBoxStatusInfos(Prefs.getAppPrefs().getAppLanguage()));

                } catch (CobraNetworkException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    // After a network error the cached rows are still drawn and the dialog
                    // dismissed, so the screen does not stay blocked behind it.
                    showAlertError(e);
                }
            }

            // fleetupdateView and dismissProgressDialog are UI-thread methods, so these calls hand
            // their work to the main thread.
            fleetupdateView(infosData);
            dismissProgressDialog();
            EventBus.getDefault().post(new UpdateInfobar(this));
        }
    }

    @UiThread
    public void onEventBackgroundThread(UpdateInfobar event) {
        Date d = null;
        String s = null;
        if (!appLib.getServerLib().getUser().getContracts().isEmpty()) {
            d = getCurrentContract().specialModeStatusDate;
            if (d == null) d = new Date();
            s = com.tordefen.mobile.appframework.Utils.getLastUpdateString(d);
            if (((AlertActivity_) getActivity()).specialmodes_logintoolbar != null) {
                ((AlertActivity_) getActivity()).specialmodes_logintoolbar.setLastUpdate(s);
                ((AlertActivity_) getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
            }
        }
    }

    @UiThread
    void showAlertError(Exception x) {
        if (isResumed()) {
            // show exception message
            String msg = x.getMessage();
            if (msg == null) msg = x.toString();
            // The message falls back to toString when the exception has none; request code 1002
            // separates this dialog from the plain error dialog below.
            DialogFragment msgFragment = buildAlertDialog(1002, getString(R.string.alert), msg, getString(android.R.string.ok), true);
            msgFragment.show(getFragmentManager(), "login_failed_dialog");

        }
    }

    @UiThread
    void showAlertError(String x) {
        // show error message
        DialogFragment msgFragment = buildAlertDialog(1003, getString(R.string.alert), x, getString(android.R.string.ok), true);
        msgFragment.show(getFragmentManager(), "general_error_dialog");
    }

    /**
     * Event asking the fragment to refresh the toolbar. It is posted after reloads and successful
     * mode changes and is handled by onEventBackgroundThread(UpdateInfobar).
     */
    public static class UpdateInfobar extends AppEvent {

        public UpdateInfobar(Object source) {
            super(source);
        }

    }


}
