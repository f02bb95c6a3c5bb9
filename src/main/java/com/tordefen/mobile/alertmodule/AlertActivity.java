/*
 * Loads the four alert data sets and shows them in four tabs. initViews sets up the toolbar and
 * tabs, shows a progress dialog and starts loadData on a background thread. loadData fetches the
 * lists in order, posts them as one sticky CustomerAlertsInfosDataUpdated, then calls
 * showFragments on the UI thread. showFragments dismisses the dialog, adds or reuses one fragment
 * per tab, shows only the selected one and installs the listener that switches them. A network
 * error shows an alert dialog, and the partly filled event is still posted.
 */
package com.tordefen.mobile.alertmodule;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;

/**
 * Hosts the four alert lists (emergency alerts, box status, maintenance, vehicle alarms), one per
 * tab. The four data sets are loaded first and posted as a sticky CustomerAlertsInfosDataUpdated,
 * which each list renders when it starts; the maintenance list is tagged "maintenance_fragment" so
 * the filter picker can find it.
 */
@EActivity(resName = "activity_alert")
public class AlertActivity extends CobraBaseActivity {

    private static final String TAG = AlertActivity.class.getSimpleName();

    @ViewById
    public AppToolbar specialmodes_logintoolbar;

    @ViewById(resName = "alert_tabs")
    TabLayout tabs;

    /**
     * Indexed by tab position and filled in showFragments, which runs before the tab listener that
     * reads it is installed.
     */
    Fragment[] fragments;

    /**
     * The four lists as the server gave them, filtered as each list filters on reload.
     */
    public static class CustomerAlertsInfosDataUpdated extends AppEvent {
        /**
         * The fields are filled in this order; when a network error interrupts loadData, the field
         * being fetched and all later ones stay null.
         */
        public JSONArray customerInfosData;
        public JSONArray customerBoxStatusInfosData;
        public JSONArray customerMaintenanceInfosData;
        public JSONArray customerVehicleAlertInfosData;

        public CustomerAlertsInfosDataUpdated(Object source) {
            super(source);
        }
    }

    @Override
    public void onBackPressed() {
        // While a filter picker is open, Back closes only the picker.
        if (getSupportFragmentManager().findFragmentByTag("filter_fragment") != null) {
            MaintenanceFragment_ main = (MaintenanceFragment_) getSupportFragmentManager().findFragmentByTag("maintenance_fragment");
            if (main != null) {
                main.closeSettingFragment();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button finishes the activity directly.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @AfterViews
    public void initViews() {
        specialmodes_logintoolbar.configure(this);
        specialmodes_logintoolbar.setTitle(getString(R.string.alert_title));
        specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
        specialmodes_logintoolbar.setModuleIcon("a");

        tabs.addTab(tabs.newTab().setText(R.string.alert_tab_alerts));
        tabs.addTab(tabs.newTab().setText(R.string.alert_tab_box_status));
        tabs.addTab(tabs.newTab().setText(R.string.alert_tab_maintenance));
        tabs.addTab(tabs.newTab().setText(R.string.alert_tab_vehicle_alarms));
        // Tabs are added before any listener exists, so the automatic selection of the first tab
        // starts no fragment transaction.
        tabs.setSelectedTabIndicatorColor(appConfig().getPrimaryColor());

        // The dialog stays up until showFragments dismisses it, which happens after loading
        // whether it failed or not.
        showDefaultProgressDialog(0, null);
        loadData();
    }

    /**
     * Loads the four lists; what was loaded before an error is still posted.
     */
    @Background
    void loadData() {
        CustomerAlertsInfosDataUpdated event = new CustomerAlertsInfosDataUpdated(this);
        // One language value serves the three requests that take one; the vehicle alarm request
        // takes none.
        String lang = Prefs.getAppPrefs().getAppLanguage();
        try {
            // The fetches run in sequence, so an exception here leaves this field and the three
            // after it null.
            event.customerInfosData = Utils.filterCustomerAlertInfo(getCurrentContract(), appLib.getServerLib().getFLEETCustomerAlertsInfos(lang));
            event.customerBoxStatusInfosData = appLib.getServerLib().getFLEETCustomerBoxStatusInfos(lang);
            event.customerMaintenanceInfosData = appLib.getServerLib().getFLEETCustomerMaintenanceInfos(lang, null, null, null);
            event.customerVehicleAlertInfosData = Utils.getFilteredVehicleAlarms(this, appLib.getServerLib().getFLEETVehicleAlertsInfos());
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            showLoginError(e);
        }
        // Sticky, so a list fragment that registers after this post still receives the data when
        // it starts.
        EventBus.getDefault().postSticky(event);
        showFragments();
    }

    /**
     * Adds the four lists, showing the one of the selected tab; selecting a tab shows its list.
     */
    @UiThread
    void showFragments() {
        dismissDefaultProgressDialog();
        // New instances are created on each call. An instance already attached under the same tag,
        // for example after recreation, replaces the new one in the array, so the listener
        // switches the fragments that are actually attached.
        fragments = new Fragment[]{new AlertFragment_(), new BoxStatusFragment_(), new MaintenanceFragment_(), new VehicleAlarmFragment_()};
        String[] tags = {"alert_fragment", "box_status_fragment", "maintenance_fragment", "vehicle_alarm_fragment"};
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            Fragment existing = getSupportFragmentManager().findFragmentByTag(tags[i]);
            if (existing != null)
                fragments[i] = existing;
            else
                transaction.add(R.id.fragment_container, fragments[i], tags[i]);
            // Only the fragment at the selected position is shown; with the first tab selected by
            // default, index 0 (alerts) is visible and the other three are hidden.
            if (i != tabs.getSelectedTabPosition())
                transaction.hide(fragments[i]);
            else
                transaction.show(fragments[i]);
        }
        transaction.commit();

        // Each tab change commits two separate transactions, one hiding the previous tab's
        // fragment and one showing the new tab's fragment.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                getSupportFragmentManager().beginTransaction().show(fragments[tab.getPosition()]).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                getSupportFragmentManager().beginTransaction().hide(fragments[tab.getPosition()]).commit();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @UiThread
    void showLoginError(Exception x) {
        String msg = x.getMessage();
        // Falls back to toString when the exception has no message, so the dialog body is never
        // null.
        if (msg == null)
            msg = x.toString();
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.alert), msg, true, getString(R.string.bt_ok)).show(getSupportFragmentManager(), "info");
    }
}
