/*
 * Wraps DrivingBehaviourActivity so that appLib is injected before the base onCreate runs and the
 * layout is set after it. When the layout is set, the five views are bound and initViews runs. The
 * info and reload menu items go to showInfo and reloadData. Every load method runs its base body
 * on the shared background queue. showLoginError and showBehaviours hand their base bodies to the
 * UI thread, so the loaders can call them from the background.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import java.util.Date;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of DrivingBehaviourActivity: injects appLib, sets the layout, binds the views,
 * dispatches the two option items, and runs the loaders on the serial "workerThread" queue and the
 * view updates on the UI thread. DrivingBehaviourModule opens this class.
 */
public final class DrivingBehaviourActivity_
    extends DrivingBehaviourActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is made current while init_ and the base onCreate run.
        // Listeners that register during that time attach to it, and the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the base onCreate, so the view fields are still null while
        // the base onCreate runs. Binding and initViews happen here.
        setContentView(R.layout.activity_driving_behaviour);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // An unchecked cast to the caller's expected type. A wrong view type fails with
        // ClassCastException at the caller's assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // appLib is set here, before the base onCreate, so the base class can use it from its
        // first line.
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies after the content is in place, so setting any new content view
        // binds the fields and runs initViews again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null, and initViews runs even then.
        db_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.db_logintoolbar));
        progressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        lblNoDataAvailable = ((TextView) hasViews.internalFindViewById(R.id.lb_no_data_available));
        slidingTabLayout = ((SlidingTabLayout) hasViews.internalFindViewById(R.id.slidingTabLayout));
        // initViews is called only after all five fields are assigned, so it can rely on every one
        // of them.
        pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class (home button) goes first; the annotated items are handled only when it
        // did not consume the item.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.info_button) {
            showInfo();
            return true;
        }
        if (itemId_ == R.id.reload_button) {
            reloadData();
            return true;
        }
        // Items not handled here return false, so other handlers can still process them.
        return false;
    }

    @Override
    void showLoginError(final Exception x) {
        // The base method is posted to the UI thread with no delay. The call returns at once, and
        // it can be made from the worker queue.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DrivingBehaviourActivity_.super.showLoginError(x);
            }

        }, 0L);
    }

    @Override
    public void showBehaviours() {
        // Same pattern as showLoginError: the base showBehaviours runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DrivingBehaviourActivity_.super.showBehaviours();
            }

        }, 0L);
    }

    /**
     * Every loader returns at once and queues its base body as a task with no delay.
     */
    @Override
    public void loadDrivingBehaviourData() {
        // Every loader shares the serial id "workerThread", so a loader queued from inside another
        // one runs only after that one has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadDrivingBehaviourData();
                } catch (final Throwable e) {
                    // A failure in the base loader goes to the default uncaught exception handler,
                    // so it is neither swallowed nor thrown back to the caller.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadDataComplete() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadDataComplete();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadCustomerInfos() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadCustomerInfos();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadMonthlyPolicyScoresData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadMonthlyPolicyScoresData();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadMonthlyMileageData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadMonthlyMileageData();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * refDate is final so that the task can capture it. The reference date reaches the base method
     * unchanged, but only when the task actually runs.
     */
    @Override
    public void loadDailyMileageData(final Date refDate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadDailyMileageData(refDate);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadRoadTypeDayPartData(final Date refDate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadRoadTypeDayPartData(refDate);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadRoadTypeData(final Date refDate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadRoadTypeData(refDate);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void loadJourneyDistributionData(final Date refDate) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    DrivingBehaviourActivity_.super.loadJourneyDistributionData(refDate);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
