/*
 * Puts the trip report screen's views and click handlers into the fields of TripReportActivity and
 * sends three of its methods to the right thread. onCreate makes this instance's notifier the
 * current one, registers the activity with it and gets the app library, all before super.onCreate;
 * it then puts the previous notifier back. Each setContentView call then fires the notifier, which
 * calls onViewChanged to look up the views, attach both arrow click handlers and run initViews.
 * loadTrips and showLoginError go to the UI thread, while backgroundLoadTrips goes to
 * BackgroundExecutor. IntentBuilder_ starts the screen from a context, a framework fragment or a
 * support fragment.
 */
package com.tordefen.mobile.tripreportmodule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views, click handlers and thread dispatch for TripReportActivity;
 * intents must target this class, not the base one.
 */
public final class TripReportActivity_
    extends TripReportActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listener that init_ registers; each setContentView overload fires it once the
     * layout is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the static current one, so the register call in
        // init_ adds this activity to it. Putting the previous notifier back after super.onCreate
        // leaves the static current notifier as it was before this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so appLib is already set when the base onCreate runs; the
        // view fields are still null at that point.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the base onCreate, so the overridden setContentView binds the views only
        // then.
        setContentView(R.layout.activity_tripreport);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if T is wrong, the caller's assignment throws ClassCastException.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The app library comes from CobraAppLib_.getInstance_ with this activity as the context.
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires only after the super call, because findViewById can find the views only once the
        // layout is attached.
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

    /**
     * Each intent overload returns a builder whose intent targets TripReportActivity_, not the
     * base class.
     */
    public static TripReportActivity_.IntentBuilder_ intent(Context context) {
        return new TripReportActivity_.IntentBuilder_(context);
    }

    public static TripReportActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new TripReportActivity_.IntentBuilder_(fragment);
    }

    public static TripReportActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new TripReportActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup is cast to its widget type; an id missing from the layout leaves that field
        // null.
        calendar = ((MaterialCalendarView) hasViews.internalFindViewById(R.id.calendar));
        list = ((ListView) hasViews.internalFindViewById(R.id.list));
        current_month = ((TextView) hasViews.internalFindViewById(R.id.current_month));
        calendar_icon = ((ImageView) hasViews.internalFindViewById(R.id.calendar_icon));
        current_month_arrow = ((ImageView) hasViews.internalFindViewById(R.id.current_month_arrow));
        toggle_calendar_arrow = ((ImageView) hasViews.internalFindViewById(R.id.toggle_calendar_arrow));
        txtNoTripMessage = ((TextView) hasViews.internalFindViewById(R.id.txtNoTripMessage));
        daySummaryContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.day_summary_container));
        daySummaryDayLabel = ((TextView) hasViews.internalFindViewById(R.id.day_summary_day_value));
        daySummaryDateValue = ((TextView) hasViews.internalFindViewById(R.id.day_summary_date_value));
        daySummaryOdoValue = ((TextView) hasViews.internalFindViewById(R.id.day_summary_odo_distance_value));
        daySummaryGpsValue = ((TextView) hasViews.internalFindViewById(R.id.day_summary_gps_distance_value));
        daySummaryFuelValue = ((TextView) hasViews.internalFindViewById(R.id.day_summary_fuel_value));
        logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.logintoolbar));
        current_month_container = ((RelativeLayout) hasViews.internalFindViewById(R.id.current_month_container));
        {
            // With the null check, a layout without this arrow just gets no click handler instead
            // of failing.
            View view = hasViews.internalFindViewById(R.id.toggle_calendar_arrow);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TripReportActivity_.this.toggle_calendar_arrowClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.current_month_arrow);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TripReportActivity_.this.current_month_arrowClicked();
                    }

                }
                );
            }
        }
        // Runs last, so initViews sees every field bound above; it runs again on every
        // setContentView call.
        initViews();
    }

    @Override
    void loadTrips(final Integer lastTripId) {
        // Hands the base method to UiThreadExecutor to run on the main thread, with task id "" and
        // no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripReportActivity_.super.loadTrips(lastTripId);
            }

        }
        , 0L);
    }

    @Override
    void showLoginError(final Exception x) {
        // Same main-thread dispatch for showLoginError; the exception is captured through the
        // final parameter.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripReportActivity_.super.showLoginError(x);
            }

        }
        , 0L);
    }

    @Override
    void backgroundLoadTrips(final Integer lastTripId) {
        // The task uses id "", no delay and serial "loadTrips". Tasks with the same serial run one
        // after another, so two background loads do not overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "loadTrips") {


            @Override
            public void execute() {
                try {
                    // The call uses TripReportActivity_.super to reach the base implementation;
                    // calling this override would send it back to the executor.
                    TripReportActivity_.super.backgroundLoadTrips(lastTripId);
                } catch (Throwable e) {
                    // Anything the load throws goes to the default uncaught handler, so it is not
                    // lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<TripReportActivity_.IntentBuilder_>
    {

        /**
         * The constructor used sets at most one of these two fields; the Context constructor
         * leaves both null.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TripReportActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The builder's context is the fragment's activity.
            super(fragment.getActivity(), TripReportActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TripReportActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Checks in order: support fragment, then framework fragment, then an Activity context, so
         * the result goes back to whoever asked. A non-Activity context falls back to
         * startActivity, and requestCode is dropped there.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The options Bundle is passed only on API 16 and above, where the
                    // startActivityForResult overload that takes it exists.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returns a PostActivityStarter on the same context, whatever path started the
            // activity.
            return new PostActivityStarter(context);
        }

    }

}
