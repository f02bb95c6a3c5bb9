/*
 * Hosts the missions screen: it sets up the toolbar and adds one missions fragment tagged
 * "missions_fragment", reusing it if the fragment manager already holds one. Back presses and the
 * filter picker are routed through that fragment's closeSettingFragment, and login errors are
 * shown as an alert on the UI thread.
 */
package com.tordefen.mobile.missionsmodule;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MenuItem;

import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_missions_modes)
@OptionsMenu(R.menu.menu_missions_modes)
public class MissionsActivity extends CobraBaseActivity {
    public static final String MISSIONS_INTENT_KEY = "MISSIONS_INTENT_KEY";

    @ViewById
    public AppToolbar specialmodes_logintoolbar;

    MissionsFragment_ smFragment;

    @Override
    public void onBackPressed() {
        // While a picker tagged "filter_fragment" is present, back closes it through the missions
        // fragment instead of leaving the screen; without the missions fragment it logs an error
        // and falls back to the default back action.
        Fragment myAlertDialog = getSupportFragmentManager().findFragmentByTag("filter_fragment");

        if (myAlertDialog != null) {
            MissionsFragment_ main = (MissionsFragment_) getSupportFragmentManager().findFragmentByTag("missions_fragment");
            if (main != null) {
                main.closeSettingFragment();
                return;
            }
            Log.e("MissionsActivity", "Main fragment not present");
        }
        super.onBackPressed();
    }


	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
			// The toolbar's home button finishes the activity; any other item goes to the base
			// class.
			case android.R.id.home:
				finish();
				isHandled = true;
				break;

			default:
				isHandled = super.onOptionsItemSelected(item);
				break;

		}

		return isHandled;
	}
	
    @AfterViews
	public void initViews()
	{
		specialmodes_logintoolbar.configure(this);	
		specialmodes_logintoolbar.setTitle(getResources().getString(R.string.title_Missions));
		// getCurrentContract() and its asset must be non-null here, since the plate number is read
		// from them.
		specialmodes_logintoolbar.setPlate(getCurrentContract().asset.plateNumber);
		specialmodes_logintoolbar.setModuleIcon("M");
		
		MissionsFragment_ restored = (MissionsFragment_) getSupportFragmentManager().findFragmentByTag("missions_fragment");
		// After recreation the fragment manager already holds the missions fragment; reusing it
		// avoids adding a second copy.
		if (restored != null) {
			smFragment = restored;
			return;
		}

		smFragment = new MissionsFragment_();
        // The intent extras are passed through unchanged as the fragment's arguments.
        smFragment.setArguments(getIntent().getExtras());
        
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, smFragment, "missions_fragment").commit();
	}
	
	@UiThread
	void showLoginError(Exception e)
	{
        // Exceptions without a message fall back to toString(), so the alert text is never null;
        // the progress dialog is dismissed after the alert is shown.
        String msg = e.getMessage();
        if(msg==null)
            msg = e.toString();
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.alert), msg, true, getString(R.string.bt_ok)).show(getSupportFragmentManager(), "info");
		dismissDefaultProgressDialog();
	}
}
