/*
 * Extends LoginFragment with view binding, click wiring and thread routing for its methods. During
 * onCreate it registers itself on its own notifier. onCreateView keeps the root view, and
 * onViewCreated fires the notifier, so onViewChanged looks up each widget by id into the inherited
 * fields, attaches click listeners and then calls initViews. The overridden UI methods run on the
 * main thread, either at once when already there or by posting through UiThreadExecutor. The
 * login, forgot-user, forgot-password, security-question and terms-accept calls are handed to
 * BackgroundExecutor. onDestroyView drops every view reference, so the fields are valid only
 * between onViewCreated and onDestroyView.
 */
package com.tordefen.mobile.loginmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginFragment_
    extends LoginFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-fragment notifier; onCreate installs it while init_ runs, so the registration made in
     * init_ lands on this instance and not on whatever notifier was current.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view of the fragment, set in onCreateView and cleared in onDestroyView;
     * internalFindViewById searches only inside it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be put back after init_
        // and the swap stays confined to this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so appLib already holds a value when LoginFragment's
        // own onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no content view is held, that is before onCreateView or after
        // onDestroyView.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass takes precedence; the layout is inflated only when
        // super returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself; passing the container still lets the root's layout params be
            // resolved.
            contentView_ = inflater.inflate(R.layout.fragment_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every view reference lets the destroyed hierarchy be collected while the
        // fragment instance lives on; code that touches these fields after this point sees null
        // until the next onViewChanged.
        contentView_ = null;
        rootView = null;
        bgImageView = null;
        txtVersion = null;
        txtUsername = null;
        txtPassword = null;
        btLogin = null;
        btDemo = null;
        btForgotUser = null;
        btForgotPassword = null;
        loginPanel = null;
        askPasscodePanel = null;
        btSetPasscode = null;
        btIgnorePasscode = null;
        lblLoginTitle = null;
        twTermsTitle = null;
        ivLogoLogin = null;
        ivLogoTerms = null;
        ivLogoLoginTablet = null;
        ivLogoTermsTablet = null;
        chkShowPwd = null;
        login_termsLayout = null;
        btAcceptTerms = null;
        btRefuseTerms = null;
        askEmailForgotPassword = null;
        lblForgotPasswordTitle = null;
        txtUsernameForgotPassword = null;
        btAskEmailForgotPassword = null;
        btCancelForgotPassword = null;
        webTerms = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Takes the host activity from getActivity(), which onCreate can do because it runs after
        // the fragment is attached.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Super runs first, then the notify, so onViewChanged binds the fields and calls initViews
        // only after LoginFragment's own onViewCreated has finished.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for creating the fragment with arguments; build() returns a LoginFragment_, so
     * the overrides in this class take effect.
     */
    public static LoginFragment_ .FragmentBuilder_ builder() {
        return new LoginFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup yields null if the id is absent from the content view, and the cast throws
        // ClassCastException if the widget found there has another type than the field.
        rootView = ((RelativeLayout) hasViews.internalFindViewById(R.id.login_view_root));
        bgImageView = ((ImageView) hasViews.internalFindViewById(R.id.bgImageView));
        txtVersion = ((TextView) hasViews.internalFindViewById(R.id.txtVersion));
        txtUsername = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtUsername));
        txtPassword = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtPassword));
        btLogin = ((Button) hasViews.internalFindViewById(R.id.btLogin));
        btDemo = ((Button) hasViews.internalFindViewById(R.id.btDemo));
        btForgotUser = ((Button) hasViews.internalFindViewById(R.id.btForgotUser));
        btForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btForgotPassword));
        loginPanel = ((ViewGroup) hasViews.internalFindViewById(R.id.loginPanel));
        askPasscodePanel = ((ViewGroup) hasViews.internalFindViewById(R.id.askPasscodePanel));
        btSetPasscode = ((Button) hasViews.internalFindViewById(R.id.btSetPasscode));
        btIgnorePasscode = ((Button) hasViews.internalFindViewById(R.id.btIgnorePasscode));
        lblLoginTitle = ((TextView) hasViews.internalFindViewById(R.id.lblLoginTitle));
        twTermsTitle = ((TextView) hasViews.internalFindViewById(R.id.twTermsTitle));
        ivLogoLogin = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLogin));
        ivLogoTerms = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoTerms));
        ivLogoLoginTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLoginTablet));
        ivLogoTermsTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoTermsTablet));
        chkShowPwd = ((CheckBox) hasViews.internalFindViewById(R.id.chkShowPwd));
        login_termsLayout = ((View) hasViews.internalFindViewById(R.id.login_termsLayout));
        btAcceptTerms = ((Button) hasViews.internalFindViewById(R.id.btAcceptTerms));
        btRefuseTerms = ((Button) hasViews.internalFindViewById(R.id.btRefuseTerms));
        askEmailForgotPassword = ((ViewGroup) hasViews.internalFindViewById(R.id.askEmailForgotPassword));
        lblForgotPasswordTitle = ((TextView) hasViews.internalFindViewById(R.id.lblForgotPasswordTitle));
        txtUsernameForgotPassword = ((MaterialEditText) hasViews.internalFindViewById(R.id.txtUsernameForgotPassword));
        btAskEmailForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btAskEmailForgotPassword));
        btCancelForgotPassword = ((Button) hasViews.internalFindViewById(R.id.btCancelForgotPassword));
        webTerms = ((WebView) hasViews.internalFindViewById(R.id.webTerms));
        {
            // A listener is attached only when the widget exists, so a layout without that id
            // skips the binding instead of failing.
            View view = hasViews.internalFindViewById(R.id.btForgotUser);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        forgotUserClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btForgotPassword);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        forgotPasswordClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btAskEmailForgotPassword);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        askEmailForgotPasswordClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btCancelForgotPassword);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        cancelForgotPasswordClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btLogin);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        loginClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btDemo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        demoClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btSetPasscode);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        setPasscodeClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btIgnorePasscode);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ignorePasscodeClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btRefuseTerms);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        termsRefused();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btAcceptTerms);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // setTermsAccepted is overridden below to run in the background, so
                        // tapping accept returns at once and the work happens off the main thread.
                        setTermsAccepted();
                    }

                }
                );
            }
        }
        {
            // Uses a click listener rather than a checked-change listener, so showPasswordclicked
            // receives no checked state and is called on each tap, whether the box becomes checked
            // or unchecked.
            View view = hasViews.internalFindViewById(R.id.chkShowPwd);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        showPasswordclicked();
                    }

                }
                );
            }
        }
        // Runs last, so initViews sees every field bound and every listener attached.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the call runs synchronously; from any other thread it is posted with
        // no delay and the caller returns before it runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same main-thread test, so a dismiss from a worker thread happens only once the main
        // thread reaches the posted task.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.dismissDialog(tag);
                }

            }
            , 0L);
        }
    }

    @Override
    void showProgressDialog(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.showProgressDialog(msg);
                }

            }
            , 0L);
        }
    }

    @Override
    void dismissProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.dismissProgressDialog();
                }

            }
            , 0L);
        }
    }

    @Override
    void showLoginError(final Exception x) {
        // Unlike the methods above, this always posts, even from the main thread, so the error is
        // shown only after the current main-thread task returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showLoginError(x);
            }

        }
        , 0L);
    }

    @Override
    void showDialog(final DialogFragment dialog, final String tag) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showDialog(dialog, tag);
            }

        }
        , 0L);
    }

    @Override
    void launchNavigationModule() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.launchNavigationModule();
            }

        }
        , 0L);
    }

    @Override
    public void completeForgotPasswordSMI(final Object res) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.completeForgotPasswordSMI(res);
            }

        }
        , 0L);
    }

    @Override
    void launchOBDWizard() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.launchOBDWizard();
            }

        }
        , 0L);
    }

    @Override
    void showLoginPanel() {
        // Posted with a 500 ms delay while hideLoginPanel posts with none. If show is called at
        // time 0 and hide at 100 ms, hide runs at 100 ms and show at 500 ms, so the panel ends up
        // shown.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showLoginPanel();
            }

        }
        , 500L);
    }

    @Override
    void hideLoginPanel() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.hideLoginPanel();
            }

        }
        , 0L);
    }

    @Override
    public void showForgotPasswordFragment(final String q1, final String q2) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showForgotPasswordFragment(q1, q2);
            }

        }
        , 0L);
    }

    @Override
    public void showAskPasscode() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showAskPasscode();
            }

        }
        , 0L);
    }

    /**
     * version and alreadyAccepted are captured as finals and passed unchanged when the posted task
     * runs.
     */
    @Override
    public void showTerms(final String version, final boolean alreadyAccepted) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LoginFragment_.super.showTerms(version, alreadyAccepted);
            }

        }
        , 0L);
    }

    @Override
    public void closeTermsSucceffuly() {
        // Checks the thread like the dialog methods, so a call from the main thread closes the
        // terms synchronously.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.closeTermsSucceffuly();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.closeTermsSucceffuly();
                }

            }
            , 0L);
        }
    }

    @Override
    public void closeTermsFailure() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.closeTermsFailure();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    LoginFragment_.super.closeTermsFailure();
                }

            }
            , 0L);
        }
    }

    @Override
    void performLogin(final String u, final String p) {
        // Runs the superclass login on a BackgroundExecutor thread; the call returns before the
        // login starts, and u and p are captured for the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                // Any Throwable from the task is passed to the default uncaught-exception handler
                // with the worker thread, so a failure is reported as uncaught instead of
                // vanishing inside the executor.
                try {
                    LoginFragment_.super.performLogin(u, p);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void doForgotUser() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.doForgotUser();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void doForgotPasswordSMI() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.doForgotPasswordSMI();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void retrieveSecurityQuestions() {
        // Same background pattern: the caller returns at once, and results reach the screen only
        // through the main-thread overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.retrieveSecurityQuestions();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void setTermsAccepted() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LoginFragment_.super.setTermsAccepted();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builder returned by builder(); it collects arguments into its bundle and yields the concrete
     * subclass typed as LoginFragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<LoginFragment_ .FragmentBuilder_, LoginFragment>
    {


        @Override
        public LoginFragment build() {
            LoginFragment_ fragment_ = new LoginFragment_();
            // The bundle gathered by the builder becomes the fragment's arguments before anyone
            // can attach it, which Android requires for setArguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
