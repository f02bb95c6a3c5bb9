/*
 * Extends TripDetailActivity to bind its views, inject appLib and move several of its methods onto
 * the right threads. In onCreate it installs its own notifier and registers itself as a listener.
 * It then runs the base onCreate and sets the activity_tripdetail layout. The overridden
 * setContentView fires onViewChanged, which finds every view field, wires the kpi_info click and
 * then calls initViews. The display methods are posted to the UI thread, and the two road loaders
 * run on BackgroundExecutor. IntentBuilder_ builds the intent that launches this class, from a
 * Context or from either kind of Fragment.
 */
package com.tordefen.mobile.tripreportmodule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.cobraserverlibrary.models.Telemetrics;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TripDetailActivity_
    extends TripDetailActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-activity notifier. Listeners that are registered while it is the current notifier get
     * told about layout changes made through this activity's setContentView overloads.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so the registration in init_ attaches to
        // it. The previous notifier is put back once super.onCreate returns. init_ runs first, so
        // appLib is already set when the base onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, and it goes through the overridden
        // setContentView, so the notification that binds the view fields fires here.
        setContentView(R.layout.activity_tripdetail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, and T is inferred from the receiving variable, so a view of the
        // wrong type fails with a ClassCastException where the result is assigned.
        return ((T)findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers onViewChanged with the notifier that is current at this moment, which is
        // onViewChangedNotifier_ because of the swap in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload notifies after the content is set, so the view fields are looked up again
        // whenever the content view is replaced.
        super.setContentView(layoutResID);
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
     * Static entry points for launching this activity. Each returns an IntentBuilder_ whose target
     * class is TripDetailActivity_.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the current layout lacks that id. Of these fields, only
        // kpi_info is checked for null before use.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        footer_header = ((RelativeLayout) hasViews.internalFindViewById(R.id.footer_header));
        button_car = ((FloatingActionButton) hasViews.internalFindViewById(R.id.button_car));
        trip_date = ((TextView) hasViews.internalFindViewById(R.id.trip_date));
        duration_value = ((TextView) hasViews.internalFindViewById(R.id.duration_value));
        privacy_value = ((TextView) hasViews.internalFindViewById(R.id.privacy_value));
        distance_value_gps = ((TextView) hasViews.internalFindViewById(R.id.distance_value_gps));
        average_rpm_value = ((TextView) hasViews.internalFindViewById(R.id.average_rpm_value));
        max_rpm_value = ((TextView) hasViews.internalFindViewById(R.id.max_rpm_value));
        average_temp_value = ((TextView) hasViews.internalFindViewById(R.id.average_temp_value));
        max_temp_value = ((TextView) hasViews.internalFindViewById(R.id.max_temp_value));
        distance_value_odo = ((TextView) hasViews.internalFindViewById(R.id.distance_value_odo));
        average_speed_value = ((TextView) hasViews.internalFindViewById(R.id.average_speed_value));
        max_speed_value = ((TextView) hasViews.internalFindViewById(R.id.max_speed_value));
        start_address = ((TextView) hasViews.internalFindViewById(R.id.start_address));
        start_time = ((TextView) hasViews.internalFindViewById(R.id.start_time));
        stop_address = ((TextView) hasViews.internalFindViewById(R.id.stop_address));
        stop_time = ((TextView) hasViews.internalFindViewById(R.id.stop_time));
        duration_label = ((TextView) hasViews.internalFindViewById(R.id.duration_label));
        privacy_label = ((TextView) hasViews.internalFindViewById(R.id.privacy_label));
        distance_label_gps = ((TextView) hasViews.internalFindViewById(R.id.distance_label_gps));
        distance_label_odo = ((TextView) hasViews.internalFindViewById(R.id.distance_label_odo));
        average_rpm_label = ((TextView) hasViews.internalFindViewById(R.id.average_rpm_label));
        max_rpm_label = ((TextView) hasViews.internalFindViewById(R.id.max_rpm_label));
        average_temp_label = ((TextView) hasViews.internalFindViewById(R.id.average_temp_label));
        max_temp_label = ((TextView) hasViews.internalFindViewById(R.id.max_temp_label));
        average_speed_label = ((TextView) hasViews.internalFindViewById(R.id.average_speed_label));
        max_speed_label = ((TextView) hasViews.internalFindViewById(R.id.max_speed_label));
        privacy_icon = ((ImageView) hasViews.internalFindViewById(R.id.privacy_icon));
        average_speed_icon = ((ImageView) hasViews.internalFindViewById(R.id.average_speed_icon));
        flag_icon = ((ImageView) hasViews.internalFindViewById(R.id.flag_icon));
        map_icon_gps = ((ImageView) hasViews.internalFindViewById(R.id.map_icon_gps));
        map_icon_odo = ((ImageView) hasViews.internalFindViewById(R.id.map_icon_odo));
        average_temp_icon = ((ImageView) hasViews.internalFindViewById(R.id.average_temp_icon));
        max_temp_icon = ((ImageView) hasViews.internalFindViewById(R.id.max_temp_icon));
        average_rpm_icon = ((ImageView) hasViews.internalFindViewById(R.id.average_rpm_icon));
        max_rpm_icon = ((ImageView) hasViews.internalFindViewById(R.id.max_rpm_icon));
        max_speed_icon = ((ImageView) hasViews.internalFindViewById(R.id.max_speed_icon));
        pin_icon = ((ImageView) hasViews.internalFindViewById(R.id.pin_icon));
        clock_icon = ((ImageView) hasViews.internalFindViewById(R.id.clock_icon));
        kpi_label = ((TextView) hasViews.internalFindViewById(R.id.kpi_label));
        kpi_score = ((TextView) hasViews.internalFindViewById(R.id.kpi_score));
        kpi_image = ((TextView) hasViews.internalFindViewById(R.id.kpi_image));
        kpi_info = ((TextView) hasViews.internalFindViewById(R.id.kpi_info));
        // These two have no cast, so the generic T takes the declared types of kpi_header and
        // overall_icon.
        kpi_header = hasViews.internalFindViewById(R.id.kpi_header);
        overall_icon = hasViews.internalFindViewById(R.id.overall_icon);
        // The check lets a layout without kpi_info skip the click wiring instead of throwing a
        // NullPointerException.
        if (kpi_info!= null) {
            kpi_info.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Forwards the tapped view to showKpiInfo in the base activity.
                    TripDetailActivity_.this.showKpiInfo(view);
                }

            }
            );
        }
        // Runs last, so initViews sees every view field already assigned.
        initViews();
    }

    @Override
    public void showTelemetrics(final Telemetrics telemetrics) {
        // Hands the call to UiThreadExecutor with an empty id and zero delay, so the base method
        // touches views on the UI thread whatever thread calls it. The parameter is final so that
        // the Runnable can capture it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches the base implementation. A plain call would
                // dispatch back into this override and post again without end.
                TripDetailActivity_.super.showTelemetrics(telemetrics);
            }

        }
        , 0);
    }

    @Override
    public void updateKpiView() {
        // Same pattern for the KPI view: the base updateKpiView runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripDetailActivity_.super.updateKpiView();
            }

        }
        , 0);
    }

    @Override
    public void drawRoadsLines(final ArrayList<String> polyline) {
        // The polyline list is passed by reference into the posted task, so later changes the
        // caller makes to it before the task runs are visible to the drawing.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripDetailActivity_.super.drawRoadsLines(polyline);
            }

        }
        , 0);
    }

    @Override
    public void drawRoadsLinesSnapped(final ArrayList<String> polyline) {
        // Same UI-thread handoff for the snapped variant of the road drawing.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TripDetailActivity_.super.drawRoadsLinesSnapped(polyline);
            }

        }
        , 0);
    }

    @Override
    public void loadTripRoads() {
        // Returns at once and runs the base loadTripRoads on a BackgroundExecutor thread, with an
        // empty id, no delay and an empty serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TripDetailActivity_.super.loadTripRoads();
                } catch (Throwable e) {
                    // Any Throwable, Errors included, goes to the default uncaught-exception
                    // handler, so a failure follows the app's normal crash path instead of
                    // stopping inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void loadTripRoadsSnapped() {
        // Same background dispatch and error forwarding for the snapped road loader.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    TripDetailActivity_.super.loadTripRoadsSnapped();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder whose intent targets TripDetailActivity_. It remembers a source fragment so that a
     * result can be delivered back to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TripDetailActivity_.IntentBuilder_>
    {

        /**
         * Either fragment_ or fragmentSupport_ is set, depending on the constructor used. Both
         * stay null when the builder is built from a Context.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TripDetailActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the builder's context, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), TripDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TripDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The options overload on Fragment needs API 16 (JELLY_BEAN). Older versions
                    // launch without lastOptions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        // ActivityCompat passes lastOptions in a way that works across API levels.
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is dropped and the activity is only started.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // Returns a PostActivityStarter bound to the builder's context for any follow-up after
            // the launch.
            return new PostActivityStarter(context);
        }

    }

}
