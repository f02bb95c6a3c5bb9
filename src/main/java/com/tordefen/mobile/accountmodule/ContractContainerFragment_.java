/*
 * Subclass of ContractContainerFragment that supplies the thread routing the base class's
 * annotations ask for. onCreate swaps in its own notifier around init_, which sets appLib and runs
 * calledAfterViewInjection before the base onCreate. getUserInfo, forceReload and logoutCall
 * always run the base body on a background task. The dialog methods run directly on the main
 * thread or post themselves to it, while showLoginError and logoutResult are always posted. This
 * class does not register itself as a view-change listener, so onViewCreated's notification binds
 * nothing here.
 */
package com.tordefen.mobile.accountmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContractContainerFragment_
    extends ContractContainerFragment
    implements HasViews
{

    /**
     * Root view taken from the base onCreateView; internalFindViewById returns null while it is
     * unset.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // appLib is set and calledAfterViewInjection runs before super.onCreate, so both are done
        // before the base onCreate calls setRetainInstance.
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
        // There is no fallback inflation, unlike the change-password subclass, because the base
        // onCreateView always inflates car_container_fragment.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so that internalFindViewById cannot reach a destroyed hierarchy while the
        // retained fragment instance lives on.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        appLib = CobraAppLib_.getInstance_(getActivity());
        calledAfterViewInjection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ContractContainerFragment_ .FragmentBuilder_ builder() {
        return new ContractContainerFragment_ .FragmentBuilder_();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Runs synchronously on the main thread. From a background caller such as getUserInfo
            // it is posted with zero delay, and the caller continues before the dialog appears.
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ContractContainerFragment_.super.showProgressDialog(reqCode, message);
                }

            }
            , 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ContractContainerFragment_.super.dismissDefaultProgressDialog();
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
                    ContractContainerFragment_.super.dismissDialog(dialogFragment, tag);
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
                    ContractContainerFragment_.super.dismissDialog(tag);
                }

            }
            , 0);
        }
    }

    @Override
    void showProgressDialog(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // This is the path taken when getUserInfo, forceReload or logoutCall shows progress
            // from its background task. The base method then shows the dialog only if the fragment
            // is resumed.
            super.showProgressDialog(msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ContractContainerFragment_.super.showProgressDialog(msg);
                }

            }
            , 0);
        }
    }

    @Override
    void dismissProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            // Dismissal is posted the same way, so it runs after an earlier posted show from the
            // same background task.
            super.dismissProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    ContractContainerFragment_.super.dismissProgressDialog();
                }

            }
            , 0);
        }
    }

    @Override
    void showLoginError(final Exception x) {
        // Always posted, even when already on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ContractContainerFragment_.super.showLoginError(x);
            }

        }
        , 0);
    }

    @Override
    public void logoutResult() {
        // Posted to the main thread, where the base method starts the splash screen and finishes
        // the activity.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                ContractContainerFragment_.super.logoutResult();
            }

        }
        , 0);
    }

    @Override
    void getUserInfo() {
        // Runs the base body off the main thread. onStart calls this, so the server requests do
        // not block the screen from starting.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ContractContainerFragment_.super.getUserInfo();
                } catch (Throwable e) {
                    // Throwables not caught by the base body go to the default uncaught exception
                    // handler instead of disappearing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void forceReload() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The base forceReload catches only CobraNetworkException, so any other
                    // exception it throws ends up in the handler below.
                    ContractContainerFragment_.super.forceReload();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void logoutCall() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // Exceptions inside the base method's try block are handled there. Anything
                    // thrown after it, and any Error, reaches the handler below.
                    ContractContainerFragment_.super.logoutCall();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ContractContainerFragment>
    {


        @Override
        public ContractContainerFragment build() {
            // Returns this subclass, so the background and main-thread routing above is in effect.
            ContractContainerFragment_ fragment_ = new ContractContainerFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
