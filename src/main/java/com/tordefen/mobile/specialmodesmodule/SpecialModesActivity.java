/*
 * Hosts the special modes screen: once the views are bound, it sets up the toolbar with the title
 * and the current contract's plate number and places a SpecialModesFragment_ in the fragment
 * container, passing along the intent extras. The home button closes the activity. A background
 * method requests the customer privacy status from the server on a serial worker thread and, on a
 * network failure, hands the error to a UI-thread method that shows it in an alert dialog and
 * dismisses the default progress dialog.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.util.Log;
import android.view.MenuItem;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(resName = "activity_special_modes")
@OptionsMenu(resName = "menu_special_modes")
public class SpecialModesActivity extends CobraBaseActivity {

    private static final String TAG = SpecialModesActivity.class.getSimpleName();

    /**
     * The hosted fragment, either restored by the fragment manager or created in initViews.
     */
    SpecialModesFragment_ smFragment;

    @ViewById
    public AppToolbar specialmodes_logintoolbar;

    /**
     * The home (up) action finishes the activity; all other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @AfterViews
    public void initViews() {

        specialmodes_logintoolbar.configure(this);
        specialmodes_logintoolbar.setTitle(getResources().getString(R.string.title));
        specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
        specialmodes_logintoolbar.setModuleIcon("b");

        smFragment = (SpecialModesFragment_) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Adds a new fragment only when none is left in the container from a saved state.
        if (smFragment == null) {
            smFragment = new SpecialModesFragment_();
            smFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, smFragment).commit();
        }

    }

    /**
     * Serial execution queues calls on workerThread so they run one at a time. The returned status
     * is not used here; a CobraNetworkException is logged and reported to the user.
     */
    @Background(serial = "workerThread")
    public void loadPrivacyStatusData(){
        try {
            appLib.getServerLib().getFLEETCustomerPrivacyStatus();
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            showLoginError(e);
        }
    }

    /**
     * Falls back to the exception's toString() when it has no message, so the alert always has
     * text to show.
     */
    @UiThread
    void showLoginError(Exception x) {
        String msg = x.getMessage();
        if (msg == null)
            msg = x.toString();
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.alert), msg, true, getString(R.string.bt_ok)).show(getSupportFragmentManager(), "info");
        dismissDefaultProgressDialog();
    }


}
