/*
 * Loads the signed-in user's contracts and shows them as CarListItem rows, and also performs
 * logout. onStart registers on the EventBus and starts getUserInfo. getUserInfo and forceReload
 * work off the main thread: they fetch the user and, for fleet users, a telemetry summary per
 * vehicle, then post a ContractListLoadedEvent, which onEventMainThread turns into rows while the
 * fragment is registered. logoutCall shuts down driver recognition when it is present, resets the
 * app and, on success, restarts at the splash screen through logoutResult. Progress and error
 * dialogs are shown only while the fragment is resumed, using the shared progressDialog field.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.CarTelemetrySummary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;
import com.google.firebase.iid.FirebaseInstanceId;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment
public class ContractContainerFragment
        extends CobraBaseFragment {

    private static final String TAG = ContractContainerFragment.class.getSimpleName();

    /**
     * Request code attached to the error alert built in showLoginError.
     */
    private static final int REQUESTCODE_LOGIN_ERROR = 1;
    /**
     * True between onStart and onStop.
     */
    private boolean active = false;

    /**
     * The one progress dialog currently on screen, or null. showProgressDialog replaces it and
     * dismissProgressDialog clears it.
     */
    private DialogFragment progressDialog;

    @UiThread(propagation =
            UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        // When the fragment is not resumed, the request is silently dropped; showing a
        // DialogFragment after state has been saved would throw IllegalStateException.
        if (isResumed()) {
            // Any earlier dialog is dismissed first, so at most one progress dialog is on screen
            // at a time.
            if (progressDialog != null) {
                dismissProgressDialog();
            }
            progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
            progressDialog.show(getFragmentManager(), "progressDialog");
        }
    }

    @UiThread(propagation =
            UiThread.Propagation.REUSE)
    void dismissProgressDialog() {
        // When not resumed, nothing is dismissed and progressDialog keeps its reference, so the
        // next showProgressDialog dismisses it then.
        if (isResumed()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
        // Registered only while started, so a list event posted while this fragment is stopped is
        // not delivered to it.
        EventBus.getDefault().register(this);

        // The list reloads on every start, including when the user returns from another screen.
        getUserInfo();
    }

    @Override
    public void onStop() {
        active = false;
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(ContractListLoadedEvent event) {
        // Requires the fragment's view to exist. The container is emptied first so that a reload
        // replaces the rows instead of appending to them.
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.car_list_container);
        layout.removeAllViews();
        ArrayList<Contract> contractsList = event.list;
        // Assumes the host activity is AccountActivity_. A freshly loaded list also closes an open
        // change-password screen.
        if(((AccountActivity_) getActivity()).changePasswordFragment != null)
            ((AccountActivity_) getActivity()).close_password_fragment();

        for (Contract contract : contractsList) {
            CarListItem cli = null;
            try {

                // The summary is looked up by vehicleId. A key missing from the map gives a null
                // summary, the same as for non-fleet rows.
                if (event.carTelemetrySummaryList != null && contract instanceof ContractFleet){
                    // This cast runs only for ContractFleet contracts; other contract types get
                    // a row without a summary.
                    ContractFleet contractFleet = (ContractFleet) contract;
                    cli = new CarListItem(getActivity().getApplicationContext(), contract, event.carTelemetrySummaryList.get(contractFleet.vehicleId));
                }else{
                    cli = new CarListItem(getActivity().getApplicationContext(), contract, null);
                }


            } catch (Exception e) {
                // A row whose construction fails is logged and skipped, so the rest of the list
                // still renders.
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            // If construction threw, cli is still null and no row is added.
            if (cli != null) {
                layout.addView(cli);
            }
        }
        ((AccountActivity_) getActivity()).updateInfoBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the instance and fields such as progressDialog
        // and appLib survive rotation.
        this.setRetainInstance(true);
    }

    @Background
    void getUserInfo() {
        // Called on a background thread. The dialog calls reach the main thread through the
        // overrides in ContractContainerFragment_.
        showProgressDialog(getString(R.string.progress_reload_contracts));
        // Uses the user held by the server library as is. Unlike forceReload, this does not call
        // loadUserContracts first.
        User userinfos = appLib.getServerLib().getUser();

        // Blocking: one server request per fleet contract, all made before the event is posted.
        Map<String, CarTelemetrySummary> telematicSummaryList = loadTelemetrySummary(userinfos);

        dismissProgressDialog();
        // Delivered through onEventMainThread on the main thread. If this fragment has stopped by
        // then, it does not receive the event.
        EventBus.getDefault().post(new ContractListLoadedEvent(this, userinfos.getContracts(), telematicSummaryList));
    }

    @AfterInject
    void calledAfterViewInjection() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appLib = CobraAppLib_.getInstance_(null);

        View v = inflater.inflate(R.layout.car_container_fragment, container, false);

        return v;
    }

    /**
     * Builds a map from vehicleId to summary. It is empty for non-fleet users or a null contract
     * list, and the class must be exactly UserFleet. A failed request for one vehicle is logged
     * and that vehicle is left out; for example, three fleet contracts with one failing request
     * give a map with two entries.
     */
    private Map<String, CarTelemetrySummary> loadTelemetrySummary(User userinfos){
        Map<String, CarTelemetrySummary> telematicSummaryList = new HashMap<>();
        if (userinfos.getClass().equals(UserFleet.class)) {
            if(userinfos.getContracts() != null) {
                for (Contract contract : userinfos.getContracts()) {
                    CarTelemetrySummary carTelemetrySummary = null;
                    try {
                        carTelemetrySummary = CobraServerLibrary.getInstance().getFLEETCarTelemetrySummary(((ContractFleet) contract).vehicleId);
                        telematicSummaryList.put(((ContractFleet) contract).vehicleId, carTelemetrySummary);
                    } catch (CobraNetworkException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }

                }
            }
        }
        return telematicSummaryList;
    }

    @Background
    public void forceReload() {
        try {
            showProgressDialog(getString(R.string.progress_reload_contracts));
            appLib.getServerLib().loadUserContracts(false, true);
            try {
                if(appLib.getServerLib().isDemoMode()) {
                    // In demo mode the thread waits three seconds before reading the user, which
                    // keeps the progress dialog up for that long.
                    Thread.sleep(3000);
                }
            }catch(InterruptedException  e){
                // An interrupted wait is logged and the reload continues.
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            User userinfos = appLib.getServerLib().getUser();
            Map<String, CarTelemetrySummary> telematicSummaryList = loadTelemetrySummary(userinfos);
            dismissProgressDialog();
            EventBus.getDefault().post(new ContractListLoadedEvent(this, userinfos.getContracts(), telematicSummaryList));
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);

            dismissProgressDialog();
            showLoginError(e);
        }
    }


    /**
     * Carries the contracts and the telemetry map keyed by vehicleId. getUserInfo and forceReload
     * always pass a map, which may be empty but is never null.
     */
    public static class ContractListLoadedEvent extends AppEvent {
        public final ArrayList<Contract> list;
        public final Map<String, CarTelemetrySummary> carTelemetrySummaryList;

        public ContractListLoadedEvent(Object source, ArrayList<Contract> _list, Map<String, CarTelemetrySummary> carTelemetrySummaryList) {
            super(source);
            this.list = _list;
            this.carTelemetrySummaryList = carTelemetrySummaryList;
        }
    }

    @UiThread
    void showLoginError(Exception x) {

        // Falls back to toString when the exception has no message, so the alert always gets text.
        String msg = x.getMessage();
        if (msg == null) msg = x.toString();
        // Alert tagged with REQUESTCODE_LOGIN_ERROR, with a single OK button.
        DialogFragment msgFragment = buildAlertDialog(REQUESTCODE_LOGIN_ERROR, getString(R.string.alert), msg,
                getString(android.R.string.ok), true);
        msgFragment.show(getFragmentManager(), "login_failed_dialog");
    }

    @Background
    public void logoutCall() {
        // Driver recognition is stopped and push notifications are turned off while the user is
        // still known, and only then is resetApp called. Any exception escaping this block leaves
        // the user on this screen with an alert instead of navigating away.
        try {
            showProgressDialog(getString(R.string.progress_logout));
            try {
                // The module lookup can throw class-loading exceptions. These are logged and
                // logout still goes on to resetApp.
                CobraUIModule module = appLib.getModuleWithName("DriverRecognitionModule");
                if (module != null) {
                    IDriverRecognition driverRecognitionManager = module.getDriverRecognitionManager(getActivity().getApplicationContext(), appLib);
                    if( driverRecognitionManager != null && driverRecognitionManager.isInitialized()){
                        driverRecognitionManager.logout();
                        disablePushNotifications();
                        // Marks driver recognition as needing initialization again.
                        Prefs.getAppPrefs().setDRNeedInitialization(true);
                    }else{
                        Log.d(TAG, "driverRecognitionManager null or not initialized");
                    }
                }else{
                    Log.d(TAG, "DriverRecognitionModule not enabled!");
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            } catch (java.lang.InstantiationException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            appLib.resetApp();
        } catch (Exception e) {
            dismissProgressDialog();
            showLoginError(e);
            return;
        }

        dismissProgressDialog();
        // Reached only when nothing was thrown out of the try block above.
        logoutResult();
    }

    private void disablePushNotifications(){
        // Only the currently selected contract is unregistered, using the device's Firebase token.
        // A network failure is logged and does not stop logout.
        User user = appLib.getServerLib().getUser();
        if(user != null) {
            Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if(contract != null) {
                List<String> list = new ArrayList<>();
                list.add(contract.contractId);
                try {
                    appLib.getServerLib().disableNotifications(list, FirebaseInstanceId.getInstance().getToken());
                } catch (CobraNetworkException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }
    }

    @UiThread
    public void logoutResult() {
        // Skips navigation if the fragment is no longer attached to an activity.
        if (ContractContainerFragment.this != null && ContractContainerFragment.this.getActivity() != null) {
            Intent intent = new Intent(getActivity(), SplashActivity_.class);
            // The splash screen starts with a cleared task. A local broadcast named after
            // SplashActivity_ reaches its registered receivers, and finishAffinity closes this
            // activity together with those below it in the same affinity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            Intent broadCastIntent = new Intent(SplashActivity_.class.getName());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadCastIntent);
            ActivityCompat.finishAffinity(getActivity());
            getActivity().finish();
        }
    }

}
