/*
 * Extends AlertFragment to connect its lifecycle to the AndroidAnnotations view-binding and
 * threading helpers. onCreate installs this instance's notifier, and init_ registers the fragment
 * as its listener and fetches the shared CobraAppLib. onCreateView keeps the root view in
 * contentView_, and onViewCreated fires the notifier so that onViewChanged can bind three views
 * through internalFindViewById and then call initializeViews. Overridden UI methods run their
 * superclass body on the main thread, either directly or posted through UiThreadExecutor, while
 * reloadData runs through BackgroundExecutor. FragmentBuilder_ creates instances carrying an
 * argument bundle.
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

public final class AlertFragment_
    extends AlertFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during onCreate and is fired once, from onViewCreated,
     * after the view exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier the static current one lets registerOnViewChangedListener in init_
        // attach to it. Restoring the previous notifier afterwards keeps other objects created
        // later from registering here. init_ must run before super.onCreate so appLib is set when
        // the base class starts.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView. The cast is unchecked, so a wrong
     * view type only fails at the caller's own cast.
     */
    public<T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own root view. fragment_alert is inflated only when it
        // returns null, with attachToRoot false so the container is left for the fragment manager
        // to attach.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_alert, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and the bound views lets the fragment outlive its view without holding
        // destroyed widgets. The next onCreateView and onViewChanged bind them again.
        contentView_ = null;
        modesList = null;
        update_date = null;
        mode_icon = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this flag the framework would not call onCreateOptionsMenu, and the menu_alert
        // items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier fires after the superclass has finished its own view setup, so
        // onViewChanged binds views that are fully created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AlertFragment_.FragmentBuilder_ builder() {
        return new AlertFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null. initializeViews runs only after all
        // three fields are assigned.
        modesList = ((android.widget.LinearLayout) hasViews.internalFindViewById(R.id.modes_list));
        update_date = ((TextView) hasViews.internalFindViewById(R.id.update_date));
        mode_icon = ((TextView) hasViews.internalFindViewById(R.id.mode_icon));
        initializeViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu_alert is inflated before the superclass hook, so the base class sees these items in
        // the menu.
        inflater.inflate(R.menu.menu_alert, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the superclass runs synchronously. From any other thread it is posted
        // with zero delay, so the caller returns before the dialog is shown. The dismiss and show
        // overrides below follow the same rule.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    AlertFragment_.super.showProgressDialog(reqCode, message);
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
                    AlertFragment_.super.dismissDefaultProgressDialog();
                }
            }, 0L);
        }
    }

    /**
     * Both dismissDialog overloads apply the same main-thread check as the progress dialog
     * methods.
     */
    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    AlertFragment_.super.dismissDialog(dialogFragment, tag);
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
                    AlertFragment_.super.dismissDialog(tag);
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
                    AlertFragment_.super.showProgressDialog(msg);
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
                    AlertFragment_.super.dismissProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void fleetupdateView(final JSONArray customerInfos) {
        // Unlike the methods above, this always posts, even from the main thread, so the view
        // update runs after the current call returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AlertFragment_.super.fleetupdateView(customerInfos);
            }
        }, 0L);
    }

    @Override
    public void onEventBackgroundThread(final AlertFragment.UpdateInfobar event) {
        // Despite the method name, the superclass handler body is posted to run on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AlertFragment_.super.onEventBackgroundThread(event);
            }
        }, 0L);
    }

    @Override
    void showAlertError(final Exception x) {
        // Both showAlertError overloads always post to the UI thread, so they can be called from
        // background work such as reloadData.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AlertFragment_.super.showAlertError(x);
            }
        }, 0L);
    }

    @Override
    void showAlertError(final String x) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AlertFragment_.super.showAlertError(x);
            }
        }, 0L);
    }

    @Override
    public void reloadData(final boolean force) {
        // The superclass reload runs off the main thread, scheduled through a
        // BackgroundExecutor.Task whose second argument is a 30 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 30L, "") {
            @Override
            public void execute() {
                try {
                    AlertFragment_.super.reloadData(force);
                } catch (Throwable e) {
                    // Any failure is handed to the process's default uncaught-exception handler
                    // rather than being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<AlertFragment_.FragmentBuilder_, AlertFragment>
    {


        @Override
        public AlertFragment build() {
            // args is the bundle the builder accumulated, and it becomes the fragment's arguments
            // before the instance is returned.
            AlertFragment_ fragment_ = new AlertFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
