/*
 * Runs the app's login screen. It decides whether to log in straight away from stored credentials
 * or demo mode, or to show the login form, and it also hosts the terms-of-use, passcode and
 * forgot-user/forgot-password panels. A login runs on a background thread through the server
 * library. Success leads to resumeProcess, which opens the navigation module. A failure branches
 * into the terms panel, a retry/offline dialog or an error alert. Stored credentials, the
 * temporary terms token and the current contract index live in Prefs, and the boolean fields carry
 * state between lifecycle calls. Results from dialogs and child activities come back through
 * onActivityResult, keyed by the REQUESTCODE constants.
 */
package com.tordefen.mobile.loginmodule;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.NewTermsOfUseAvailable;
import com.tordefen.mobile.cobraserverlibrary.models.CarAsset;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.ContractFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(R.layout.fragment_login)
public class LoginFragment extends CobraBaseFragment implements CobraBaseActivity.BackButtonHandler {

    private static final String TAG = LoginFragment.class.getSimpleName();

    @ViewById
    MaterialEditText txtUsername;
    @ViewById
    MaterialEditText txtPassword;
    @ViewById
    MaterialEditText txtUsernameForgotPassword;
    @ViewById
    ViewGroup askEmailForgotPassword;
    @ViewById
    TextView lblLoginTitle;
    @ViewById
    TextView lblForgotPasswordTitle;
    @ViewById
    TextView txtVersion;
    @ViewById
    ImageView bgImageView;
    @ViewById
    Button btAcceptTerms;
    @ViewById(R.id.login_view_root)
    RelativeLayout rootView;
    @ViewById
    Button btRefuseTerms;
    @ViewById
    Button btForgotUser;
    @ViewById
    Button btForgotPassword;
    @ViewById
    Button btAskEmailForgotPassword;
    @ViewById
    Button btCancelForgotPassword;
    @ViewById
    Button btLogin;
    @ViewById
    Button btDemo;
    @ViewById
    ImageView ivLogoLogin;
    @ViewById
    ImageView ivLogoTerms;
    @ViewById
    ImageView ivLogoLoginTablet;
    @ViewById
    ImageView ivLogoTermsTablet;
    @ViewById
    CheckBox chkShowPwd;
    @ViewById
    View login_termsLayout;
    @ViewById
    WebView webTerms;
    @ViewById
    TextView twTermsTitle;
    @ViewById
    Button btSetPasscode;
    @ViewById
    Button btIgnorePasscode;
    @ViewById
    ViewGroup askPasscodePanel;
    @ViewById
    ViewGroup loginPanel;


    /**
     * The single progress dialog currently shown, or null when none is. showProgressDialog
     * dismisses any previous one first, so at most one is held at a time.
     */
    private DialogFragment progressDialog;

    /**
     * Set by demoClicked and cleared by termsRefused. While true, checkUserStatus attempts a login
     * even when no username or password is stored.
     */
    private boolean demoMode = false;
    /**
     * Selects which flow the shared askEmailForgotPassword panel serves: true for forgot-user,
     * which expects an email address, and false for forgot-password, which expects a client
     * number.
     */
    private boolean forgotUserPanel = false;
    /**
     * Becomes true after a successful performLogin, so later checkUserStatus calls go straight to
     * resumeProcess instead of logging in again.
     */
    private boolean userLoggedIn = false;
    /**
     * Set just before the passcode activity is launched, so the onStart that follows its return
     * skips the status check once and then clears the flag.
     */
    private boolean returnedFromPasscode = false;
    /**
     * Once setPasscodeClicked sets this flag, a REQUESTCODE_PASSCODE_RESULT of any result code
     * continues to navigation instead of returning to the login panel.
     */
    private boolean acceptInvalidPasscode = false;


    /**
     * Request codes that onActivityResult uses to tell which dialog or child activity delivered a
     * result; each code must stay distinct.
     */
    private static final int REQUESTCODE_LOGIN_ERROR = 1;


    /**
     * Used for the three-button dialog offering try again, abort or continue offline;
     * onActivityResult treats RESULT_OK as try again and any other result as a return to the login
     * panel.
     */
    private static final int REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE = 888;
    private static final int REQUESTCODE_PASSCODE_RESULT = 3;
    private static final int REQUESTCODE_ASK_INSTALL_OBD = 500;
    private static final int REQUESTCODE_FORGOT_PASSWORD_SMI = 400;


    /**
     * Retaining the instance keeps the flags and the progressDialog reference across configuration
     * changes, so a background login still in progress reports back to the same object.
     */
    public LoginFragment() {
        setRetainInstance(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items added earlier, so the screen shows only the menu_splash
        // entries.
        menu.clear();
        inflater.inflate(R.menu.menu_splash, menu);
    }

    @AfterViews
    void initViews() {
        setHasOptionsMenu(true);
        // The terms layout stays hidden until showTerms makes it visible; it stays in the layout
        // (INVISIBLE, not GONE).
        login_termsLayout.setVisibility(View.INVISIBLE);
        bgImageView.setBackgroundColor(appConfig().getDefaultBgColor());
        txtUsername.setPrimaryColor(appConfig().getPrimaryColor());
        txtUsername.setBaseColor(Color.BLACK);
        txtUsername.setMetHintTextColor(0xFF666666);
        txtUsername.setFloatingLabelTextColor(Color.BLACK);
        txtPassword.setBaseColor(Color.BLACK);
        txtPassword.setMetHintTextColor(0xFF666666);
        txtPassword.setFloatingLabelTextColor(Color.BLACK);
        txtUsernameForgotPassword.setPrimaryColor(appConfig().getPrimaryColor());
        txtUsernameForgotPassword.setBaseColor(Color.BLACK);
        txtUsernameForgotPassword.setMetHintTextColor(0xFF666666);
        txtUsernameForgotPassword.setFloatingLabelTextColor(Color.BLACK);
        txtUsernameForgotPassword.setPrimaryColor(appConfig().getPrimaryColor());

        // Each logo view is null-checked because the inflated layout may not contain all four. The
        // plain icon goes to the first pair and the accent icon to the tablet pair.
        if (ivLogoLogin != null)
            ivLogoLogin.setImageBitmap(appConfig().getAppLogoIcon());
        if (ivLogoTerms != null)
            ivLogoTerms.setImageBitmap(appConfig().getAppLogoIcon());
        if (ivLogoLoginTablet != null)
            ivLogoLoginTablet.setImageBitmap(appConfig().getAppLogoIconAccent());
        if (ivLogoTermsTablet != null)
            ivLogoTermsTablet.setImageBitmap(appConfig().getAppLogoIconAccent());


        // Primary colours go to the confirming buttons and accent colours to the refusing or
        // alternative ones.
        Utils.tintButton(btAcceptTerms, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btRefuseTerms, appConfig().getAccentColor(), appConfig().getAccentTextColor());
        Utils.tintButton(btLogin, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btDemo, appConfig().getAccentColor(), appConfig().getAccentTextColor());
        Utils.tintButton(btSetPasscode, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btIgnorePasscode, appConfig().getAccentColor(), appConfig().getAccentTextColor());
        Utils.tintButton(btAskEmailForgotPassword, appConfig().getPrimaryColor(), appConfig().getPrimaryTextColor());
        Utils.tintButton(btCancelForgotPassword, appConfig().getAccentColor(), appConfig().getAccentTextColor());

        // Builds the label from the package's versionName and versionCode; for example,
        // versionName "1.2" and versionCode 34 give "V 1.2 B34". If the package lookup fails, the
        // error is only logged and the label keeps its layout text.
        try {
            txtVersion.setText("V " +
                    getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName
                    + " B"
                    + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode


            );
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }


        // Runs last, so every text view set up above gets the app font.
        applyAppFontToViewGroup(rootView);
    }


    @Override
    public void onResume() {
        super.onResume();
        ((CobraBaseActivity) getActivity()).setBackButtonHandler(this);
    }


    @Override
    public void onStart() {
        super.onStart();

        // A return from the passcode activity only consumes the flag. Its outcome is handled in
        // onActivityResult, so the status check must not run again here.
        if (returnedFromPasscode) {
            returnedFromPasscode = false;
        } else {
            // Every other start hides the terms and passcode panels, so that checkUserStatus alone
            // decides which panel appears next.
            login_termsLayout.setVisibility(View.INVISIBLE);
            askPasscodePanel.setVisibility(View.INVISIBLE);

            checkUserStatus();
        }

    }

    /**
     * Decision point for the screen. Demo mode, or a stored username together with a stored
     * password, leads to a login, or to resumeProcess if the user is already logged in. Anything
     * else shows the login form.
     */
    void checkUserStatus() {


        // Check if user logged in
        Prefs appPrefs = Prefs.getAppPrefs();
        if (demoMode || (appPrefs.getUsername() != null && appPrefs.getPassword() != null)) {
            if (!userLoggedIn) {

                // Configures the server library for any network mode before the stored credentials
                // are sent.
                appLib.getServerLib().configure(getActivity().getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
                performLogin(appPrefs.getUsername(), appPrefs.getPassword());
            } else {
                resumeProcess();
            }
        } else {
            showLoginPanel();
        }
    }

    /**
     * With REUSE propagation, the body runs directly when the caller is already on the UI thread
     * and is posted there otherwise. The dialog is shown only while the fragment is resumed and
     * always displays the please-wait text.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showProgressDialog(String msg) {
        if (isResumed()) {
            if (progressDialog != null) {
                dismissProgressDialog();
            }

            progressDialog = buildProgressDialog(0, null, getString(R.string.please_wait), null, 0, false, false);
            progressDialog.show(getFragmentManager(), "progressDialog");
        }
    }


    @UiThread(propagation = UiThread.Propagation.REUSE)
    void dismissProgressDialog() {
        if (progressDialog != null) {
            // dismissAllowingStateLoss avoids an exception when the dialog is dismissed after the
            // activity has saved its state, which can happen when a background result arrives
            // late.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }


    /**
     * Runs on a worker thread. A successful login syncs the stored credentials, makes sure the
     * user has at least one contract, marks the user as logged in and continues to navigation. Any
     * exception is routed by type and by whether stored credentials exist.
     */
    @Background
    void performLogin(String username, String password) {

        showProgressDialog(getString(R.string.loggin_in));

        try {

            User user = appLib.getServerLib().loginUser(username, password, true);
            // Demo logins never overwrite the stored credentials.
            if (!appLib.getServerLib().isDemoMode()) {
                Prefs appPrefs = Prefs.getAppPrefs();
                // The stored pair is rewritten only when the server's user or password differs
                // from what is stored, and the server's values win over what was typed.
                if (!user.getUser().equals(appPrefs.getUsername()) || !user.getPassword().equals(appPrefs.getPassword())) {
                    appPrefs.setUsername(user.getUser());
                    appPrefs.save();
                    appPrefs.setPassword(user.getPassword());
                    appPrefs.save();
                }
            }
            dismissProgressDialog();

            // A user with no contracts gets a single ContractFleet whose CarAsset and box fields
            // are empty strings. It is set on the server library's current user, so that user's
            // contract list is not empty after login.
            if (user.getContracts().size() == 0) {
                ArrayList<Contract> contracts = new ArrayList<>();
                ContractFleet contractfleet = new ContractFleet();

                contractfleet.asset = new CarAsset();
                contractfleet.asset.plateNumber = "";
                contractfleet.asset.model = "";
                contractfleet.asset.maker = "";
                contractfleet.boxStatus = "";
                contractfleet.boxSerial = "";
                contracts.add(contractfleet);
                appLib.getServerLib().getUser().setContracts(contracts);
            }


            // Set before resumeProcess so that any later checkUserStatus skips the network login.
            userLoggedIn = true;

            resumeProcess();
        } catch (Exception e) {
            Log.e("LoginFragment", e.getLocalizedMessage(), e);


            // Stored credentials decide the failure handling: with them, the user may retry or
            // continue offline; without them, only the terms flow or an error alert remains.
            if (Prefs.getAppPrefs().getUsername() != null &&
                    Prefs.getAppPrefs().getPassword() != null
                    ) {
                // Stored credentials available, so let user retry or continue offline

                if (e instanceof NewTermsOfUseAvailable) {
                    dismissProgressDialog();
                    final String termsOfUseVersion = ((NewTermsOfUseAvailable) e).getTermsOfUseVersion();
                    final String temporaryTokenTmp = ((NewTermsOfUseAvailable) e).getTemporaryToken();
                    final boolean alreadyAccepted = ((NewTermsOfUseAvailable) e).isAlreadyAccepted();
                    Prefs.getAppPrefs().setTemporaryToken(temporaryTokenTmp);
                    Prefs.getAppPrefs().setLastTermOfUseAvailable(termsOfUseVersion);
                    Prefs.getAppPrefs().setTempUsername(username);
                    Prefs.getAppPrefs().setTempPassword(password);
                    Prefs.getAppPrefs().save();
                    showTerms(termsOfUseVersion, alreadyAccepted);
                } else if (e instanceof CobraNetworkException) {
                    dismissProgressDialog();
                    CobraNetworkException ex = (CobraNetworkException) e;
                    CobraDialogFragment df = CobraDialogFragment.build(this, REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE, getString(R.string.info), ex.getMessage(), false, false, false, 0, getString(R.string.bt_try_again), getString(R.string.login_bt_abort), getString(R.string.login_bt_continue_offline));
                    showDialog(df, "ask_login_error_continue");
                } else {
                    dismissProgressDialog();
                    CobraDialogFragment df = CobraDialogFragment.build(this, REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE, getString(R.string.info), getString(R.string.server_connection_error), false, false, false, 0, getString(R.string.bt_try_again), getString(R.string.login_bt_abort), getString(R.string.login_bt_continue_offline));
                    showDialog(df, "ask_login_error_continue");

                }
            } else {

                if (e instanceof NewTermsOfUseAvailable) {
                    dismissProgressDialog();
                    final String termsOfUseVersion = ((NewTermsOfUseAvailable) e).getTermsOfUseVersion();
                    final String temporaryTokenTmp = ((NewTermsOfUseAvailable) e).getTemporaryToken();
                    final boolean alreadyAccepted = ((NewTermsOfUseAvailable) e).isAlreadyAccepted();
                    Prefs.getAppPrefs().setTemporaryToken(temporaryTokenTmp);
                    Prefs.getAppPrefs().setLastTermOfUseAvailable(termsOfUseVersion);
                    Prefs.getAppPrefs().setTempUsername(username);
                    Prefs.getAppPrefs().setTempPassword(password);
                    Prefs.getAppPrefs().save();
                    showTerms(termsOfUseVersion, alreadyAccepted);

                } else {
                    dismissProgressDialog();
                    // With no stored credentials, any failure other than new terms ends in a plain
                    // error alert, and the login panel returns once that alert is closed.
                    showLoginError(e);
                }
            }
        }

    }

    /**
     * Turns an exception into user-facing text. A null message falls back to toString(), and any
     * text containing "java" or "xception" becomes server_connection_error; for example,
     * "java.net.SocketTimeoutException" is shown as the generic connection error. The alert uses
     * REQUESTCODE_LOGIN_ERROR, so onActivityResult shows the login panel after it.
     */
    @UiThread
    void showLoginError(Exception x) {
        if (isResumed()) {
            String msg = x.getMessage();
            if (msg == null)
                msg = x.toString();

            if (msg.contains("java") || msg.contains("xception"))
                msg = getString(R.string.server_connection_error);


            DialogFragment msgFragment = buildAlertDialog(REQUESTCODE_LOGIN_ERROR, getString(R.string.alert),
                    getString(R.string.login_error_message, msg),
                    getString(android.R.string.ok), true);
            msgFragment.show(getFragmentManager(), "login_failed_dialog");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the OBD question: RESULT_OK opens the wizard, and RESULT_FIRST_USER records
        // askedConfigureOBD before going to navigation, as every other result does.
        if (requestCode == REQUESTCODE_ASK_INSTALL_OBD) {
            if (resultCode == Activity.RESULT_OK) {
                launchOBDWizard();
            } else {
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    Prefs.getAppPrefs().setBoolean("askedConfigureOBD", true).save();
                }
                launchNavigationModule();
            }
        } else if (requestCode == REQUESTCODE_FORGOT_PASSWORD_SMI) {
            // Only a confirmed dialog starts the password recovery; the progress dialog is shown
            // before the background request starts.
            if (resultCode == Activity.RESULT_OK) {
                showProgressDialog(null);
                doForgotPasswordSMI();
            }
        } else if (requestCode == REQUESTCODE_LOGIN_ERROR) {
            showLoginPanel();
        } else if (requestCode == REQUESTCODE_PASSCODE_RESULT) {
            // A cancelled or failed passcode setup clears the password field and returns to the
            // login form, unless acceptInvalidPasscode was set by setPasscodeClicked.
            if (resultCode == Activity.RESULT_OK || acceptInvalidPasscode) {
                resumeProcess();
            } else {
                // Don't continue
                txtPassword.setText("");
                showLoginPanel();
            }
        }
        else if (requestCode == REQUESTCODE_LOGIN_FAILED_ASK_TO_CONTINUE) {
            // A retry reuses the credentials stored in Prefs, not the text in the form fields.
            if (resultCode == Activity.RESULT_OK) {
                // Try again
                performLogin(Prefs.getAppPrefs().getUsername(), Prefs.getAppPrefs().getPassword());
            } else {
                showLoginPanel();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Looks up the module named in the app config, starts its activity with a fade and finishes
     * the host activity, so back does not return to the login screen. It does nothing unless the
     * fragment is resumed and not being removed. An exception from the lookup or the launch is
     * caught, and the screen stays as it is.
     */
    @UiThread
    void launchNavigationModule() {
        if (isResumed() && !isRemoving()) {
            String navigationModuleName = appConfig().getNavigationModuleName();

            try {
                CobraUIModule navigationModule = appLib.getModuleWithName(navigationModuleName);
                Intent i = new Intent(getActivity(), navigationModule.getActivityClass());
                startActivity(i);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                getActivity().finish();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Worker-thread request that sends the email from the forgot panel to forgotUser. On success
     * only the progress dialog is dismissed; on failure the exception's toString() is shown in an
     * alert.
     */
    @Background
    public void doForgotUser() {
        try {
            String email = txtUsernameForgotPassword.getText().toString();
            CobraServerLibrary.getInstance().forgotUser(email);
            dismissProgressDialog();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            dismissProgressDialog();
            showDialog(buildAlertDialog(0, getString(R.string.alert), e.toString(),
                    getString(android.R.string.ok), false), "msg");
        }


    }

    /**
     * Worker-thread request for the SMI password recovery. It passes either the JSON response or
     * the caught exception to completeForgotPasswordSMI, which tells them apart with instanceof.
     */
    @Background
    public void doForgotPasswordSMI() {
        try {
            String userid = txtUsernameForgotPassword.getText().toString();
            JSONObject res = CobraServerLibrary.getInstance().forgotPasswordSMI(userid);
            completeForgotPasswordSMI(res);

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            completeForgotPasswordSMI(e);
        }
    }


    @UiThread
    public void completeForgotPasswordSMI(Object res) {
        // The progress dialog is dismissed before the isResumed check, so it is closed even when
        // no result dialog can be shown.
        dismissProgressDialog();
        if (isResumed()) {
            if (res instanceof Exception) {
                Exception err = (Exception) res;
                String msg = getString(R.string.server_connection_error);
                // Only a CobraNetworkException with a message replaces the generic text. A "{0}"
                // placeholder is filled from the login username field, but only when it comes
                // after the first character; for example, "User {0} not found" with "ab12" becomes
                // "User ab12 not found".
                if (err.getMessage() != null && err instanceof CobraNetworkException) {
                    msg = err.getMessage();
                    if (msg != null && msg.indexOf("{0}") > 0)
                        msg = msg.replace("{0}", txtUsername.getText().toString());
                }
                buildAlertDialog(0, getString(R.string.alert),
                        msg,
                        getString(android.R.string.ok), false)
                        .show(getFragmentManager(), "msg");
            } else {
                JSONObject resp = (JSONObject) res;
                // A "customer" object means success and its message is shown as info; optString
                // yields an empty string rather than null when "message" is missing.
                if (resp.has("customer")) {
                    String message = resp.optJSONObject("customer").optString("message");
                    if (message != null && message.indexOf("{0}") > 0)
                        message = message.replace("{0}", txtUsername.getText().toString());
                    buildAlertDialog(0, getString(R.string.info),
                            message,
                            getString(android.R.string.ok), false)
                            .show(getFragmentManager(), "msg");
                } else {
                    // The error can arrive under errorList.error as either an array, whose first
                    // object is used, or a single object. If neither is present, a fixed
                    // invalid-server-response alert is shown.
                    JSONObject errList = resp.optJSONObject("errorList");
                    Object errArr = errList != null ? errList.opt("error") : null;
                    JSONObject errObj = null;
                    if (errArr instanceof JSONArray) {
                        errObj = ((JSONArray) errArr).optJSONObject(0);
                    } else if (errArr instanceof JSONObject) {
                        errObj = (JSONObject) errArr;
                    }
                    if (errObj != null) {
                        String msg = errObj.optString("message");
                        if (msg != null && msg.indexOf("{0}") > 0)
                            msg = msg.replace("{0}", txtUsername.getText().toString());
                        buildAlertDialog(0, getString(R.string.alert),
                                msg,
                                getString(android.R.string.ok), false)
                                .show(getFragmentManager(), "msg");
                    } else {
                        buildAlertDialog(0, getString(R.string.alert),
                                getString(R.string.unable_to_recover_password_invalid_server_response),
                                getString(android.R.string.ok), false).show(getFragmentManager(), "msg");
                    }

                }
            }

        }
    }

    /**
     * Before the wizard starts, the index of the first contract with a non-empty pinCode is saved
     * as the current contract. If no contract has one, the stored index is left unchanged. The
     * wizard is told it runs in wizard mode and was opened from login.
     */
    @UiThread
    void launchOBDWizard() {
        // Get first contract, if any, with OBD Pincode
        ArrayList<Contract> contracts = appLib.getServerLib().getUser().getContracts();
        if (contracts != null) {
            for (int i = 0; i < contracts.size(); i++) {
                Contract contract = contracts.get(i);
                if (contract.pinCode != null && contract.pinCode.length() > 0) {
                    Prefs.getAppPrefs().setCurrrentContractIndex(i).save();
                    break;
                }
            }
        }


        if (isResumed() && !isRemoving()) {
            String obdWizardModuleName = "OBDWizardModule";
            try {
                CobraUIModule obdWizardModule = appLib.getModuleWithName(obdWizardModuleName);
                Intent i = new Intent(getActivity(), obdWizardModule.getActivityClass());
                i.putExtra("mode_wizard", true);
                i.putExtra("from_login", true);
                startActivity(i);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                getActivity().finish();
            } catch (Exception e) {
            }


        }
    }


    /**
     * Runs on the UI thread after a 500 ms delay and only while resumed and not being removed. An
     * empty username field is filled with the stored username. The fade-in starts only when the
     * panel is not yet visible, so repeated calls do not restart the animation.
     */
    @UiThread(delay = 500)
    void showLoginPanel() {
        if (isResumed() && !isRemoving()) {
            if (txtUsername.getText().toString().length() == 0) {
                Prefs appPrefs = Prefs.getAppPrefs();
                if (appPrefs.getUsername() != null && appPrefs.getUsername().length() > 0) {
                    txtUsername.setText(appPrefs.getUsername());
                }
            }
            if (loginPanel.getVisibility() != View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                loginPanel.setVisibility(View.VISIBLE);
                loginPanel.startAnimation(animation);
            }
        }
    }

    @UiThread
    void hideLoginPanel() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        // The panel is made invisible only when the animation ends, so it stays on screen while
        // the animation plays.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginPanel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        loginPanel.startAnimation(animation);
    }


    /**
     * Reuses the recovery panel for forgot-user, with an email hint; the flag set first tells
     * askEmailForgotPasswordClicked which request to send.
     */
    @Click(R.id.btForgotUser)
    void forgotUserClicked() {

        forgotUserPanel = true;

        loginPanel.setVisibility(View.INVISIBLE);
        askEmailForgotPassword.setVisibility(View.VISIBLE);
        lblForgotPasswordTitle.setText(getString(R.string.forgot_user));
        txtUsernameForgotPassword.setHint(getString(R.string.client_number_hint_email));
        txtUsernameForgotPassword.setFloatingLabelText(getString(R.string.client_number_hint_email));
    }


    /**
     * Forgot-password needs a username already typed in the login form. It is copied into the
     * recovery panel's field, which is the field the later requests read.
     */
    @Click(R.id.btForgotPassword)
    void forgotPasswordClicked() {

        forgotUserPanel = false;

        // Check if username provided
        String username = txtUsername.getText().toString();

        if (username.length() == 0) {
            buildAlertDialog(0, getString(R.string.alert), getString(R.string.provide_user),
                    getString(android.R.string.ok), true).show(getFragmentManager(), "msg");
        } else {
            loginPanel.setVisibility(View.INVISIBLE);
            askEmailForgotPassword.setVisibility(View.VISIBLE);

            lblForgotPasswordTitle.setText(getString(R.string.forgot_password));
            txtUsernameForgotPassword.setHint(getString(R.string.client_number_hint));
            txtUsernameForgotPassword.setFloatingLabelText(getString(R.string.client_number_hint));
            txtUsernameForgotPassword.setText(username);
        }

    }


    /**
     * Forgot-user requires a non-empty value that contains "@". Forgot-password rejects values
     * shorter than 4 characters (for example "abc") and requests security questions only for
     * values without "@"; a value of four or more characters that contains "@" starts no request.
     */
    @Click(R.id.btAskEmailForgotPassword)
    void askEmailForgotPasswordClicked() {

        if (forgotUserPanel) {

            String email = txtUsernameForgotPassword.getText().toString();
            if (email.length() > 0 && email.contains("@")) {
                showProgressDialog(null);
                doForgotUser();

            } else {
                buildAlertDialog(0, getString(R.string.alert), getString(R.string.provide_email),
                        getString(android.R.string.ok), true).show(getFragmentManager(), "msg");
            }


        } else {

            String username = txtUsernameForgotPassword.getText().toString();

            if (username.length() < 4) {
                buildAlertDialog(0, getString(R.string.alert), getString(R.string.provide_user),
                        getString(android.R.string.ok), true).show(getFragmentManager(), "msg");

            } else if (!username.contains("@")) {
                showProgressDialog(null);
                retrieveSecurityQuestions();
            }


        }

    }

    /**
     * Delegates to backButtonPressed, which hides the visible panel and re-runs checkUserStatus.
     */
    @Click(R.id.btCancelForgotPassword)
    void cancelForgotPasswordClicked() {
        backButtonPressed();
    }

    /**
     * Worker-thread call to forgotPassword with no answers, to fetch the user's security
     * questions. A non-empty response opens ForgotPasswordFragment with question1 and question2; a
     * null or empty one shows the connection error. Only CobraNetworkException is caught here.
     */
    @Background
    public void retrieveSecurityQuestions() {
        JSONObject res = null;
        try {
            String userid = txtUsernameForgotPassword.getText().toString();
            res = CobraServerLibrary.getInstance().forgotPassword(userid, null, null);
            if (res != null && res.length() != 0) {
                showForgotPasswordFragment(res.optString("question1"), res.optString("question2"));
            } else {
                dismissProgressDialog();
                CobraDialogFragment f = CobraDialogFragment.buildAlertDialog(this, 0, getString(R.string.info),
                        getString(R.string.server_connection_error),
                        true, getString(R.string.bt_ok));
                showDialog(f, "info");
            }
        } catch (CobraNetworkException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            showForgotPasswordError(e);
        }
    }

    /**
     * Shows the fixed pwd_not_updated alert. The exception's message is used only as the dialog's
     * fragment tag.
     */
    public void showForgotPasswordError(CobraNetworkException e) {
        dismissProgressDialog();
        String msg = e.getMessage();
        showDialog(buildAlertDialog(0, getString(R.string.alert), getString(R.string.pwd_not_updated),
                getString(android.R.string.ok), false), msg);
    }

    /**
     * Shows a dialog built on a background thread, on the UI thread and only while resumed, as
     * showLoginError does.
     */
    @UiThread
    void showDialog(DialogFragment dialog, String tag) {
        if (isResumed()) {
            dialog.show(getFragmentManager(), tag);
        }
    }

    @UiThread
    public void showForgotPasswordFragment(String q1, String q2) {

        // Dismisses the progress dialog shown by askEmailForgotPasswordClicked before this
        // fragment is replaced.
        dismissProgressDialog();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace is same as a remove and add.
        ForgotPasswordFragment_ forgotPasswordFragment_ = new ForgotPasswordFragment_();
        //pass on username, q1 and q2
        Bundle args = new Bundle();
        // Passes the user id and both questions as arguments under the keys "userid", "q1" and
        // "q2".
        args.putString("userid", txtUsernameForgotPassword.getText().toString());
        args.putString("q1", q1);
        args.putString("q2", q2);
        forgotPasswordFragment_.setArguments(args);
        fragmentTransaction.replace(R.id.login_container, forgotPasswordFragment_, "forgot_password");
        // add to back-stack so when user presses back, will return to the current fragment.
        fragmentTransaction.addToBackStack("forgot_password");
        fragmentTransaction.commit();
    }


    /**
     * Requires both fields to be non-empty. It leaves demo mode in the app config and configures
     * the server library for a normal login before sending the typed credentials.
     */
    @Click(R.id.btLogin)
    void loginClicked() {

        String username = txtUsername.getText().toString();
        String password = txtPassword.getText().toString();

        if (username.length() == 0 || password.length() == 0) {
            buildAlertDialog(0, getString(R.string.alert), getString(R.string.provide_user_pwd),
                    getString(android.R.string.ok), true).show(getFragmentManager(), "msg");
        } else {
            appConfig().setDemoMode(false);
            appLib.getServerLib().configure(getActivity().getApplicationContext(), false, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
            performLogin(username, password);
        }

    }

    /**
     * Enters demo mode in the app config and in the server library, then logs in with fixed "demo"
     * credentials. demoMode stays set, so later starts log in again without stored credentials,
     * and performLogin does not store the demo pair.
     */
    @Click(R.id.btDemo)
    void demoClicked() {
        demoMode = true;
        appConfig().setDemoMode(true);
        appLib.getServerLib().configure(getActivity().getApplicationContext(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);


        performLogin("demo", "demo");

    }

    /**
     * Swaps the login form for the passcode prompt.
     */
    @UiThread
    public void showAskPasscode() {
        loginPanel.setVisibility(View.INVISIBLE);
        askPasscodePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the passcode module in mode 1. Both flags are set before startActivityForResult so the
     * returning onStart skips the status check and onActivityResult proceeds whatever the result.
     * The prompt is hidden only after the launch call succeeds; if it throws, the error is logged
     * and the prompt stays visible.
     */
    @Click(R.id.btSetPasscode)
    void setPasscodeClicked() {
        try {
            CobraUIModule passcodeModule = appLib.getModuleWithName("PasscodeModule");
            returnedFromPasscode = true;
            acceptInvalidPasscode = true;

            Intent intent = new Intent(getActivity(), passcodeModule.getActivityClass());
            intent.putExtra("mode", 1);
            startActivityForResult(intent, REQUESTCODE_PASSCODE_RESULT);

            askPasscodePanel.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }


    }

    @Click(R.id.btIgnorePasscode)
    void ignorePasscodeClicked() {
        askPasscodePanel.setVisibility(View.INVISIBLE);
        // Skipping the passcode stores an empty security code before the user continues.
        Prefs.getAppPrefs().setSecurityCode("").save();
        resumeProcess();
    }


    /**
     * Single continuation after login, after terms acceptance or after the passcode step; it goes
     * to the navigation module.
     */
    private void resumeProcess() {
        launchNavigationModule();
    }

    /**
     * Fills the server's terms template: "[[version]]" gets the version from the exception and
     * "[[language]]" gets the app's language code in lower case, or the device locale's language
     * when the app has none. For example, version "3" with code "PT" gives "3" and "pt". The page
     * loads only when the terms layout is not already visible.
     */
    @UiThread
    public void showTerms(String version, boolean alreadyAccepted) {
        if (isResumed() && !isRemoving()) {
            if (login_termsLayout.getVisibility() != View.VISIBLE) {

                String url = appLib.getServerLib().getFLEET_TERMS();

                // get the application language
                String language = (getContext()).getResources().getConfiguration().locale.getLanguage();

                if (appLib != null && !TextUtils.isEmpty(appLib.getCurrentLanguageCode())) {
                    language = appLib.getCurrentLanguageCode().toLowerCase(); //get the ISO-639-1 language code (i.e. pt, en, es)
                }

                url = url.replace("[[version]]", version).replace("[[language]]", language);

                Log.d("LOGIN TOU", "URL: " + url);


                Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);

                loginPanel.setVisibility(View.INVISIBLE);
                login_termsLayout.setVisibility(View.VISIBLE);
                login_termsLayout.startAnimation(animation);
                // The title view is shown only when the server reports the terms as already
                // accepted.
                if (alreadyAccepted) {
                    twTermsTitle.setVisibility(View.VISIBLE);
                } else {
                    twTermsTitle.setVisibility(View.GONE);
                }
                webTerms.getSettings().setJavaScriptEnabled(true);
                // A load error replaces the page with the error description as plain text. An SSL
                // error shows "Security Error" instead, without calling proceed on the handler.
                webTerms.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        webTerms.loadData(description, "text/plain", "utf-8");
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        webTerms.loadData("Security Error", "text/plain", "utf-8");
                    }
                });
                webTerms.loadUrl(url);
            }

        }
    }

    /**
     * Leaves demo mode, hides the terms and clears the stored password before re-running
     * checkUserStatus, which logs in only when both a username and a password are stored or demo
     * mode is on.
     */
    @Click(R.id.btRefuseTerms)
    public void termsRefused() {

        demoMode = false;
        login_termsLayout.setVisibility(View.GONE);
        Prefs.getAppPrefs().setPassword(null);
        checkUserStatus();
    }


    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void closeTermsSucceffuly() {
        // Runs after a successful acceptance: the progress dialog and the terms are cleared before
        // continuing to navigation.
        dismissProgressDialog();
        login_termsLayout.setVisibility(View.GONE);

        resumeProcess();
    }

    /**
     * Copies the temporary credentials used for the terms request into the main username and
     * password slots; any exception is logged at debug level and ignored.
     */
    private void saveUserAndPass(String u, String p) {
        try {
            Prefs.getAppPrefs().setUsername(u);
            Prefs.getAppPrefs().setPassword(p);
        } catch (Exception e) {
            Log.d("TERMS", e.getLocalizedMessage(), e);

        }
    }

    /**
     * Leaves the terms visible after a failed acceptance, so the user can accept again or refuse.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void closeTermsFailure() {
        dismissProgressDialog();
        login_termsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The click handler runs on a worker thread. It sends the temporary token and temporary
     * credentials saved by performLogin, and a non-null reply counts as success. An exception both
     * restores the terms panel and shows the login error.
     */
    @Background
    @Click(R.id.btAcceptTerms)
    public void setTermsAccepted() {


        showProgressDialog(getString(R.string.loggin_in));

        try {
            String temporaryToken = Prefs.getAppPrefs().getTemporaryToken();
            final String tempUserName = Prefs.getAppPrefs().getTempUsername();
            final String tempPassword = Prefs.getAppPrefs().getTempPassword();
            if (appLib.getServerLib().setTermsOfUser(temporaryToken, tempUserName, tempPassword) != null) {
                saveUserAndPass(tempUserName, tempPassword);
                closeTermsSucceffuly();
            } else
                closeTermsFailure();
        } catch (Exception exception) {
            closeTermsFailure();
            showLoginError(exception);
        }


    }

    @Click(R.id.chkShowPwd)
    public void showPasswordclicked() {
        // Switches between visible and masked password input. The app font is applied again
        // because changing the input type can reset the field's typeface.
        if (chkShowPwd.isChecked()) {
            txtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            txtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        }
        applyAppFontToTextView(txtPassword);
    }


    /**
     * Back closes the topmost custom panel in a fixed order: the terms (treated as refusal), then
     * the passcode prompt, then the recovery panel. The last two re-run checkUserStatus. It
     * returns false only when none of them is visible, so the activity then handles back normally.
     */
    @Override
    public boolean backButtonPressed() {
        boolean handled = true;
        if (login_termsLayout.getVisibility() == View.VISIBLE) {

            termsRefused();

        } else if (askPasscodePanel.getVisibility() == View.VISIBLE) {

            askPasscodePanel.setVisibility(View.GONE);
            checkUserStatus();

        } else if (askEmailForgotPassword.getVisibility() == View.VISIBLE) {
            askEmailForgotPassword.setVisibility(View.GONE);
            checkUserStatus();

        } else {
            handled = false;
        }
        return handled;
    }


}
