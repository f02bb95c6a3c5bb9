/*
 * Subclass that binds AverageScoreFragment to its layout and lifecycle. onCreate registers this
 * instance with its own view-change notifier, and onCreateView inflates the layout. onViewCreated
 * then fires the notifier, so onViewChanged looks up every view field, sets the info click
 * handlers and calls initViews. onDestroyView drops the content view and all view fields,
 * updateView and the dialog helpers are routed to the main thread, and FragmentBuilder_ creates
 * instances with arguments.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.github.mikephil.charting.charts.LineChart;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class AverageScoreFragment_
    extends AverageScoreFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    /**
     * The notifier is swapped in only while init_ runs, so registerOnViewChangedListener attaches
     * this fragment to its own notifier, and the previous notifier is restored afterwards. init_
     * runs before super.onCreate so that appLib is set first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null before onCreateView and after onDestroyView, because contentView_ is null at
     * those times.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    /**
     * A view from the superclass takes precedence; otherwise the layout is inflated without
     * attaching it, because the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_average_score, container, false);
        }
        return contentView_;
    }

    /**
     * Clearing the view fields lets the retained instance let go of the destroyed hierarchy; they
     * are bound again at the next onViewChanged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        car1 = null;
        car2 = null;
        btAverageScoreInfo = null;
        icCar11 = null;
        icCar12 = null;
        icCar21 = null;
        icCar22 = null;
        icCar31 = null;
        icCar32 = null;
        icCar41 = null;
        icCar42 = null;
        infoButton = null;
        txtCurrentScore = null;
        txtAverageScore = null;
        baseBar = null;
        txtTip1 = null;
        txtTip2 = null;
        weeklyScoreChart = null;
    }

    /**
     * Registers with the current notifier, which onCreate has just set to onViewChangedNotifier_,
     * and fetches the app lib instance for the hosting activity.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    /**
     * Must run after onCreateView has stored contentView_, because the lookups triggered here
     * search it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AverageScoreFragment_.FragmentBuilder_ builder() {
        return new AverageScoreFragment_.FragmentBuilder_();
    }

    /**
     * Each lookup can return null if the id is absent, so click listeners are set only on buttons
     * that exist. initViews comes last because it uses the bound fields.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        car1 = ((TextView) hasViews.internalFindViewById(R.id.car1));
        car2 = ((TextView) hasViews.internalFindViewById(R.id.car2));
        btAverageScoreInfo = ((Button) hasViews.internalFindViewById(R.id.btAverageScoreInfo));
        icCar11 = ((TextView) hasViews.internalFindViewById(R.id.icCar11));
        icCar12 = ((TextView) hasViews.internalFindViewById(R.id.icCar12));
        icCar21 = ((TextView) hasViews.internalFindViewById(R.id.icCar21));
        icCar22 = ((TextView) hasViews.internalFindViewById(R.id.icCar22));
        icCar31 = ((TextView) hasViews.internalFindViewById(R.id.icCar31));
        icCar32 = ((TextView) hasViews.internalFindViewById(R.id.icCar32));
        icCar41 = ((TextView) hasViews.internalFindViewById(R.id.icCar41));
        icCar42 = ((TextView) hasViews.internalFindViewById(R.id.icCar42));
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_average_info_button));
        txtCurrentScore = ((TextView) hasViews.internalFindViewById(R.id.bh_average_txtCurrentScore));
        txtAverageScore = ((TextView) hasViews.internalFindViewById(R.id.bh_average_txtAverageScore));
        baseBar = hasViews.internalFindViewById(R.id.baseBarBg);
        txtTip1 = ((TextView) hasViews.internalFindViewById(R.id.bh_average_tip1));
        txtTip2 = ((TextView) hasViews.internalFindViewById(R.id.bh_average_tip2));
        weeklyScoreChart = ((LineChart) hasViews.internalFindViewById(R.id.averageScoreWeeklyGraph));
        if (infoButton!= null) {
            infoButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AverageScoreFragment_.this.showInfo();
                }

            }
            );
        }
        if (btAverageScoreInfo!= null) {
            btAverageScoreInfo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    AverageScoreFragment_.this.showInfo();
                }

            }
            );
        }
        initViews();
    }

    /**
     * On the main thread the call runs at once; from any other thread it is posted to the main
     * thread with no delay, and the caller returns before it runs. The three dismiss methods below
     * follow the same pattern.
     */
    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {


            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    AverageScoreFragment_.super.showProgressDialog(reqCode, message);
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
                    AverageScoreFragment_.super.dismissDefaultProgressDialog();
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
                    AverageScoreFragment_.super.dismissDialog(dialogFragment, tag);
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
                    AverageScoreFragment_.super.dismissDialog(tag);
                }
            }, 0L);
        }
    }

    /**
     * Always posted, even from the main thread, so the update runs later on the main thread rather
     * than inside the caller, such as the event handler.
     */
    @Override
    public void updateView(final JSONObject customerInfos) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AverageScoreFragment_.super.updateView(customerInfos);
            }
        }, 0L);
    }

    /**
     * Collects arguments through the FragmentBuilder base; build returns this subclass, so the
     * view bindings above are in place.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, AverageScoreFragment>
    {


        /**
         * The builder's argument bundle is applied before the fragment is returned, since
         * arguments must be set before the fragment is added.
         */
        @Override
        public AverageScoreFragment build() {
            AverageScoreFragment_ fragment_ = new AverageScoreFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
