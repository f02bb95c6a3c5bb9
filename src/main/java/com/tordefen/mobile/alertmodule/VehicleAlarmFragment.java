/*
 * Shows the fleet's vehicle alerts as a vertical list of AlertItem rows, with a reload menu item
 * and a toolbar line giving the contract's last update time and plate. Alert data reaches the
 * infosData field in one of two ways: a sticky CustomerAlertsInfosDataUpdated event, received
 * while the fragment is started, or a server refresh in reloadData(true). The first load after the
 * views are bound uses the data already held, while the reload item clears the rows and refreshes
 * from the server. reloadData runs off the main thread, redraws the rows, closes the progress
 * dialog and posts UpdateInfobar, which this fragment receives itself to update the toolbar. The
 * progressDialog and dismissPending fields let dialog changes requested while the fragment is
 * paused wait for onResume.
 */
package com.tordefen.mobile.alertmodule;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that shows fleet vehicles alerts
 *
 */
@OptionsMenu(resName = "menu_alert")
@EFragment(resName = "fragment_alert")
public class VehicleAlarmFragment extends CobraBaseFragment {

    private final static String TAG = VehicleAlarmFragment.class.getSimpleName();
    /**
     * These views are bound after the layout inflates, and the subclass nulls them in
     * onDestroyView, so they must not be used between view destruction and re-creation.
     */
    @ViewById(resName = "modes_list")
    LinearLayout modesList;
    @ViewById(resName = "update_date")
    TextView update_date;
    @ViewById(resName = "mode_icon")
    TextView mode_icon;
    /**
     * Alert entries last received, either from the sticky event or from a refresh. fleetupdateView
     * reads this field when it builds the rows.
     */
    private JSONArray infosData;

    /**
     * The progress dialog currently shown, or null. It is cleared only by a dismiss performed
     * while the fragment is resumed.
     */
    private DialogFragment progressDialog;

    /**
     * Set when a dismiss is requested while the fragment is not resumed, so that onResume can
     * replay it.
     */
    private boolean dismissPending;

    /**
     * Holds the row most recently built by fleetupdateView; it is reassigned for each alert entry.
     */
    AlertItem alert;

    /**
     * Instantiates a new VehicleAlarmFragment.
     */
    public VehicleAlarmFragment() {
        // Required empty public constructor
        setRetainInstance(true);
        // Needed so that onCreateOptionsMenu runs and the reload item gets its icon.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu must already contain the reload item when this runs, because the subclass
        // inflates menu_alert before calling this method.
        menu.findItem(R.id.specialmodes_reload_button).setVisible(true);

        Typeface custom_font = appLib.getFleetAppIconsFont();

        MenuItem reloadItem = menu.findItem(R.id.specialmodes_reload_button);

        // The reload icon is drawn as a text glyph in the app's icon font, at 20dp in the default
        // text colour, rather than from an image resource.
        TextDrawable icon = new TextDrawable(getActivity());
        icon.setText("G");
        icon.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getDefaultTextColor());
        icon.setTypeface(custom_font);
        icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        reloadItem.setIcon(icon);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Existing rows are removed first because fleetupdateView only appends rows, so a reload
        // without this would list every alert twice.
        if (item.getItemId() == R.id.specialmodes_reload_button) {
            showProgressDialog(getString(R.string.progress_reload_timers));
            modesList.removeAllViews();
            reloadData(true);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        // Fragment transactions after onSaveInstanceState would fail, so dialogs are only shown or
        // dismissed while resumed. A dismiss requested while paused is deferred until onResume.
        if (isResumed()) {
            // A visible dialog is dismissed before a new one is built, so at most one progress
            // dialog is tracked at a time.
            if (progressDialog != null) {
                dismissProgressDialog();
            }

            progressDialog = this.buildProgressDialog(0, null, msg, null, 0, false, false);
            progressDialog.show(getFragmentManager(), "progressDialog");
        }
    }

    /**
     * Dismiss the progress dialog
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dismissProgressDialog() {
        if (isResumed() && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            dismissPending = false;
        } else if (progressDialog != null) {
            // Without a resumed fragment the dismiss waits; onResume calls this method again.
            dismissPending = true;
        }
    }

    /**
     * Start of Evenbus events
     */
    @Override
    public void onStart() {
        super.onStart();
        // With sticky registration, the last CustomerAlertsInfosDataUpdated posted is delivered at
        // once, so infosData is filled even when the event was posted before this fragment
        // started.
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Stop EventBus
     */
    @Override
    public void onStop() {
        super.onStop();
        // While stopped, the fragment receives neither alert updates nor UpdateInfobar.
        EventBus.getDefault().unregister(this);
    }

    /**
     * onResume
     */
    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the call, and the call sets it again if the dialog still
        // cannot be dismissed.
        if (dismissPending) {
            dismissPending = false;
            dismissProgressDialog();
        }
    }

    /**
     * Stores the alerts data carried by the event
     *
     * @param event : event received
     */
    public void onEventMainThread(AlertActivity.CustomerAlertsInfosDataUpdated event) {
        // Only the data is stored and no rows are redrawn; the new entries appear on the next
        // reloadData.
        this.infosData = event.customerVehicleAlertInfosData;
    }

    /**
     * The initialize with fragment.
     */
    @AfterViews
    public void initializeViews() {
        // With no current contract the app restarts instead of loading. Otherwise the first load
        // uses the data already held, because refresh is false.
        if (getCurrentContract() == null) {
            restartApp();
        } else {
            showProgressDialog(getString(R.string.progress_reload_timers));
            reloadData(false);
        }
    }

    /**
     * Tints the switch thumb with the same colour in both states. The track takes the app's
     * primary colour when checked and a fixed colour when unchecked.
     */
    public void setStyleSwitch(SwitchCompat item_switch) {
        // State switch on/off
        ColorStateList thumbStates = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        }, new int[]{
                -921103, -921103
        });

        // Wrapping the drawable lets setTintList apply on platform versions that lack native
        // drawable tinting.
        Drawable thumbDrawable = item_switch.getThumbDrawable();
        thumbDrawable = DrawableCompat.wrap(thumbDrawable);
        DrawableCompat.setTintList(thumbDrawable, thumbStates);
        item_switch.setThumbDrawable(thumbDrawable);

        ColorStateList trackStates = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked}
        }, new int[]{
                -3750459, appLib.getAppConfig().getPrimaryColor()
        });

        Drawable trackDrawable = item_switch.getTrackDrawable();
        trackDrawable = DrawableCompat.wrap(trackDrawable);
        DrawableCompat.setTintList(trackDrawable, trackStates);
        item_switch.setTrackDrawable(trackDrawable);
    }

    /**
     * Fill the list with the received alerts
     */
    @UiThread
    public void fleetupdateView(JSONArray customerInfos) {
        if (customerInfos != null) {
            JSONObject alertInfo = null;
            int i = 0;

            // Appends one AlertItem per entry in infosData, so the caller must clear modesList
            // first to avoid duplicate rows.
            for (i = 0; i < infosData.length(); i++) {

                try {
                    alertInfo = infosData.getJSONObject(i);
                } catch (JSONException ex) {
                    Log.e(TAG, ex.getLocalizedMessage(), ex);
                }

                alert = AlertItem_.build(getActivity());

                // Parses UTC timestamps with a literal 'T', one fractional-second field and a
                // literal 'Z'.
                SimpleDateFormat formatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
                formatIn.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    // The formatted date is split on whitespace into a date token and a time
                    // token. The row label then reads "<date label> <date> - <time label><time>",
                    // with no space before the time.
                    String dateStiring = com.tordefen.mobile.appframework.Utils.formatDateTime(formatIn.parse(alertInfo.optString(Utils.JSON_TAG_ALERT_DATE)), true);
                    StringTokenizer tk = new StringTokenizer(dateStiring);
                    String date = tk.nextToken();
                    String time = tk.nextToken();

                    String dateStringToShow = getString(R.string.emergency_services_date).concat(" ").concat(date).concat(" - ").concat(getString(R.string.emergency_services_time)).concat(time);
                    String title = alertInfo.optString(Utils.JSON_TAG_ALERT_CODE);
                    // The row title is the alert code, and the icon glyph is chosen from the
                    // entry's business area.
                    String icon = Utils.getFontIconByAlarmCode(alertInfo.optString(Utils.JSON_TAG_BUSINESS_AREA));
                    alert.setTexts(title, dateStringToShow, icon);
                } catch (ParseException e) {
                    // When parsing fails, the row below is still added, but without its texts set.
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

                modesList.addView(alert);
            }
        }
    }

    /**
     * Gets current contract.
     *
     * @return the current contract
     */
    @Override
    public ContractFleet getCurrentContract() {
        ContractFleet c = null;

        User user = appLib.getServerLib().getUser();
        if (user == null) {
            restartApp();
        } else {
            // Returns the contract at the index stored in the app preferences. If there is no
            // user, the app restarts and null is returned.
            c = (ContractFleet) user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
        }

        return c;
    }

    /**
     * Reload all the data
     */
    @Background(delay = 30)
    public void reloadData(boolean refresh) {
        // A refresh forces a reload of the user's contracts, then fetches the alerts and filters
        // them. On a network error, the error is shown and the previous infosData is kept.
        if (refresh) {
            try {
                appLib.getServerLib().loadUserContracts(true, true);
                // Called for its side effect: the app restarts when no user is present.
                this.getCurrentContract();
                infosData = appLib.getServerLib().getFLEETVehicleAlertsInfos();
                infosData = Utils.getFilteredVehicleAlarms(getContext(), infosData);
            } catch (CobraNetworkException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                showAlertError(e);
            }
        }

        // These calls also run after a failed refresh, so the rows are redrawn from the last data
        // held and the progress dialog is closed.
        fleetupdateView(infosData);
        dismissProgressDialog();
        // This fragment receives the event itself in onEventBackgroundThread and updates the
        // toolbar from the current contract.
        EventBus.getDefault().post(new UpdateInfobar(this));
    }

    public static class UpdateInfobar extends AppEvent {
        public UpdateInfobar(Object source) {
            super(source);
        }
    }

    @UiThread
    public void onEventBackgroundThread(UpdateInfobar event) {
        if (!appLib.getServerLib().getUser().getContracts().isEmpty()) {
            // Update infobar text
            Date lastUpdate = getCurrentContract().specialModeStatusDate;
            // If the contract has no status date, the current time is shown as the last update.
            if (lastUpdate == null) {
                lastUpdate = new Date();
            }

            String lastUpdateText = com.tordefen.mobile.appframework.Utils.getLastUpdateString(lastUpdate);

            // The host activity must be an AlertActivity_ for this cast to succeed, and the
            // toolbar is updated only when that activity has one.
            if (((AlertActivity_) getActivity()).specialmodes_logintoolbar != null) {
                ((AlertActivity_) getActivity()).specialmodes_logintoolbar.setLastUpdate(lastUpdateText);
                ((AlertActivity_) getActivity()).specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
            }
        }
    }


    @UiThread
    void showAlertError(Exception x) {
        // When the fragment is not resumed, no dialog is shown and the error is dropped.
        if (isResumed()) {
            String errorText = x.getMessage();
            if (errorText == null) {
                errorText = x.toString();
            }
            DialogFragment msgFragment = buildAlertDialog(1002, getString(R.string.alert), errorText, getString(android.R.string.ok), true);
            msgFragment.show(getFragmentManager(), "login_failed_dialog");
        }
    }

    @UiThread
    void showAlertError(String x) {

        // Shows the message with request code 1003 under the tag general_error_dialog.
        DialogFragment msgFragment = buildAlertDialog(1003, getString(R.string.alert), x, getString(android.R.string.ok), true);
        msgFragment.show(getFragmentManager(), "general_error_dialog");
    }
}
