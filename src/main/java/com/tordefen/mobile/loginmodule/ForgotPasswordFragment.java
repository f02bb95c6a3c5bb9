/*
 * Asks the two security questions passed in the arguments and sends the answers to request a new
 * password. A click checks that both answers are non-blank, shows the progress dialog, then starts
 * requestNewPassword off the main thread. The result or network error comes back on the UI thread,
 * which dismisses the dialog and shows an alert. The success alert uses request code 500, and
 * onActivityResult pops this fragment when that code returns RESULT_OK.
 */
package com.tordefen.mobile.loginmodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment( resName = "fragment_forgot_password")
public class ForgotPasswordFragment extends CobraBaseFragment {
    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    @ViewById(resName = "forgotpassword_view_root")
    RelativeLayout rootView;

    @ViewById
    ImageView bgImageView;
    @ViewById
    Button btRequestPassword;
    @ViewById
    TextView lbQuestion1;
    @ViewById
    TextView lbQuestion2;
    @ViewById
    EditText txtAnswer1;
    @ViewById
    EditText txtAnswer2;
    @ViewById
    ImageView ivLogoLogin;

    @ViewById
    ImageView ivLogoLoginTablet;
    /**
     * Shared by the show and dismiss steps; it is null until a dialog is built and again after
     * dismissal.
     */
    private DialogFragment progressDialog;


    public ForgotPasswordFragment() {
        // Required empty public constructor
        setRetainInstance(true);
    }

    @AfterViews
    void initViews(){
        // Either logo view may be absent from the inflated layout, so each is set only when found.
        if (ivLogoLogin!=null) ivLogoLogin.setImageBitmap(appConfig().getAppLogoIcon());
        if (ivLogoLoginTablet!=null) ivLogoLoginTablet.setImageBitmap(appConfig().getAppLogoIconAccent());

        Utils.tintButton(btRequestPassword, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        // Arguments must be set; q1 and q2 fill the question labels.
        final Bundle args = getArguments();
        lbQuestion1.setText(args.getString("q1"));
        lbQuestion2.setText(args.getString("q2"));
        applyAppFontToViewGroup(rootView);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        // Skipped when the fragment is not resumed, so no dialog appears on a paused fragment. A
        // null msg falls back to please_wait.
        if (isResumed()) {
            // Any earlier dialog is dismissed first so it is not left on screen with its reference
            // lost.
            if (progressDialog != null)
                dismissProgressDialog();

            progressDialog = buildProgressDialog(0, null, msg==null ? getString(R.string.please_wait) : msg,
                    null, 0, false, false);
            progressDialog.show(getFragmentManager(), "progressDialog");
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dismissProgressDialog() {
        if (progressDialog != null) {
            // dismissAllowingStateLoss works even after the state has been saved, where a plain
            // dismiss would throw.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }


    @Click(resName = "btRequestPassword")
    public void requestPasswordClicked() {
        // Trimming makes whitespace-only answers count as blank: an answer of three spaces has
        // length 0 and gets the alert instead of a request.
        if (txtAnswer1.getText().toString().trim().length()==0 || txtAnswer2.getText().toString().trim().length()==0) {
            final DialogFragment f = CobraDialogFragment.buildAlertDialog(this, 0, getString(R.string.info), getString(R.string.provide_both_answers_msg), true, getString(R.string.bt_ok));
            f.show(getFragmentManager(), "alert");
        } else {
            // The dialog is shown before the background call starts, so the later dismiss finds
            // it.
            showProgressDialog(getString(R.string.requesting_password));
            requestNewPassword();
        }
    }

    @Background
    public void requestNewPassword() {
        try {
            final String userid = getArguments().getString("userid");
            // Runs off the main thread. Both answers are trimmed, as the check before the request
            // does. Needs a "userid" argument.
            final JSONObject res = CobraServerLibrary.getInstance().forgotPassword(userid, txtAnswer1.getText().toString().trim(), txtAnswer2.getText().toString().trim());
            showForgotPasswordResult(res);
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            showForgotPasswordError(e);
        }
    }

    @UiThread
    public void showForgotPasswordResult(JSONObject res) {
        // The dialog is dismissed before the resumed check, so it goes away even when no alert is
        // shown.
        dismissProgressDialog();
        // As in showProgressDialog, no dialog is shown once the fragment is paused or removed.
        if (!isResumed())
            return;
        final String msg = getString(R.string.password_sent);
        if (res!=null) {
            res.optString("message");
        }
        // Request code 500 links this alert to onActivityResult, which leaves the screen on
        // RESULT_OK.
        buildAlertDialog(500, getString(R.string.info), msg, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
    }

    @UiThread
    public void showForgotPasswordError(CobraNetworkException e) {
        dismissProgressDialog();
        if (!isResumed())
            return;
        // Error code 401 shows the wrong_answers text; any other code shows the exception's own
        // message.
        if (e.getErrorCode()==401) {
            buildAlertDialog(0, getString(R.string.alert), getString(R.string.wrong_answers), getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
        } else {
            final String msg = e.getMessage();
            buildAlertDialog(0, getString(R.string.alert), msg, getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 500 with RESULT_OK pops the back stack; all other results go to the base
        // class.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            getFragmentManager().popBackStack();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
