/*
 * Subclass of ChangePasswordFragment that does the view lookup, click wiring and thread routing
 * the base class depends on. onCreate installs this instance's OnViewChangedNotifier while init_
 * registers the fragment as its listener and fetches appLib. onCreateView stores the root view,
 * and onViewCreated then fires onViewChanged, which binds the six widget fields, attaches both
 * click listeners and calls prepareViews. Dialog methods run the base version directly on the main
 * thread and otherwise post it there; showAlertError is always posted, and changePasswordCall
 * always runs on a background task. onDestroyView clears the root and widget references, and they
 * are bound again for the next view.
 */
package com.tordefen.mobile.accountmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChangePasswordFragment_
    extends ChangePasswordFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned by onCreateView. internalFindViewById searches only inside it, so lookups
     * return null before the view is created and after onDestroyView.
     */
    private View contentView_;
    /**
     * Notifier owned by this instance. Listeners registered during onCreate are added here and
     * fired from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must happen before init_ so that registerOnViewChangedListener adds this
        // fragment to onViewChangedNotifier_ and not to whichever notifier was current. The
        // previous notifier is restored afterwards so other components are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked and the caller's expected type T decides it, so a wrong widget
        // type fails with ClassCastException where the result is assigned.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout returned by the base class is kept; only a null result falls back to inflating
        // change_password_fragment below.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated without attaching (false), because the fragment manager adds the returned
            // view to container itself.
            contentView_ = inflater.inflate(R.layout.change_password_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the widget fields keeps them from pointing into a destroyed view hierarchy;
        // onViewChanged sets them again when the view is recreated.
        contentView_ = null;
        confirmButton = null;
        cancelButton = null;
        txtOldPassword = null;
        txtNewPassword = null;
        txtConfirmPassword = null;
        mainLayout = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Runs before super.onCreate, so appLib is already available inside the base onCreate.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must follow super.onViewCreated. This dispatches onViewChanged, which relies on
        // contentView_ having been set by onCreateView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Preferred way to create the fragment, because FragmentBuilder_.build returns this subclass
     * carrying the builder's arguments.
     */
    public static ChangePasswordFragment_ .FragmentBuilder_ builder() {
        return new ChangePasswordFragment_ .FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup returns null if the layout lacks that id. The click wiring below checks for
        // null, but prepareViews is called regardless.
        confirmButton = ((Button) hasViews.internalFindViewById(R.id.confirm_button));
        cancelButton = ((Button) hasViews.internalFindViewById(R.id.cancel_button));
        txtOldPassword = ((EditText) hasViews.internalFindViewById(R.id.old_password));
        txtNewPassword = ((EditText) hasViews.internalFindViewById(R.id.new_password));
        txtConfirmPassword = ((EditText) hasViews.internalFindViewById(R.id.confirm_password));
        mainLayout = ((FrameLayout) hasViews.internalFindViewById(R.id.main_layout));
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChangePasswordFragment_ .this.confirmButtonClicked();
                }

            }
            );
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ChangePasswordFragment_ .this.cancelButtonClicked();
                }

            }
            );
        }
        // Runs last, so the base class sees every widget field already bound and both listeners
        // attached.
        prepareViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the UI thread the base method runs synchronously. From any other thread it is posted
        // with zero delay, and the caller returns before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ChangePasswordFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Same main-thread routing as showProgressDialog(int, String).
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ChangePasswordFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ChangePasswordFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ChangePasswordFragment_.super.dismissDialog(tag);
                }

            }
            , 0);
        }
    }

    @Override
    void showProgressDialog(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ChangePasswordFragment_.super.showProgressDialog(msg);
                }

            }
            , 0);
        }
    }

    @Override
    void dismissProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ChangePasswordFragment_.super.dismissProgressDialog();
                }

            }
            , 0);
        }
    }

    @Override
    void showAlertError(final Exception x) {
        // Unlike the dialog methods, this is always posted, even on the main thread, so the alert
        // shows only after the current main-thread work finishes.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ChangePasswordFragment_.super.showAlertError(x);
            }

        }
        , 0);
    }

    @Override
    void changePasswordCall(final String old_pass, final String new_pass, final String new_pass_confirm) {
        // Always runs the base request on a background task named changePasswordThread, so the
        // server call never blocks the UI. Callers get no return value and depend on the base
        // method to report the outcome.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("changePasswordThread", 0, "") {


            @Override
            public void execute() {
                try {
                    ChangePasswordFragment_.super.changePasswordCall(old_pass, new_pass, new_pass_confirm);
                } catch (Throwable e) {
                    // A throwable from the base method is handed to the default uncaught exception
                    // handler instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects fragment arguments in args through the inherited FragmentBuilder methods.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ChangePasswordFragment>
    {


        @Override
        public ChangePasswordFragment build() {
            // Always instantiates this subclass rather than the base class, so the lifecycle
            // wiring and thread routing above are in effect.
            ChangePasswordFragment_ fragment_ = new ChangePasswordFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
