/*
 * Gives fragments of the app a shared base: helpers for orientation and device resources, the
 * current contract, font styling and dialogs. Dialogs are built through CobraDialogFragment with
 * this fragment as target, so button results come back to this fragment's onActivityResult. The
 * dismiss helpers find dialogs by tag and act only while the fragment is resumed. Most helpers
 * rely on the injected appLib, or on the CobraAppLib_ singleton for fonts. restartApp and
 * isUnderTheft tie the contract's theft flag to a full relaunch through the splash screen.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment
public abstract class CobraBaseFragment extends Fragment {
    /**
     * Injected by AndroidAnnotations into the generated subclass, so it is usable only after
     * injection; appConfig, getCurrentContract and isUnderTheft all go through it.
     */
    @Bean
    protected CobraAppLib appLib;

    public AppConfiguration appConfig() {
        return appLib.getAppConfig();
    }

    /**
     * Read from boolean resources, so the value follows whichever resource qualifiers match the
     * device and the current configuration.
     */
    public boolean allowLandscape() {
        return getResources().getBoolean(R.bool.allowLandscape);
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait, so isPortrait
     * and isLandscape always return opposite values.
     */
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns null when the server library has no user; otherwise it returns the contract at the
     * index stored in app preferences.
     */
    public Contract getCurrentContract() {
        User user = appLib.getServerLib().getUser();
        return user == null ? null : user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
    }

    /**
     * partyText becomes the only button, the positive one; no negative or neutral button and no
     * progress bar are set.
     */
    public DialogFragment buildAlertDialog(final int selfRequestCode, final String title, final String content, final String partyText, boolean cancelable) {
        return CobraDialogFragment.build(this, selfRequestCode, title, content, cancelable, false, false, 0, partyText, null, null);
    }

    public DialogFragment buildConfirmDialog(final int selfRequestCode, final String title, final String content, String positiveText, String negativeText, String neutralText, boolean cancelable) {
        return CobraDialogFragment.build(this, selfRequestCode, title, content, cancelable, false, false, 0, positiveText, negativeText, neutralText);
    }

    /**
     * Passing max 0 makes CobraDialogFragment show an indeterminate spinner; any other max gives a
     * bar, with min/max labels only when showProgressMinMax is true.
     */
    public DialogFragment buildProgressDialog(final int selfRequestCode, final String title, final String content, String negativeText, int max, boolean showProgressMinMax, boolean cancelable) {
        return CobraDialogFragment.build(this, selfRequestCode, title, content, cancelable, true, showProgressMinMax, max, null, negativeText, null);
    }

    /**
     * Shows a non-cancelable indeterminate dialog with the please_wait text under the fixed tag
     * "progress_dialog", which dismissDefaultProgressDialog later looks up; REUSE runs the body
     * directly on the UI thread and posts it otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void showProgressDialog(final int selfRequestCode, final String content) {
        DialogFragment dialogFragment = buildProgressDialog(selfRequestCode, null, getString(R.string.please_wait), null, 0, false,false);
        dialogFragment.show(getFragmentManager(), "progress_dialog");
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void dismissDefaultProgressDialog() {
        dismissDialog("progress_dialog");
    }

    /**
     * Dismisses the given instance when it is non-null, otherwise looks the dialog up by tag;
     * nothing happens unless the fragment is resumed, and a tag that matches a non-dialog fragment
     * is ignored.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void dismissDialog(DialogFragment dialogFragment, final String tag) {
        if (isResumed()) {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            } else {
                Fragment f = getFragmentManager().findFragmentByTag(tag);
                if (f != null && f instanceof DialogFragment) {
                    DialogFragment df = (DialogFragment) f;
                    df.dismiss();
                }
            }
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void dismissDialog(final String tag) {
        if (isResumed()) {
            Fragment f = getFragmentManager().findFragmentByTag(tag);
            if (f != null && f instanceof DialogFragment) {
                DialogFragment df = (DialogFragment) f;
                df.dismiss();
            }
        }
    }

    public void applyAppFontToTextView(TextView v) {
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(v);
    }

    public void applyAppFontToTextView(TextView v, int style) {
        CobraAppLib_.getInstance_(getContext()).applyAppFontToTextView(v, style);
    }

    public void applyAppFontToViewGroup(ViewGroup v) {
        CobraAppLib_.getInstance_(getContext()).applyAppFontToViewGroup(v);
    }

    public void applyAppFontToViewGroup(ViewGroup v, int style) {
        CobraAppLib_.getInstance_(getContext()).applyAppFontToViewGroup(v, style);
    }

    public void applyAppIconFontToTextView(TextView v) {
        CobraAppLib_.getInstance_(getContext()).applyAppIconFontToTextView(v);
    }

    public void applyAppFleetIconFontToTextView(TextView v) {
        CobraAppLib_.getInstance_(getContext()).applyFleetAppIconFontToTextView(v);
    }

    /**
     * Starts SplashActivity_ as the root of a new task, closes every activity of this task through
     * finishAffinity, and sets the static CobraAppLib.needToReloadTrips flag before finishing the
     * current activity.
     */
    public void restartApp(){
        Intent mStartActivity = new Intent(getActivity(), SplashActivity_.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);

        ActivityCompat.finishAffinity(getActivity());

        CobraAppLib.needToReloadTrips=true;
        getActivity().finish();
    }

    /**
     * Returns true when a current contract exists and its isUnderTheft flag is set; with
     * restartApp true the app is relaunched first. No user or no contract gives false.
     */
    public boolean isUnderTheft(boolean restartApp){
        Contract contract = getCurrentContract();
        if(contract!=null&&contract.isUnderTheft){
            if(restartApp)
                restartApp();
            return true;
        }
        return false;
    }
}
