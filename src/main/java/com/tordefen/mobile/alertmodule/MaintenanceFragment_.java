/*
 * Wraps MaintenanceFragment with view binding and thread dispatch. onCreate registers this
 * fragment as a view-change listener on its own notifier, and onCreateView keeps the content view.
 * onViewCreated then fires the notifier, so onViewChanged looks up the child views, attaches click
 * handlers and calls initializeViews. The dialog overrides run their super on the main thread,
 * posting there when called from elsewhere; reloadData runs its super on a background executor.
 * onDestroyView drops the content view and every bound reference, and builder creates instances
 * carrying arguments.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONArray;

public final class MaintenanceFragment_
        extends MaintenanceFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Owned by this fragment; during onCreate it is the current static notifier, so the listener
     * registered in init_ lands here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored only after init_ and super.onCreate have run, which
        // keeps this fragment's registration from leaking into whichever notifier was active
        // before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Lookups go through the cached content view, so this returns null before onCreateView and
        // after onDestroyView; an id absent from the layout also yields null.
        return (T) (contentView_ == null ? null : contentView_.findViewById(id));
    }

    private View contentView_;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent class gets the first chance to supply a view. Only when it returns null is
        // fragment_maintenance inflated, with attachToRoot false because the returned view is
        // added to the container by the fragment manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_maintenance, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the cached content view and every bound child reference so the fragment does not
        // hold the destroyed hierarchy; the next onViewCreated binds them again.
        contentView_ = null;
        modesList = null;
        update_date = null;
        filter_layout = null;
        status_item = null;
        dateFrom_item = null;
        dateTo_item = null;
        filter_reset_layout = null;
        btFilterReset = null;
        noDatFound_layout = null;
        cv_filter_separator = null;
        cv_filter_padding = null;
        scrollView = null;
        mode_icon = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() is available here because onCreate runs after the fragment is attached.
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this, onCreateOptionsMenu below is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, when contentView_ is already set, so onViewChanged can
        // reach child views through internalFindViewById.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Binds each field to the view with the matching id, then attaches click handlers only to the
     * views that were found. A layout missing one of these ids leaves that field null instead of
     * throwing.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        modesList = (LinearLayout) hasViews.internalFindViewById(R.id.modes_list);
        update_date = (TextView) hasViews.internalFindViewById(R.id.update_date);
        filter_layout = (LinearLayout) hasViews.internalFindViewById(R.id.filter_layout);
        status_item = (LinearLayout) hasViews.internalFindViewById(R.id.status_item);
        dateFrom_item = (LinearLayout) hasViews.internalFindViewById(R.id.dateFrom_item);
        dateTo_item = (LinearLayout) hasViews.internalFindViewById(R.id.dateTo_item);
        filter_reset_layout = (LinearLayout) hasViews.internalFindViewById(R.id.filter_reset_layout);
        btFilterReset = (Button) hasViews.internalFindViewById(R.id.btFilterReset);
        noDatFound_layout = (LinearLayout) hasViews.internalFindViewById(R.id.noDatFound_layout);
        cv_filter_separator = hasViews.internalFindViewById(R.id.cv_filter_separator);
        cv_filter_padding = hasViews.internalFindViewById(R.id.cv_filter_padding);
        scrollView = (ScrollView) hasViews.internalFindViewById(R.id.scrollview);
        mode_icon = (TextView) hasViews.internalFindViewById(R.id.mode_icon);
        if (btFilterReset != null) {
            btFilterReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MaintenanceFragment_.this.resetClick(view);
                }
            });
        }
        if (status_item != null) {
            status_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MaintenanceFragment_.this.statusClick(view);
                }
            });
        }
        if (dateFrom_item != null) {
            dateFrom_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MaintenanceFragment_.this.dateFromClick(view);
                }
            });
        }
        if (dateTo_item != null) {
            dateTo_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MaintenanceFragment_.this.dateToClick(view);
                }
            });
        }
        // Runs last so initializeViews sees every field bound and every click handler attached.
        initializeViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items from menu_maintenance are added before the parent class adds its own.
        inflater.inflate(R.menu.menu_maintenance, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // Compares the calling thread with the main looper's thread. On the main thread the super
        // call runs at once; otherwise it is posted to the main thread with no delay, and this
        // method returns before it runs. The same pattern repeats in the five dialog methods
        // below.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    MaintenanceFragment_.super.showProgressDialog(reqCode, message);
                }
            }, 0L);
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
                    MaintenanceFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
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
                    MaintenanceFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }, 0L);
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
                    MaintenanceFragment_.super.dismissDialog(tag);
                }
            }, 0L);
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
                    MaintenanceFragment_.super.showProgressDialog(msg);
                }
            }, 0L);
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
                    MaintenanceFragment_.super.dismissProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void fleetupdateView(final JSONArray customerInfos) {
        // Unlike the dialog methods above, this posts even when already on the main thread, so the
        // parent's fleetupdateView runs on a later main-loop pass rather than inline.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MaintenanceFragment_.super.fleetupdateView(customerInfos);
            }
        }, 0L);
    }

    @Override
    public void onEventBackgroundThread(final MaintenanceFragment.UpdateInfobar event) {
        // The event may arrive on any thread, but the parent handler is always posted to the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MaintenanceFragment_.super.onEventBackgroundThread(event);
            }
        }, 0L);
    }

    @Override
    void showAlertError(final Exception x) {
        // Both showAlertError overloads post unconditionally, so an error reported from background
        // work is shown on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MaintenanceFragment_.super.showAlertError(x);
            }
        }, 0L);
    }

    @Override
    void showAlertError(final String x) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                MaintenanceFragment_.super.showAlertError(x);
            }
        }, 0L);
    }

    @Override
    public void reloadData(final boolean force, final String status, final Date date_from, final Date date_to) {
        // Hands super.reloadData to the background executor with a 30 ms delay, so the caller
        // returns at once without waiting for the reload.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 30L, "") {
            public void execute() {
                try {
                    MaintenanceFragment_.super.reloadData(force, status, date_from, date_to);
                } catch (Throwable e) {
                    // Any exception or error thrown by the reload is passed to the default
                    // uncaught exception handler along with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Returned by builder(). Arguments collected through FragmentBuilder are attached with
     * setArguments in build, and the instance is this subclass, so the binding and thread dispatch
     * above apply to it.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, MaintenanceFragment> {

        @Override
        public MaintenanceFragment build() {
            MaintenanceFragment_ fragment_ = new MaintenanceFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
