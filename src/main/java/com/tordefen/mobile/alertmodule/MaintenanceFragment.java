/*
 * Shows the current contract's maintenance entries, with optional status and date-range filters,
 * and sends special-mode changes from list items to the server. A reload flows from the menu, a
 * reset or fillList into getMaintenances, which rebuilds the list header and starts reloadData in
 * the background. reloadData optionally refetches infosData, then fleetupdateView renders it on
 * the UI thread and the progress dialog is dismissed. Mode changes arrive as EventBus events; the
 * command is sent, its completion is awaited on a pool thread, and the contract is updated or
 * error events carry the snapshotted old values. Filter fields, infosData and the progress-dialog
 * state are shared across these threads, and events are received only between onStart and onStop.
 */
package com.tordefen.mobile.alertmodule;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(resName = "fragment_maintenance")
@OptionsMenu(resName = "menu_maintenance")
public class MaintenanceFragment extends CobraBaseFragment {

    private static final String TAG = MaintenanceFragment.class.getSimpleName();

    /**
     * Filter overlay fragment added under the tag "filter_fragment"; null when no overlay is open,
     * and re-read by tag when null before use.
     */
    CobraBaseFragment currentFragment;
    /**
     * Active filters, where null means unset; currentDateTo holds the end of the chosen day rather
     * than midnight.
     */
    protected String currentStatus;
    protected Date currentDateFrom;
    protected Date currentDateTo;
    /**
     * Reset to 0 by getMaintenances before each rebuild.
     */
    protected int currentPage;
    protected int currentSize;
    /**
     * Last maintenance entries received, either fetched by a forced reloadData or replaced by a
     * CustomerAlertsInfosDataUpdated event; fleetupdateView renders it.
     */
    private JSONArray infosData;
    /**
     * Tracked so that at most one progress dialog is open; dismissPending records a dismiss that
     * arrived while the fragment was not resumed.
     */
    private DialogFragment progressDialog;
    private boolean dismissPending;
    @ViewById(resName = "scrollview") ScrollView scrollView;
    @ViewById(resName = "modes_list") LinearLayout modesList;
    @ViewById(resName = "filter_layout") LinearLayout filter_layout;
    @ViewById(resName = "filter_reset_layout") LinearLayout filter_reset_layout;
    @ViewById(resName = "noDatFound_layout") LinearLayout noDatFound_layout;
    @ViewById(resName = "cv_filter_padding") View cv_filter_padding;
    @ViewById(resName = "cv_filter_separator") View cv_filter_separator;
    @ViewById(resName = "btFilterReset") Button btFilterReset;
    @ViewById(resName = "mode_icon") TextView mode_icon;
    @ViewById(resName = "update_date") TextView update_date;
    @ViewById(resName = "status_item") LinearLayout status_item;
    @ViewById(resName = "dateFrom_item") LinearLayout dateFrom_item;
    @ViewById(resName = "dateTo_item") LinearLayout dateTo_item;


    /**
     * A retained instance keeps the filter fields and infosData across configuration changes; the
     * options-menu flag makes onCreateOptionsMenu run.
     */
    public MaintenanceFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menu items get icon-font glyph drawables at 20dip in the default text color instead
        // of their XML icons.
        menu.findItem(R.id.specialmodes_reload_button).setVisible(true);
        Typeface custom_font = appLib.getFleetAppIconsFont();
        MenuItem item1 = menu.findItem(R.id.specialmodes_reload_button);
        TextDrawable textDrawable = new TextDrawable(getActivity());
        textDrawable.setText("G");
        textDrawable.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
        textDrawable.setTypeface(custom_font);
        textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

        item1.setIcon(textDrawable);
        MenuItem itemFilter = menu.findItem(R.id.missions_filter_button);
        itemFilter.setVisible(true);
        TextDrawable textDrawable2 = new TextDrawable(getActivity());
        textDrawable2.setText("N");
        textDrawable2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
        textDrawable2.setTypeface(custom_font);
        textDrawable2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        itemFilter.setIcon(textDrawable2);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the reload item is consumed here; every other item, including the filter toggle,
        // also goes through super.
        boolean retCode = true;
        if (item.getItemId() == R.id.specialmodes_reload_button) {
            // The dialog opened here is closed at the end of reloadData once the list has been
            // rebuilt.
            showProgressDialog(getString(R.string.progress_reload_timers));
            try {
                // force=true makes reloadData refetch both the contracts and the maintenance
                // entries from the server.
                getMaintenances(true);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

        } else {
            if (item.getItemId() == R.id.missions_filter_button) {
                // Toggles the filter panel; the active filter values are kept while it is hidden.
                if (filter_layout.getVisibility() == View.VISIBLE) {
                    filter_layout.setVisibility(View.GONE);
                } else {
                    filter_layout.setVisibility(View.VISIBLE);
                }
            }
            retCode = super.onOptionsItemSelected(item);
        }
        return retCode;
    }

    /**
     * initializeViews clears all three filters, resets their labels and triggers a reload.
     */
    @Click(resName = "btFilterReset")
    public void resetClick(final View v) {
        initializeViews();
    }

    /**
     * REUSE runs the body directly when already on the UI thread and posts it otherwise.
     * DialogFragment.show commits a fragment transaction, which can throw after state is saved, so
     * nothing is shown unless resumed.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        if (isResumed()) {
            // Closes a previous dialog first so the field never loses track of an open one.
            if (progressDialog != null)
                dismissProgressDialog();
            progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
            progressDialog.show(getFragmentManager(), "progressDialog");
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dismissProgressDialog() {
        // While not resumed, the dismiss is deferred until onResume.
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
        // Sticky registration also delivers the latest sticky event of each subscribed type right
        // away, such as a pending-mode event posted before this start.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this no events reach the fragment, so mode changes posted while it is stopped are
        // not handled here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a dismiss that was deferred while the fragment was paused.
        if (dismissPending) {
            dismissPending = false;
            dismissProgressDialog();
        }
    }

    /**
     * EventBus runs this off the main thread, so the blocking server call is allowed here.
     * itemChanged picks the mode: 1 garage, 2 transport, 3 protection deactivation; any other
     * value sends no command. The send happens on this thread, while waiting for completion moves
     * to a pool thread so this thread is freed.
     */
    public void onEventBackgroundThread(final AlertItem.ModeChangeEvent event) {
        try {
            final User user = appLib.getServerLib().getUser();
            if (user != null) {
                // The contract is the one at the index saved in the app preferences; the same
                // object is updated later by the pool task.
                final Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                contract.garageModeActive = false;
                // Each active flag is recomputed from its expiry. For example, an expiry 30
                // minutes from now gives true, while a null or past expiry gives false.
                if (contract.garageModeExp != null && contract.garageModeExp.getTime() > System.currentTimeMillis())
                    contract.garageModeActive = true;
                contract.transportModeActive = false;
                if (contract.transportModeExp != null && contract.transportModeExp.getTime() > System.currentTimeMillis())
                    contract.transportModeActive = true;
                contract.protectionDeactivationActive = false;
                if (contract.forceUnsetModeExp != null && contract.forceUnsetModeExp.getTime() > System.currentTimeMillis())
                    contract.protectionDeactivationActive = true;
                //backup of old value in case of failed update
                final boolean old_garageModeActive, old_transportModeActive, old_protectionModeActive;
                // The snapshot is taken after the recompute, so the old flags reflect the expiries
                // and not any stale stored flag.
                old_garageModeActive = contract.garageModeActive;
                final Date old_garageModeExp = contract.garageModeExp;
                final long old_garageModeDuration = contract.garageModeDuration;
                old_transportModeActive = contract.transportModeActive;
                final Date old_transportModeExp = contract.transportModeExp;
                final long old_transportModeDuration = contract.transportModeDuration;
                old_protectionModeActive = contract.protectionDeactivationActive;
                final Date old_protectionModeExp = contract.forceUnsetModeExp;
                final long old_protectionModeDuration = contract.protectionDeactivationDuration;
                try {
                    final CommandStatus status;
                    switch (event.getItemChanged()) {
                        case 1:
                            // The pending event is sticky so that a subscriber registering while
                            // the command runs still sees it. Every path below removes it again.
                            EventBus.getDefault().postSticky(new AlertItem.ModeGaragePendingEvent(this, event.getStatus()));
                            // The call sends the command and returns its status for the wait
                            // below. A CobraNetworkException here jumps to the outer catch, which
                            // restores all fields.
                            status = appLib.getServerLib().setGarageMode(contract, event.getNewExpire());
                            break;
                        case 2:
                            EventBus.getDefault().postSticky(new AlertItem.ModeTransportPendingEvent(this, event.getStatus()));
                            status = appLib.getServerLib().setTransportMode(contract, event.getNewExpire());
                            break;
                        case 3:
                            EventBus.getDefault().postSticky(new AlertItem.ModeDisabledPendingEvent(this, event.getStatus()));
                            status = appLib.getServerLib().setProtectionMode(contract, event.getNewExpire());
                            break;
                        default:
                            status = null;
                            break;
                    }
                    // Each path in this task removes the pending sticky event, and each path posts
                    // either a complete event or an error event.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // This blocks the pool thread until the command finishes or the
                                // 300000 limit is reached. A CobraNetworkException goes to the
                                // inner catch below.
                                CommandStatus reswait = appLib.getServerLib().waitForCommandCompleted(status, 300000);
                                switch (event.getItemChanged()) {
                                    case 1:
                                        EventBus.getDefault().removeStickyEvent(AlertItem.ModeGaragePendingEvent.class);
                                        if (reswait.isSuccess()) {
                                            // The contract changes only on success. A null new
                                            // expiry means the mode was switched off, so the flag
                                            // becomes false.
                                            contract.garageModeActive = (event.getNewExpire() == null ? false : true);
                                            contract.garageModeExp = event.getNewExpire();
                                        }
                                        break;
                                    case 2:
                                        EventBus.getDefault().removeStickyEvent(AlertItem.ModeTransportPendingEvent.class);
                                        if (reswait.isSuccess()) {
                                            contract.transportModeActive = (event.getNewExpire() == null ? false : true);
                                            contract.transportModeExp = event.getNewExpire();
                                        }
                                        break;
                                    case 3:
                                        EventBus.getDefault().removeStickyEvent(AlertItem.ModeDisabledPendingEvent.class);
                                        if (reswait.isSuccess()) {
                                            contract.protectionDeactivationActive = (event.getNewExpire() == null ? false : true);
                                            contract.forceUnsetModeExp = event.getNewExpire();
                                        }
                                        break;
                                }
                                if (reswait.isSuccess()) {
                                    // Stamps the contract with the time of this confirmed change;
                                    // the UpdateInfobar handler shows it as the last-update time.
                                    getCurrentContract().specialModeStatusDate = new Date();
                                    EventBus.getDefault().post(new AlertItem.ModeChangeCompleteEvent(this, event.getStatus(), event.getItemChanged()));
                                    EventBus.getDefault().post(new UpdateInfobar(this));
                                    Date refreshDate = null;
                                    if (event.getNewExpire() != null) {
                                        // Contracts are refetched 5000 ms after the new expiry.
                                        // For example, an expiry at 12:00:00 gives a refresh at
                                        // 12:00:05, after the mode has lapsed. A switch-off (null
                                        // expiry) schedules nothing.
                                        refreshDate = new Date(event.getNewExpire().getTime() + 5000);
                                    }
                                    if (refreshDate != null) {
                                        // A new Timer with its own thread is created for each
                                        // successful change that has an expiry.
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
                                        // Runs once at refreshDate, or at once if that time has
                                        // already passed. It then reloads the contracts and tells
                                        // the module its data changed.
                                        t.schedule(tt, refreshDate);
                                    }
                                } else {
                                    //restore old value and post error
                                    switch (event.getItemChanged()) {
                                        case 1:
                                            // The error event carries the snapshot of only the
                                            // changed mode, meaning its flag, expiry and duration,
                                            // so subscribers can put that mode back.
                                            EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_garageModeActive, old_garageModeExp, old_garageModeDuration));
                                            break;
                                        case 2:
                                            EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_transportModeActive, old_transportModeExp, old_transportModeDuration));
                                            break;
                                        case 3:
                                            EventBus.getDefault().post(new AlertItem.ModeChangeCompleteWithErrorEvent(this, event.getItemChanged(), old_protectionModeActive, old_protectionModeExp, old_protectionModeDuration));
                                            break;
                                    }
                                    // A dialog needs an attached and resumed fragment; otherwise a
                                    // Toast is posted to the main looper, because this pool thread
                                    // has no Looper.
                                    if (MaintenanceFragment.this.getActivity() != null && MaintenanceFragment.this.isResumed())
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
                                //restore old value and post error
                                switch (event.getItemChanged()) {
                                    case 1:
                                        // This network failure happened while waiting, after the
                                        // send succeeded. The contract fields were not touched on
                                        // this path, so only the pending event is cleared and the
                                        // error event posted.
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
                                // The same rule as in the non-success branch: a dialog when the
                                // fragment is attached and resumed, a main-thread Toast otherwise.
                                if (MaintenanceFragment.this.getActivity() != null && MaintenanceFragment.this.isResumed())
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
                    }); // end of executor task
                } catch (CobraNetworkException e) {
                    //restore old value and post error
                    contract.garageModeActive = old_garageModeActive;
                    // Sending the command failed. All three modes are reassigned from the
                    // snapshot, not just the one that changed.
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
                    // showAlertError is @UiThread and shows nothing unless the fragment is
                    // resumed.
                    showAlertError(e);
                }
            }
        } catch (Exception e) {
            // Any other failure in this handler is logged at debug level and swallowed. Exceptions
            // thrown inside the pool task are not caught here, since that task runs later on
            // another thread.
            Log.d(TAG, e.getLocalizedMessage(), e);
        }
    }

    public void onEventMainThread(AlertActivity.CustomerAlertsInfosDataUpdated event) {
        // Replaces the data without redrawing; the next fleetupdateView call renders it.
        infosData = event.customerMaintenanceInfosData;
    }

    private void getMaintenances(boolean force) {
        // Rebuild the list header, then reload the maintenance entries
        modesList.removeAllViews();
        // removeAllViews detached the header rows as well, so they are re-added in order. The
        // reset row appears only while at least one filter is set, and entries are appended after
        // the separator.
        modesList.addView(filter_layout);
        if (currentStatus != null || currentDateFrom != null || currentDateTo != null) {
            modesList.addView(filter_reset_layout);
        }
        modesList.addView(cv_filter_separator);
        currentPage = 0;
        // reloadData is @Background, so this returns at once, and the filter values are copied
        // back into the same fields.
        reloadData(force, currentStatus, currentDateFrom, currentDateTo);
    }

    /**
     * Runs once the views are injected, and again on each reset click. Without a current contract
     * the app is restarted and nothing else is set up.
     */
    @AfterViews
    public void initializeViews() {
        if (getCurrentContract() == null) {
            restartApp();
        } else {
            currentStatus = null;
            currentDateFrom = null;
            currentDateTo = null;
            currentSize = 1;

            setItemProperties(status_item, getString(R.string.item_status_title), getString(R.string.not_set));
            setItemProperties(dateFrom_item, getString(R.string.item_datefrom_title), getString(R.string.not_set));
            setItemProperties(dateTo_item, getString(R.string.item_dateto_title), getString(R.string.not_set));

            com.tordefen.mobile.appframework.Utils.tintButton(btFilterReset, appConfig().getAccentColor(), appConfig().getAccentTextColor());

            showProgressDialog(getString(R.string.progress_reload_timers));
            try {
                // On the first run after view creation the fragment is not yet resumed, so force
                // is false and the stored infosData is rendered without a fetch. The progress
                // dialog is not shown in that case either. A reset click happens while resumed, so
                // it refetches.
                getMaintenances(isResumed());
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * The thumb gets the same fixed color in both states, while the track uses a fixed color when
     * unchecked and the app's primary color when checked. In a ColorStateList the first matching
     * state set wins, and a negated attribute matches when that state is absent.
     */
    public void setStyleSwitch(SwitchCompat item_switch) {
        ColorStateList thumbStateList = new ColorStateList(new int[][]{

                new int[]{-android.R.attr.state_checked,},
                new int[]{android.R.attr.state_checked,},
        }, new int[]{
                0xfff1f1f1,
                0xfff1f1f1,
        });

        // Wrapping through DrawableCompat lets the tint list take effect on platform versions
        // whose drawables lack tint support.
        Drawable thumb = DrawableCompat.wrap(item_switch.getThumbDrawable());
        DrawableCompat.setTintList(thumb, thumbStateList);
        item_switch.setThumbDrawable(thumb);

        ColorStateList trackStateList = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_checked,},
                new int[]{android.R.attr.state_checked,},
        }, new int[]{
                0xffc6c5c5,
                appLib.getAppConfig().getPrimaryColor(),
        });
        Drawable track = DrawableCompat.wrap(item_switch.getTrackDrawable());
        DrawableCompat.setTintList(track, trackStateList);
        item_switch.setTrackDrawable(track);
    }


    /**
     * Appends one list item per entry after the header rows that getMaintenances re-added. A null
     * argument renders nothing at all, while an empty array shows the no-data layout.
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

                MaintenanceListItem maintenanceListItem;
                try {
                    maintenanceListItem = new MaintenanceListItem(getActivity().getApplicationContext(), alertInfo);
                    modesList.addView(maintenanceListItem);
                } catch (ParseException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
            if (infosData.length() <= 0){
                modesList.addView(noDatFound_layout);
            }

         }
    }

    /**
     * Runs on the AndroidAnnotations background executor after a 30 ms delay. It stores the filter
     * arguments in the fields, optionally refetches, then queues rendering and the dialog dismiss
     * to the UI thread.
     */
    @Background(delay = 30)
    public void reloadData(boolean force, String status, Date date_from, Date date_to) {
        User user = appLib.getServerLib().getUser();
        if (user == null)
            restartApp();
        else {
            currentStatus = status;
            currentDateFrom = date_from;
            currentDateTo = date_to;
            if (force) {
                try {
                    // The contracts are reloaded before the maintenance entries are fetched with
                    // the app language and the current filters. If either call fails, infosData
                    // keeps its previous content and that content is rendered.
                    appLib.getServerLib().loadUserContracts(true, true);
                    infosData = appLib.getServerLib().getFLEETCustomerMaintenanceInfos(Prefs.getAppPrefs().getAppLanguage(), currentStatus, currentDateFrom, currentDateTo);
                } catch (CobraNetworkException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    showAlertError(e);
                }
            }

            // Both this call and dismissProgressDialog are queued to the UI thread in this order,
            // so the list is built before the dialog closes.
            fleetupdateView(infosData);

            dismissProgressDialog();
            // Posted from this background thread, so the UpdateInfobar handler is invoked here and
            // its @UiThread wrapper moves it to the UI thread.
            EventBus.getDefault().post(new UpdateInfobar(this));
        }
    }

    @UiThread
    public void onEventBackgroundThread(final UpdateInfobar event) {
        if (!appLib.getServerLib().getUser().getContracts().isEmpty()) {
            Date d = getCurrentContract().specialModeStatusDate;
            if (d == null)
                d = new Date();
            String s = com.tordefen.mobile.appframework.Utils.getLastUpdateString(d);

            // The cast requires the host to be AlertActivity_. The toolbar is updated only if that
            // activity has one.
            if (((AlertActivity_) getActivity()).specialmodes_logintoolbar != null) {
                ((AlertActivity_) getActivity()).specialmodes_logintoolbar.setLastUpdate(s);
                ((AlertActivity_) getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
            }
        }
    }

    @UiThread
    void showAlertError(Exception x) {
        // Shown only while resumed; a null exception message falls back to toString.
        if (isResumed()) {
            String msg = x.getMessage();
            if (msg == null)
                msg = x.toString();
            DialogFragment msgFragment = buildAlertDialog(1002, getString(R.string.alert), msg, getString(android.R.string.ok), true);
            msgFragment.show(getFragmentManager(), "login_failed_dialog");
        }
    }

    @UiThread
    void showAlertError(String x) {
        // Unlike the exception variant, this one has no resume check; its caller in the
        // mode-change task checks isResumed first.
        DialogFragment msgFragment = buildAlertDialog(1003, getString(R.string.alert), x, getString(android.R.string.ok), true);
        msgFragment.show(getFragmentManager(), "general_error_dialog");
    }

    public void setSettingFragment(CobraBaseFragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.setting_in, R.anim.setting_out);
        // Looking the fragment up by tag finds an overlay that is already added even when the
        // field is null.
        if (currentFragment == null) {
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("filter_fragment");
        }
        if (currentFragment == null) {
            currentFragment = fragment;
            // On the first open the overlay is added and the darkener fades from 0 to 1 alpha over
            // 400 ms. Later calls only swap the overlay with replace.
            transaction.add(R.id.main_layout, fragment, "filter_fragment").commit();
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(400);
            View darkener_view = getActivity().findViewById(R.id.darkener);
            darkener_view.startAnimation(animation);
            darkener_view.setVisibility(View.VISIBLE);
        } else {
            transaction.replace(R.id.main_layout, fragment, "filter_fragment").commit();
        }
    }

    /**
     * Applies one filter choice and reloads the list. filterItem matches the current_list value
     * sent by the click handlers: 1 status, 2 start date, 3 end date. A null or empty value clears
     * that filter and sets its label to not_set.
     */
    public void fillList(int filterItem, String label, String value) {
        showProgressDialog(getString(R.string.progress_reload_timers));
        if(value == null || value.isEmpty()){
            value = null;
            label = getString(R.string.not_set);
        }
        // Values must look like yyyy-MM-dd. A value that fails to parse is logged and the previous
        // date filter is kept.
        final SimpleDateFormat df_value = new SimpleDateFormat("yyyy-MM-dd");

        if (filterItem == 1) {
            setItemProperties(status_item, getString(R.string.item_status_title), label);
            currentStatus = value;
        } else if (filterItem == 2){
            setItemProperties(dateFrom_item, getString(R.string.item_datefrom_title), label);
            try {
                if (value == null){
                    currentDateFrom = null;
                }else{
                    currentDateFrom = df_value.parse(value);
                }
            } catch (ParseException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        } else if (filterItem == 3){
            setItemProperties(dateTo_item, getString(R.string.item_dateto_title), label);
            try {
                if (value == null){
                    currentDateTo = null;
                }else{
                    // Parsing gives local midnight at the start of that day, which the calendar
                    // then moves late into the same day.
                    Date dateto = df_value.parse(value);
                    // Move to the end of the selected day so that the whole day is included
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(dateto);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    currentDateTo = cal.getTime();
                }
            } catch (ParseException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        // Reloads with force=true, so the filtered entries come from the server.
        getMaintenances(true);
    }

    /**
     * Writes the title and current value into the two TextViews inside a filter row.
     */
    public void setItemProperties(LinearLayout layout, String title, String value) {
        setViewProperties(R.id.title, layout, appLib.getAppConfig().getDefaultTextColor(), title);
        setViewProperties(R.id.current_value, layout, appLib.getAppConfig().getDefaultTextColor(), value);
    }

    public void setViewProperties(int resID, View baseView, int color) {
        TextView view = (TextView) baseView.findViewById(resID);
    }

    /**
     * The TextView is looked up again here and its text set.
     */
    public void setViewProperties(int resID, View baseView, int color, String text) {
        setViewProperties(resID, baseView, color);
        TextView view = (TextView) baseView.findViewById(resID);
        view.setText(text);
    }

    public void closeSettingFragment() {
        if (currentFragment == null) {
            currentFragment = (CobraBaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("filter_fragment");
        }
        // When neither the field nor the tag lookup finds an overlay, nothing happens.
        if (currentFragment != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.setting_in, R.anim.setting_out);
            transaction.remove(currentFragment).commit();
            currentFragment = null;
            // The darkener fades from 1 to 0 alpha over 400 ms and becomes GONE only when the
            // animation ends, so it stays visible during the fade.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(400);
            final View darkener_view = getActivity().findViewById(R.id.darkener);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            darkener_view.startAnimation(animation);
        }
    }


    @Click(resName = "status_item")
    public void statusClick(View v){
        // Sends list selector 1 together with this fragment's tag under "name"; the two date
        // handlers below differ only in selector 2 and 3.
        FilterFragment_ statusFragment = new FilterFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 1);
        String tag = getTag();
        bundle.putString("name", tag);
        statusFragment.setArguments(bundle);
        setSettingFragment(statusFragment);
    }

    @Click(resName = "dateFrom_item")
    public void dateFromClick(View v){
        FilterFragment_ dateFromFragment = new FilterFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 2);
        String tag = getTag();
        bundle.putString("name", tag);
        dateFromFragment.setArguments(bundle);
        setSettingFragment(dateFromFragment);
    }

    @Click(resName = "dateTo_item")
    public void dateToClick(View v){
        FilterFragment_ dateToFragment = new FilterFragment_();
        Bundle bundle = new Bundle();
        bundle.putInt("current_list", 3);
        String tag = getTag();
        bundle.putString("name", tag);
        dateToFragment.setArguments(bundle);
        setSettingFragment(dateToFragment);
    }

    /**
     * Posted after each reload and after each confirmed mode change; the handler above refreshes
     * the toolbar's last-update text and plate.
     */
    public static class UpdateInfobar extends AppEvent {
        public UpdateInfobar(Object source) {
            super(source);
        }
    }
}
