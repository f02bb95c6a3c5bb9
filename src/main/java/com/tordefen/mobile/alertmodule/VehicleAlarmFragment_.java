/*
 * Subclass of VehicleAlarmFragment that carries out its annotations. When created, it registers
 * itself with a view-change notifier and obtains appLib. It inflates fragment_alert when the
 * parent class supplies no view. After the view exists, onViewChanged binds the three views by id
 * and calls initializeViews. The methods marked to run on the UI thread or in the background are
 * overridden here to post their parent bodies to the main thread or to BackgroundExecutor.
 * FragmentBuilder_ creates instances of this subclass with arguments attached.
 */
package com.tordefen.mobile.alertmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONArray;

public final class VehicleAlarmFragment_
    extends VehicleAlarmFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance; it collects the listener registered during init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener registers on the notifier that is current at the time of
        // the call. Swapping in this instance's notifier, then restoring the previous one, keeps
        // the registration on this fragment only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent class may return a view; only when it returns null is the layout inflated
        // here, without attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alert, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Because the fragment is retained across configuration changes, clearing these references
        // stops it from holding views that have been destroyed.
        contentView_ = null;
        modesList = null;
        update_date = null;
        mode_icon = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is set before super.onCreate, so the parent's lifecycle code can use it.
        appLib = CobraAppLib_.getInstance_(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which means initializeViews runs again each time the view is
        // re-created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        modesList = ((LinearLayout) hasViews.internalFindViewById(R.id.modes_list));
        update_date = ((TextView) hasViews.internalFindViewById(R.id.update_date));
        mode_icon = ((TextView) hasViews.internalFindViewById(R.id.mode_icon));
        // initializeViews is called only after all three view fields have been bound.
        initializeViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before the parent method runs, so that the parent's findItem can
        // find the reload item.
        inflater.inflate(R.menu.menu_alert, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent runs directly; from any other thread the call is posted to
        // the main thread with no delay.
        if (Thread.currentThread() == (Looper.getMainLooper().getThread())) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    VehicleAlarmFragment_.super.showProgressDialog(reqCode, message);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == (Looper.getMainLooper().getThread())) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    VehicleAlarmFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == (Looper.getMainLooper().getThread())) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    VehicleAlarmFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }, 0L);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        if (Thread.currentThread() == (Looper.getMainLooper().getThread())) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    VehicleAlarmFragment_.super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    @Override
    void showProgressDialog(final String msg) {
        if (Thread.currentThread() == (Looper.getMainLooper().getThread())) {
            super.showProgressDialog(msg);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    VehicleAlarmFragment_.super.showProgressDialog(msg);
                }

            }, 0L);
        }
    }

    @Override
    void dismissProgressDialog() {
        if (Thread.currentThread() == (Looper.getMainLooper().getThread())) {
            super.dismissProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    VehicleAlarmFragment_.super.dismissProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void fleetupdateView(final JSONArray customerInfos) {
        // This posts even when already on the main thread, so the rows are added on a later pass
        // of the main loop.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VehicleAlarmFragment_.super.fleetupdateView(customerInfos);
            }

        }, 0L);
    }

    @Override
    public void onEventBackgroundThread(final VehicleAlarmFragment.UpdateInfobar event) {
        // Moves the handler from EventBus's background thread onto the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VehicleAlarmFragment_.super.onEventBackgroundThread(event);
            }

        }, 0L);
    }

    @Override
    void showAlertError(final Exception x) {
        // Both showAlertError overloads always post, so the dialog is shown after the current
        // main-thread task ends.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VehicleAlarmFragment_.super.showAlertError(x);
            }

        }, 0L);
    }

    @Override
    void showAlertError(final String x) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VehicleAlarmFragment_.super.showAlertError(x);
            }

        }, 0L);
    }

    @Override
    public void reloadData(final boolean refresh) {
        // Runs the parent's reloadData on BackgroundExecutor after a 30 ms delay, with an empty id
        // and serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 30, "") {


            @Override
            public void execute() {
                try {
                    VehicleAlarmFragment_.super.reloadData(refresh);
                } catch (Throwable e) {
                    // Any throwable is passed to the default uncaught-exception handler instead of
                    // being ignored.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, VehicleAlarmFragment>
    {


        @Override
        public VehicleAlarmFragment build() {
            // Creating VehicleAlarmFragment directly would skip the view binding and thread
            // routing done here, so instances come from this builder.
            VehicleAlarmFragment_ fragment_ = new VehicleAlarmFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
