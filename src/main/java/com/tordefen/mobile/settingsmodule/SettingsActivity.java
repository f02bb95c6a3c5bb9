/*
 * Hosts the settings screen and sends back navigation through the main fragment. Back closes the
 * setting fragment and refills the list when both fragments are found by tag; otherwise default
 * back handling runs. After the views are bound, initViews sets up the toolbar from the current
 * contract and warns when there is no network. onResume asks the main fragment to refresh the
 * setting fragment, and a tap on the darkener acts as back.
 */
package com.tordefen.mobile.settingsmodule;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The layout and views are resolved by resource name.
 */
@EActivity(resName = "activity_settings")
public class SettingsActivity extends CobraBaseActivity
{
    @ViewById
    FrameLayout mainContainer;


    @ViewById(resName="mainFrame")
    FrameLayout mainFrame;

    @ViewById
    public AppToolbar settings_logintoolbar;

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // A null result means no setting fragment is shown, and back falls through to the default
        // behaviour.
        Fragment settingFragment = fm.findFragmentByTag("setting_fragment");
        if (settingFragment != null)
        {
            // The cast expects the fragment tagged main_fragment to be a MainFragment_; any other
            // type throws ClassCastException.
            MainFragment_ mainFragment = (MainFragment_)fm.findFragmentByTag("main_fragment");
            if (mainFragment != null)
            {
                mainFragment.closeSettingFragment();
                mainFragment.fillList();
                // Returning here consumes the back press, so the activity stays open with the list
                // refreshed.
                return;
            }
            else
            {
                // No close is possible here, so execution continues to super.onBackPressed.
                Log.e("SettingsActivity", "Main fragment not present");
            }
        }
        super.onBackPressed();
    }

    @AfterViews
    public void initViews()
    {
        settings_logintoolbar.configure(this);
        settings_logintoolbar.setTitle(getResources().getString(R.string.settings_toolbar_title));
        settings_logintoolbar.setModuleIcon("x");
        // The toolbar back button goes through onBackPressed, so it follows the same close-or-exit
        // logic.
        settings_logintoolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The last-update text and the plate number both come from the current contract, whose
        // asset must be present.
        String lastUpdateString = Utils.getLastUpdateString(getCurrentContract().lastUpdateDate);
        settings_logintoolbar.setLastUpdate(lastUpdateString);
        Contract contract = getCurrentContract();
        settings_logintoolbar.setPlate(contract.asset.plateNumber);
        applyAppFontToViewGroup(mainContainer);


        // The alert is informational only; the screen keeps loading without a connection.
        if (!appLib.getServerLib().networkAvailable())
        {
            CobraDialogFragment infoDialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.alert), getString(R.string.no_connection_available), true, getString(R.string.bt_ok));
            infoDialog.show(getSupportFragmentManager(), "info");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentManager fm = getSupportFragmentManager();
        MainFragment_ mainFragment = (MainFragment_)fm.findFragmentByTag("main_fragment");
        if (mainFragment != null)
        {
            // Runs on every resume, including the first one after creation.
            mainFragment.refreshSettingFragment();
        }
        else
        {
            Log.e("SettingsActivity", "Main fragment not present");
        }
    }

    @Click(resName = "darkener")
    public void darkenerClick()
    {
        onBackPressed();
    }

}
