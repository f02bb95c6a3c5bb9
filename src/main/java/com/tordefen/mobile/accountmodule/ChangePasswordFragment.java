/*
 * Lets a user change the account password through three text fields and reports the outcome. A
 * confirm click checks the trimmed input, then runs changePasswordCall on a background thread.
 * That call shows a progress dialog, calls the server and stores the new password in Prefs on
 * success. A network error ends in an alert dialog. Any other outcome is posted as a sticky
 * PasswordChangedEvent, which onEventMainThread takes while the fragment is registered between
 * onStart and onStop. It shows a toast, and on success closes the panel through AccountActivity.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(resName="change_password_fragment")
public class ChangePasswordFragment extends CobraBaseFragment {

	/**
	 * Passed to the network-error alert, where the input-check alerts pass 0.
	 */
	private static final int REQUESTCODE_CHANGEPASSWORD_ERROR = 2;

	/**
	 * The single progress dialog on screen, or null; showProgressDialog replaces it and
	 * dismissProgressDialog clears it.
	 */
	private DialogFragment progressDialog;

	@ViewById(resName="old_password")
    EditText txtOldPassword;
	
	@ViewById(resName="new_password")
    EditText txtNewPassword;

	@ViewById(resName="confirm_password")
    EditText txtConfirmPassword;

	@AfterViews
	public void prepareViews() {

        confirmButton.setTextColor(appLib.getAppConfig().getPrimaryColor());

        applyAppFontToViewGroup(mainLayout);
	}

	@Click(resName="confirm_button")
    public void confirmButtonClicked() {
		String old_pass = txtOldPassword.getText().toString().trim();
		String new_pass = txtNewPassword.getText().toString().trim();
		String new_pass_confirm = txtConfirmPassword.getText().toString().trim();


        // Length is counted after trimming: "  abcd " becomes "abcd", 4 characters, and is
        // rejected, while "abcde" passes.
        if ( new_pass.length() < 5 ) {
            DialogFragment dialogFragment
                    = buildAlertDialog(0,
                                       getString(R.string.info),
                                       getString(R.string.please_provide_a_password_of_at_least_5_digits),
                                       Utils.getString(getActivity(), "bt_ok"),
                                       false);
            dialogFragment.show(getFragmentManager(), "dialog");
            return;
        }

		// The confirmation is trimmed as well, so "abcde" and "abcde " count as equal.
		if ( new_pass.equals(new_pass_confirm)) {
			// An empty old password goes to the else branch and shows the empty-password dialog
			// without calling the server.
			if ( new_pass.trim().length() > 0 && old_pass.trim().length() > 0)
                changePasswordCall(old_pass, new_pass, new_pass);
			else {
                DialogFragment dialogFragment
                        = buildAlertDialog(0,
                                           getString(R.string.info),
                                           getString(R.string.toast_password_empty),
                                           Utils.getString(getActivity(), "bt_ok"),
                                           false);
                dialogFragment.show(getFragmentManager(), "dialog");
            }


		}
		else {
            DialogFragment dialogFragment
                    = buildAlertDialog(0,
                               getString(R.string.info),
                               getString(R.string.toast_password_mismatch),
                               Utils.getString(getActivity(), "bt_ok"),
                               false);
            dialogFragment.show(getFragmentManager(), "dialog");
		}
	}
	
	/**
	 * Casts the host activity, so this fragment must sit in an AccountActivity or the click throws
	 * ClassCastException.
	 */
	@Click(resName="cancel_button")
    public void cancelButtonClicked() {
		((AccountActivity) getActivity()).close_password_fragment();
	}
	
	@ViewById(resName="main_layout")
    FrameLayout mainLayout;
	@ViewById(resName="confirm_button")
    Button confirmButton;
	@ViewById(resName="cancel_button")
    Button cancelButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View v = inflater.inflate(R.layout.change_password_fragment, container, false);
		
		return v;
		 
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Keeps the instance across rotation, so the background call still reports to the same
	    // fragment object.
	    setRetainInstance(true);
	    // A result that an earlier panel left is not this panel's.
	    EventBus.getDefault().removeStickyEvent(PasswordChangedEvent.class);
	}

    @Override
    public void onStart() {
        super.onStart();
        // Sticky, so a result that came while the fragment was stopped is delivered now.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }	
	
	/**
	 * REUSE runs the body at once when already on the UI thread and posts it otherwise, as happens
	 * when changePasswordCall calls it.
	 */
	@UiThread(propagation = UiThread.Propagation.REUSE)
	void showProgressDialog(String msg) {
		// Showing a DialogFragment after the state is saved throws IllegalStateException, so
		// nothing is shown unless the fragment is resumed.
		if (isResumed()) {
            if ( progressDialog != null )
                dismissProgressDialog();
            progressDialog = buildProgressDialog(0, null, msg, null, 0, false, false);
			progressDialog.show(getFragmentManager(), "progressDialog");
		}
	}


	@UiThread(propagation = UiThread.Propagation.REUSE)
	void dismissProgressDialog() {
        if (progressDialog != null) {
            // Allows state loss because the server call can finish after onSaveInstanceState, when
            // a plain dismiss would throw.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
	}

	@UiThread
    void showAlertError(Exception x) {
		// When not resumed, the error is dropped and no dialog appears.
		if (!isResumed())
			return;
		String msg = x.getMessage();
		// Falls back to toString, which gives at least the exception's class name when there is no
		// message.
		if ( msg == null )
			msg = x.toString();

        DialogFragment msgFragment
                = buildAlertDialog(REQUESTCODE_CHANGEPASSWORD_ERROR,
                                   getString(R.string.alert),
                                   msg,
                                   getString(android.R.string.ok),
                                   true);
		msgFragment.show(getFragmentManager(), "login_failed_dialog");
	}
	
    @Background(id = "changePasswordThread")
    void changePasswordCall(String old_pass, String new_pass, String new_pass_confirm) {
        showProgressDialog(getString(R.string.progress_change_password));

		// Stays false when the server reports failure, which leads to the failure toast.
		Boolean result = false;
		try {
			result = appLib.getServerLib().changePwd(old_pass, new_pass);

            // store the new password if the request was ok
            if (result) {
                Prefs.getAppPrefs().setPassword(new_pass);
            }
		} catch (CobraNetworkException ex) {
            // This path returns early, so no PasswordChangedEvent is posted and the three fields
            // keep their input.
            dismissProgressDialog();
            showAlertError(ex);
            return;
		}

        dismissProgressDialog();
        // Sticky, so the result outlives the fragment's stopped time; onCreate drops any that is
        // left from an earlier panel.
        EventBus.getDefault().postSticky(new PasswordChangedEvent(this, result));
	}

	public void onEventMainThread(PasswordChangedEvent event) {
		// Removing it first keeps the next onStart from delivering the same result again.
		EventBus.getDefault().removeStickyEvent(event);
		if (event.isPasswordChanged() ) {
			Toast toast = Toast.makeText(getActivity(), getString(R.string.toast_password_changed_ok), Toast.LENGTH_SHORT);
			toast.show();

            ((AccountActivity) getActivity()).close_password_fragment();
		} else {
			// Couldn't change the password
			Toast toast = Toast.makeText(getActivity(), getString(R.string.toast_password_changed_fail), Toast.LENGTH_SHORT);
			toast.show();	
		}
	}	
	
	/**
	 * Carries the posting fragment as source and whether the server accepted the change.
	 */
	public static class PasswordChangedEvent extends AppEvent {
		private boolean passwordChanged;

		public PasswordChangedEvent(Object source, boolean passwordChanged) {
			super(source);
			this.passwordChanged = passwordChanged;
		}

		public boolean isPasswordChanged() {
			return passwordChanged;
		}
	}

}
