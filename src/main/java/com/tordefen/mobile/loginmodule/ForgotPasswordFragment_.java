/*
 * Binds ForgotPasswordFragment's views and runs its thread-marked methods on the right threads, as
 * a subclass. onCreate installs this instance's notifier so that init_ registers the instance as a
 * listener. onCreateView inflates fragment_forgot_password when the parent returns no view.
 * onViewCreated then fires onViewChanged, which looks up every view, attaches the button's click
 * handler and calls initViews. UI methods run directly on the main thread or are posted to it, and
 * requestNewPassword goes to a background executor. onDestroyView drops every view reference.
 */
package com.tordefen.mobile.loginmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class ForgotPasswordFragment_
    extends ForgotPasswordFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while this instance's onCreate runs and notifies them from
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * The root view; it is null before onCreateView and after onDestroyView, and then every lookup
     * returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes init_'s registerOnViewChangedListener call attach to this instance's
        // notifier. Restoring the previous notifier afterwards leaves any outer registration
        // untouched. init_ runs before super.onCreate, so appLib is set first.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view is used if it supplies one. Otherwise the layout is inflated with
        // attachToRoot false, which leaves attachment to the fragment manager.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields lets the retained instance drop the old view tree; they are
        // refilled on the next onViewChanged.
        contentView_ = null;
        rootView = null;
        bgImageView = null;
        btRequestPassword = null;
        lbQuestion1 = null;
        lbQuestion2 = null;
        txtAnswer1 = null;
        txtAnswer2 = null;
        ivLogoLogin = null;
        ivLogoLoginTablet = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged now that contentView_ is set, so lookups find the new views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Ids missing from the layout give null fields, which the logo checks in initViews expect.
     * initViews runs last so every field is bound before it uses them.
     */
    public void onViewChanged(HasViews hasViews) {
        rootView = ((RelativeLayout) hasViews.internalFindViewById(R.id.forgotpassword_view_root));
        bgImageView = ((ImageView) hasViews.internalFindViewById(R.id.bgImageView));
        btRequestPassword = ((Button) hasViews.internalFindViewById(R.id.btRequestPassword));
        lbQuestion1 = ((TextView) hasViews.internalFindViewById(R.id.lbQuestion1));
        lbQuestion2 = ((TextView) hasViews.internalFindViewById(R.id.lbQuestion2));
        txtAnswer1 = ((EditText) hasViews.internalFindViewById(R.id.txtAnswer1));
        txtAnswer2 = ((EditText) hasViews.internalFindViewById(R.id.txtAnswer2));
        ivLogoLogin = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLogin));
        ivLogoLoginTablet = ((ImageView) hasViews.internalFindViewById(R.id.ivLogoLoginTablet));
        {
            View view = hasViews.internalFindViewById(R.id.btRequestPassword);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        ForgotPasswordFragment_.this.requestPasswordClicked();
                    }

                }
                );
            }
        }
        initViews();
    }

    /**
     * Inherited dialog helpers run directly when called on the main thread and are otherwise
     * posted to it with no delay; the same check guards the next three methods.
     */
    public void showProgressDialog(final int reqCode, final String message) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ForgotPasswordFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0);
        }
    }

    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ForgotPasswordFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0);
        }
    }

    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ForgotPasswordFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }
            , 0);
        }
    }

    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ForgotPasswordFragment_.super.dismissDialog(tag);
                }

            }
            , 0);
        }
    }

    /**
     * Follows the parent's REUSE propagation. When called from requestPasswordClicked on the main
     * thread it runs at once, so progressDialog is set before the background request starts.
     */
    void showProgressDialog(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ForgotPasswordFragment_.super.showProgressDialog(msg);
                }

            }
            , 0);
        }
    }

    void dismissProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ForgotPasswordFragment_.super.dismissProgressDialog();
                }

            }
            , 0);
        }
    }

    public void showForgotPasswordResult(final JSONObject res) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ForgotPasswordFragment_.super.showForgotPasswordResult(res);
            }

        }
        , 0);
    }

    public void showForgotPasswordError(final CobraNetworkException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ForgotPasswordFragment_.super.showForgotPasswordError(e);
            }

        }
        , 0);
    }

    public void requestNewPassword() {


        // The call returns at once, and the parent's body runs on the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    ForgotPasswordFragment_.super.requestNewPassword();
                } catch (Throwable e) {
                    // Any Throwable the parent does not catch itself, that is anything besides
                    // CobraNetworkException, goes to the default uncaught-exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @SuppressWarnings("unchecked")
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_ , ForgotPasswordFragment >
    {


        /**
         * Builds the subclass rather than the parent, so the view binding and thread handling
         * apply. Arguments set through the builder become the fragment's arguments and must carry
         * q1, q2 and userid.
         */
        @Override
        public ForgotPasswordFragment build() {
            ForgotPasswordFragment_ fragment_ = new ForgotPasswordFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
