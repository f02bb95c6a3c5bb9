/*
 * Subclass of BoxStatusFragment that supplies its view binding and thread routing through the
 * AndroidAnnotations runtime. During onCreate it registers itself with its own view-change
 * notifier, fetches the shared app library and turns on the options menu. Once the view exists,
 * the notifier calls onViewChanged, which looks up the three view fields and then calls
 * initializeViews. UI-facing methods are moved onto the main thread, some only when called from
 * another thread and some every time, while reloadData is pushed onto a background executor.
 * Instances come from builder(), which attaches the builder's argument bundle.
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

public final class BoxStatusFragment_
    extends BoxStatusFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned by onCreateView; internalFindViewById searches only inside it, so every
     * lookup yields null before onCreateView and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes the registration inside init_ attach to it
        // rather than to whatever notifier is current; the previous one is put back afterwards so
        // the shared slot is left as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so appLib and the options-menu flag are already set
        // when the parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to the caller's T is unchecked, so a wrong view type shows up as a
        // ClassCastException at the caller's assignment, not here.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may build its own view; fragment_alert is inflated only when it returns
        // null, with attachToRoot false because the fragment manager adds the view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alert, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The view references are dropped once the view is destroyed, so any later callback that
        // touches modesList, update_date or mode_icon must expect null.
        super.onDestroyView();
        contentView_ = null;
        modesList = null;
        update_date = null;
        mode_icon = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Firing the notifier here binds the view fields only after super.onViewCreated has run.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the id is not in the inflated layout; initializeViews runs
        // only after all three fields are assigned.
        modesList = ((LinearLayout) hasViews.internalFindViewById(R.id.modes_list));
        update_date = ((TextView) hasViews.internalFindViewById(R.id.update_date));
        mode_icon = ((TextView) hasViews.internalFindViewById(R.id.mode_icon));
        initializeViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu_alert items are inflated before the superclass call, so the parent sees them
        // already in the menu.
        inflater.inflate(R.menu.menu_alert, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent runs at once; from any other thread the call is posted
        // with zero delay and returns before the dialog is shown.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    BoxStatusFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    BoxStatusFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0);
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
                    BoxStatusFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0);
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
                    BoxStatusFragment_.super.dismissDialog(tag);
                }
            }, 0);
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
                    BoxStatusFragment_.super.showProgressDialog(msg);
                }
            }, 0);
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
                    BoxStatusFragment_.super.dismissProgressDialog();
                }
            }, 0);
        }
    }

    @Override
    public void fleetupdateView(final JSONArray customerInfos) {
        // Unlike the dialog methods, this is posted every time, even from the main thread, so the
        // view update runs later in the queue and never inside the caller's stack.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BoxStatusFragment_.super.fleetupdateView(customerInfos);
            }
        }, 0);
    }

    @Override
    public void onEventBackgroundThread(final BoxStatusFragment.UpdateInfobar event) {
        // Despite the method name, the parent's handling of the event is always moved onto the
        // main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BoxStatusFragment_.super.onEventBackgroundThread(event);
            }
        }, 0);
    }

    @Override
    void showAlertError(final Exception x) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BoxStatusFragment_.super.showAlertError(x);
            }
        }, 0);
    }

    @Override
    void showAlertError(final String x) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                BoxStatusFragment_.super.showAlertError(x);
            }
        }, 0);
    }

    @Override
    public void reloadData(final boolean force) {
        // The parent's reload runs on the background executor after a 30 ms delay, so this call
        // returns at once and the caller must not expect the data to be loaded yet.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 30L, "") {


            @Override
            public void execute() {
                try {
                    BoxStatusFragment_.super.reloadData(force);
                } catch (Throwable e) {
                    // Any throwable from the reload is passed to the process's default
                    // uncaught-exception handler, so the failure is reported as if the worker
                    // thread had crashed.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<BoxStatusFragment_.FragmentBuilder_, BoxStatusFragment>
    {


        @Override
        public BoxStatusFragment build() {
            // The builder creates this subclass, not the plain BoxStatusFragment, so the view
            // binding and thread routing above are active; args holds whatever the builder
            // collected.
            BoxStatusFragment_ fragment_ = new BoxStatusFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
