/*
 * Adds view binding, click wiring, an options menu and main-thread dispatch to RoadTypeFragment.
 * onCreate makes this fragment's OnViewChangedNotifier current while init_ registers the listener,
 * sets appLib and enables the options menu. onCreateView keeps the parent's view or inflates the
 * road type layout. onViewCreated fires onViewChanged, which binds the charts, spinners, texts and
 * bars, wires the three buttons and calls initViews. onCreateOptionsMenu inflates the driving
 * behaviour menu and stores the find item. The dialog, day-part and graph methods run at once on
 * the main thread and are posted to it from any other thread.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.github.mikephil.charting.charts.PieChart;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoadTypeFragment_
    extends RoadTypeFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * This notifier is current only while init_ runs inside onCreate. It is fired once per view
     * creation from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds the root view from onCreateView. It is null outside the view's lifetime, and lookups
     * then return null for every id.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saves the current notifier and restores it after super.onCreate, so this fragment's
        // notifier is not left current for unrelated registrations.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so appLib is set and the options menu is already
        // enabled when the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The road type layout is inflated only when the parent returns null. attachToRoot is
        // false because the framework adds the returned view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_road_type, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every field bound in onViewChanged is nulled here so the charts, spinners and texts of
        // the destroyed view are not kept reachable. The next onViewChanged binds them again.
        contentView_ = null;
        this.roadTypeGraph = null;
        this.roadTypeGraphDetail = null;
        this.selectDateContainer = null;
        this.btChangeDate = null;
        this.btRoadTypeScoreInfo = null;
        this.monthSpinner = null;
        this.yearSpinner = null;
        this.loadingCircle = null;
        this.roadTypeDetailsContainer = null;
        this.txtExtraUrbanUsage = null;
        this.txtUrbanUsage = null;
        this.txtMotorwayUsage = null;
        this.txtExtraUrbanComm = null;
        this.txtUrbanComm = null;
        this.txtMotorwayComm = null;
        this.txtMorningDistanceKm = null;
        this.txtAfternoonDistanceKm = null;
        this.txtNightDistanceKm = null;
        this.txtMorningDistanceUsage = null;
        this.barDrivenMorningDistanceUsage = null;
        this.barDrivenMorningDistanceComm = null;
        this.txtAfternoonDistanceUsage = null;
        this.barDrivenAfternoonDistanceUsage = null;
        this.barDrivenAfternoonDistanceComm = null;
        this.txtNightDistanceUsage = null;
        this.barDrivenNightDistanceUsage = null;
        this.barDrivenNightDistanceComm = null;
        this.txtMorningDistanceComm = null;
        this.txtAfternoonDistanceComm = null;
        this.txtNightDistanceComm = null;
        this.txtTotalKm = null;
        this.txtTotalUsage = null;
        this.txtTotalComm = null;
        this.lbRoadType = null;
        this.txtMonthRef = null;
        this.txtUsagePMMotorway = null;
        this.txtCommPMMotorway = null;
        this.txtUsagePMUrban = null;
        this.txtCommPMUrban = null;
        this.txtUsagePMExtraUrban = null;
        this.txtCommPMExtraUrban = null;
        this.infoButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registration goes to the notifier made current in onCreate, so onViewChanged is called
        // when this fragment's view is created.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this call the framework would not invoke onCreateOptionsMenu, and findMenuItem
        // would stay unset.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notification comes after super.onViewCreated, so the parent's onViewCreated runs
        // before any view field is bound.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup searches contentView_, and each cast assumes the layout uses that view
        // class. An id the layout lacks leaves its field null rather than failing here.
        roadTypeGraph = ((PieChart) hasViews.internalFindViewById(R.id.roadTypeGraph));
        roadTypeGraphDetail = ((PieChart) hasViews.internalFindViewById(R.id.roadTypeGraphDetail));
        selectDateContainer = ((View) hasViews.internalFindViewById(R.id.selectDateContainer));
        btChangeDate = ((Button) hasViews.internalFindViewById(R.id.btChangeDate));
        btRoadTypeScoreInfo = ((Button) hasViews.internalFindViewById(R.id.btRoadTypeScoreInfo));
        monthSpinner = ((Spinner) hasViews.internalFindViewById(R.id.monthSpinner));
        yearSpinner = ((Spinner) hasViews.internalFindViewById(R.id.yearSpinner));
        loadingCircle = ((ProgressBar) hasViews.internalFindViewById(R.id.loadingCircle));
        roadTypeDetailsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.roadTypeDetailsContainer));
        txtExtraUrbanUsage = ((TextView) hasViews.internalFindViewById(R.id.txtExtraUrbanUsage));
        txtUrbanUsage = ((TextView) hasViews.internalFindViewById(R.id.txtUrbanUsage));
        txtMotorwayUsage = ((TextView) hasViews.internalFindViewById(R.id.txtMotorwayUsage));
        txtExtraUrbanComm = ((TextView) hasViews.internalFindViewById(R.id.txtExtraUrbanComm));
        txtUrbanComm = ((TextView) hasViews.internalFindViewById(R.id.txtUrbanComm));
        txtMotorwayComm = ((TextView) hasViews.internalFindViewById(R.id.txtMotorwayComm));
        txtMorningDistanceKm = ((TextView) hasViews.internalFindViewById(R.id.txtMorningDistanceKm));
        txtAfternoonDistanceKm = ((TextView) hasViews.internalFindViewById(R.id.txtAfternoonDistanceKm));
        txtNightDistanceKm = ((TextView) hasViews.internalFindViewById(R.id.txtNightDistanceKm));
        txtMorningDistanceUsage = ((TextView) hasViews.internalFindViewById(R.id.txtMorningDistanceUsage));
        barDrivenMorningDistanceUsage = ((View) hasViews.internalFindViewById(R.id.barDrivenMorningDistanceUsage));
        barDrivenMorningDistanceComm = ((View) hasViews.internalFindViewById(R.id.barDrivenMorningDistanceComm));
        txtAfternoonDistanceUsage = ((TextView) hasViews.internalFindViewById(R.id.txtAfternoonDistanceUsage));
        barDrivenAfternoonDistanceUsage = ((View) hasViews.internalFindViewById(R.id.barDrivenAfternoonDistanceUsage));
        barDrivenAfternoonDistanceComm = ((View) hasViews.internalFindViewById(R.id.barDrivenAfternoonDistanceComm));
        txtNightDistanceUsage = ((TextView) hasViews.internalFindViewById(R.id.txtNightDistanceUsage));
        barDrivenNightDistanceUsage = ((View) hasViews.internalFindViewById(R.id.barDrivenNightDistanceUsage));
        barDrivenNightDistanceComm = ((View) hasViews.internalFindViewById(R.id.barDrivenNightDistanceComm));
        txtMorningDistanceComm = ((TextView) hasViews.internalFindViewById(R.id.txtMorningDistanceComm));
        txtAfternoonDistanceComm = ((TextView) hasViews.internalFindViewById(R.id.txtAfternoonDistanceComm));
        txtNightDistanceComm = ((TextView) hasViews.internalFindViewById(R.id.txtNightDistanceComm));
        txtTotalKm = ((TextView) hasViews.internalFindViewById(R.id.txtTotalKm));
        txtTotalUsage = ((TextView) hasViews.internalFindViewById(R.id.txtTotalUsage));
        txtTotalComm = ((TextView) hasViews.internalFindViewById(R.id.txtTotalComm));
        lbRoadType = ((TextView) hasViews.internalFindViewById(R.id.lbRoadType));
        txtMonthRef = ((TextView) hasViews.internalFindViewById(R.id.txtMonthRef));
        txtUsagePMMotorway = ((TextView) hasViews.internalFindViewById(R.id.txtUsagePMMotorway));
        txtCommPMMotorway = ((TextView) hasViews.internalFindViewById(R.id.txtCommPMMotorway));
        txtUsagePMUrban = ((TextView) hasViews.internalFindViewById(R.id.txtUsagePMUrban));
        txtCommPMUrban = ((TextView) hasViews.internalFindViewById(R.id.txtCommPMUrban));
        txtUsagePMExtraUrban = ((TextView) hasViews.internalFindViewById(R.id.txtUsagePMExtraUrban));
        txtCommPMExtraUrban = ((TextView) hasViews.internalFindViewById(R.id.txtCommPMExtraUrban));
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_road_info_button));
        // Each listener is attached only if its view exists. btChangeDate calls changeDateClicked,
        // while btRoadTypeScoreInfo and the floating info button both call showInfo.
        if (btChangeDate != null) {
            btChangeDate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RoadTypeFragment_.this.changeDateClicked();
                }

            });
        }
        if (btRoadTypeScoreInfo != null) {
            btRoadTypeScoreInfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RoadTypeFragment_.this.showInfo();
                }

            });
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RoadTypeFragment_.this.showInfo();
                }

            });
        }
        // initViews is called last, after every field is bound and every listener is attached.
        initViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated and findMenuItem stored before super.onCreateOptionsMenu, so the
        // parent method already sees the item.
        inflater.inflate(R.menu.menu_driving_behaviour, menu);
        // findMenuItem is null if the inflated menu has no item with this id.
        findMenuItem = menu.findItem(R.id.bhFindMenuItem);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent method runs at once. From other threads it is posted to
        // the UI thread with no delay, so this call returns before the dialog is shown.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RoadTypeFragment_.super.showProgressDialog(reqCode, message);
                }

            }, 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Follows the same main-thread check as showProgressDialog, so the dismissal is deferred
        // only when the caller is off the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RoadTypeFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        // Same dispatch: the fragment and tag are captured as final and passed unchanged if the
        // call has to be posted.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RoadTypeFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }, 0);
        }
    }

    @Override
    public void dismissDialog(final String tag) {
        // Same dispatch for dismissal by tag alone.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RoadTypeFragment_.super.dismissDialog(tag);
                }

            }, 0);
        }
    }

    @Override
    public void showDayPartDetails(final String section) {
        // Routed like the dialog methods, so a caller on a background thread can request the
        // section's details, which the parent then shows on the UI thread. On the main thread
        // nothing is deferred.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showDayPartDetails(section);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RoadTypeFragment_.super.showDayPartDetails(section);
                }

            }, 0);
        }
    }

    @Override
    public void updateGraph() {
        // Posting happens only off the main thread. From the main thread the parent's updateGraph
        // runs before this call returns, but from other threads it runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateGraph();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    RoadTypeFragment_.super.updateGraph();
                }

            }, 0);
        }
    }

    /**
     * The args bundle is built up through the FragmentBuilder base methods and attached in build.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, RoadTypeFragment>
    {


        @Override
        public RoadTypeFragment build() {
            RoadTypeFragment_ fragment_ = new RoadTypeFragment_();
            // Arguments are set before the fragment is returned, since the framework rejects
            // setArguments once a fragment is attached. Building RoadTypeFragment_ brings in the
            // binding, menu and dispatch above.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
