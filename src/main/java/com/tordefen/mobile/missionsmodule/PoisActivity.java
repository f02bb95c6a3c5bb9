/*
 * Hosts the points-of-interest screen for a mission. initViews reads the mission JSON from the
 * intent's EXTRA_TEXT extra and sets up the toolbar with title, current contract plate and module
 * icon. It then places a PoisFragment_ in the fragment container and hands it the same extras. The
 * home button closes the screen. loadPrivacyStatusData runs on the serial "workerThread" queue and
 * routes network failures to showLoginError, which runs on the UI thread.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(resName = "activity_missions_modes")
public class PoisActivity extends CobraBaseActivity {
    private static final String TAG = PoisActivity.class.getSimpleName();
    PoisFragment_ smFragment;
    /**
     * PoisFragment reaches this toolbar by casting its activity, so the field stays public.
     */
    @ViewById         public AppToolbar specialmodes_logintoolbar;
    private JSONObject mission;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        switch (item.getItemId()) {
            // app icon in action bar clicked; go home
            case android.R.id.home:
                // finish() pops this activity off the stack, returning to whatever started it.
                finish();
                r=true;
                break;

            default:
                r=super.onOptionsItemSelected(item);
                break;
        }
        return r;
    }

    @AfterViews
    public void initViews(){
        Bundle b = getIntent().getExtras();
        if(b!=null) {
            // The extra is read as a Serializable and cast to String, so a non-String value would
            // throw ClassCastException. A JSON parse failure is only logged and leaves mission
            // null.
            String mission_string = (String) b.getSerializable(Intent.EXTRA_TEXT);

            try {
                mission=new JSONObject(mission_string);
            }catch (JSONException e){
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }


        specialmodes_logintoolbar.configure(this);
        specialmodes_logintoolbar.setTitle(getResources().getString(R.string.title_Missions));
        // Needs a current contract with an asset at this point; PoisFragment checks for a null
        // contract only later.
        specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
        specialmodes_logintoolbar.setModuleIcon("M");

        smFragment = (PoisFragment_) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Adds a new fragment only when none is left in the container from a saved state.
        if (smFragment == null) {
            smFragment = new PoisFragment_();
            // The fragment gets the full extras bundle, including the same mission string under
            // EXTRA_TEXT, and parses it again itself.
            smFragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, smFragment).commit();
        }
    }

    @Background(serial = "workerThread")
    public void loadPrivacyStatusData() {
        try {
            appLib.getServerLib().getFLEETCustomerPrivacyStatus();
            // The progress dialog is dismissed only after the request returns; on a network
            // failure showLoginError dismisses it instead.
            dismissDefaultProgressDialog();
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            showLoginError(e);
        }
    }

    @UiThread
    void showLoginError(Exception x) {
        // Falls back to toString() so the alert never shows an empty message when the exception
        // has none.
        String msg = x.getMessage(); if(msg==null)msg=x.toString();
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.alert), msg, true, getString(R.string.bt_ok)).show(getSupportFragmentManager(), "info");
        dismissDefaultProgressDialog();
    }
}
