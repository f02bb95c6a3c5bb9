/*
 * Adds view binding, click wiring and main-thread dispatch to OverallScoreFragment. In onCreate,
 * the fragment makes its own OnViewChangedNotifier current so that init_ registers the fragment as
 * a listener and sets appLib. onCreateView keeps the parent's view or inflates the fleet overall
 * score layout. onViewCreated then fires onViewChanged, which binds the view fields, attaches the
 * info click listeners and calls initViews. onDestroyView clears all of those fields again. Dialog
 * calls run at once on the main thread and are posted to it from other threads, while both update
 * methods are always posted.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class OverallScoreFragment_
    extends OverallScoreFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * This notifier is current only during onCreate, so registration in init_ lands here. It fires
     * once for each view creation, in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds the root view returned by onCreateView. It is null before that and again after
     * onDestroyView, and while it is null internalFindViewById returns null for every id.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved here and restored after super.onCreate. This keeps this
        // fragment's notifier from staying current for registrations made later elsewhere.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so appLib is already set when the parent's onCreate
        // runs.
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
        // The parent may supply its own view. Only when it returns null is the fleet layout
        // inflated, with attachToRoot false because the framework adds the returned view to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_overall_score_fleet, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every field bound in onViewChanged is nulled here so the fragment does not hold the
        // destroyed view hierarchy. The fields are rebound when the next view is created.
        contentView_ = null;
        this.overallScoreView = null;
        this.btdbInfo1 = null;
        this.icSPD = null;
        this.icRoadType = null;
        this.icAcc = null;
        this.icIdleTime = null;
        this.dotsSpeed = null;
        this.dotsRoadType = null;
        this.dotsAcc = null;
        this.kpiContainer = null;
        this.dotsIdleTime = null;
        this.txtScoreDesc = null;
        this.txtScoreValue = null;
        this.txtRatingSpeed = null;
        this.txtRatingRoadType = null;
        this.txtRatingAcc = null;
        this.textIdleTime = null;
        this.txtScoreSpeed = null;
        this.txtScoreRoadType = null;
        this.txtScoreAcc = null;
        this.txtIdleTime = null;
        this.barBg = null;
        this.bar1 = null;
        this.bar2 = null;
        this.bar3 = null;
        this.txtNoData = null;
        this.infoButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the parent's onViewCreated, so the view fields are still unbound during
        // that call. Notifying then invokes onViewChanged with this fragment as the HasViews
        // source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup searches contentView_. An id missing from the inflated layout leaves its
        // field null, and each cast assumes the layout uses the matching view class.
        overallScoreView = ((UsageView) hasViews.internalFindViewById(R.id.overallScoreView));
        btdbInfo1 = ((Button) hasViews.internalFindViewById(R.id.btdbInfo1));
        icSPD = ((TextView) hasViews.internalFindViewById(R.id.icSPD));
        icRoadType = ((TextView) hasViews.internalFindViewById(R.id.icRoadType));
        icAcc = ((TextView) hasViews.internalFindViewById(R.id.icAcc));
        icIdleTime = ((TextView) hasViews.internalFindViewById(R.id.icIdleTime));
        dotsSpeed = ((DotsView) hasViews.internalFindViewById(R.id.dotsSpeed));
        dotsRoadType = ((DotsView) hasViews.internalFindViewById(R.id.dotsRoadType));
        dotsAcc = ((DotsView) hasViews.internalFindViewById(R.id.dotsAcc));
        kpiContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.kpiContainer));
        dotsIdleTime = ((DotsView) hasViews.internalFindViewById(R.id.dotsIdleTime));
        txtScoreDesc = ((TextView) hasViews.internalFindViewById(R.id.txtScoreDesc));
        txtScoreValue = ((TextView) hasViews.internalFindViewById(R.id.txtScoreValue));
        txtRatingSpeed = ((TextView) hasViews.internalFindViewById(R.id.txtRatingSpeed));
        txtRatingRoadType = ((TextView) hasViews.internalFindViewById(R.id.txtRatingRoadType));
        txtRatingAcc = ((TextView) hasViews.internalFindViewById(R.id.txtRatingAcc));
        textIdleTime = ((TextView) hasViews.internalFindViewById(R.id.textIdleTime));
        txtScoreSpeed = ((TextView) hasViews.internalFindViewById(R.id.txtScoreSpeed));
        txtScoreRoadType = ((TextView) hasViews.internalFindViewById(R.id.txtScoreRoadType));
        txtScoreAcc = ((TextView) hasViews.internalFindViewById(R.id.txtScoreAcc));
        txtIdleTime = ((TextView) hasViews.internalFindViewById(R.id.txtIdleTime));
        barBg = ((View) hasViews.internalFindViewById(R.id.barBg));
        bar1 = ((View) hasViews.internalFindViewById(R.id.bar1));
        bar2 = ((View) hasViews.internalFindViewById(R.id.bar2));
        bar3 = ((View) hasViews.internalFindViewById(R.id.bar3));
        txtNoData = ((TextView) hasViews.internalFindViewById(R.id.txtNoData));
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_overall_info_button));
        // The null checks let the layout omit either button. Both btdbInfo1 and the floating info
        // button open the same showInfo.
        if (btdbInfo1 != null) {
            btdbInfo1.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OverallScoreFragment_.this.showInfo();
                }

            });
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OverallScoreFragment_.this.showInfo();
                }

            });
        }
        // initViews is called last, so it sees every field bound and both listeners attached.
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent method runs at once. From any other thread it is posted to
        // the UI thread with no delay, so this call returns before the dialog appears.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OverallScoreFragment_.super.showProgressDialog(reqCode, message);
                }

            }, 0);
        }
    }

    @Override
    public void dismissDefaultProgressDialog() {
        // Uses the same main-thread check as showProgressDialog. The dismissal is deferred only
        // when the caller is off the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDefaultProgressDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OverallScoreFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        // Uses the same dispatch as the other dialog methods, so the fragment and tag are captured
        // and passed unchanged if posting is needed.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    OverallScoreFragment_.super.dismissDialog(dialogFragment, tag);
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
                    OverallScoreFragment_.super.dismissDialog(tag);
                }

            }, 0);
        }
    }

    @Override
    public void updateView(final JSONObject customerInfos) {
        // Unlike the dialog methods, this always posts, even when called on the main thread, so
        // the parent's updateView runs on a later pass of the main loop. The same JSONObject
        // reference is read at that point, so changes made to it after the call will show.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverallScoreFragment_.super.updateView(customerInfos);
            }

        }, 0);
    }

    @Override
    public void fleetupdateView(final JSONObject customerInfos) {
        // Deferred exactly like updateView, so the parent's fleetupdateView also runs on a later
        // pass of the main loop.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverallScoreFragment_.super.fleetupdateView(customerInfos);
            }

        }, 0);
    }

    /**
     * The args bundle is filled through the FragmentBuilder base methods and attached to the
     * fragment in build.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, OverallScoreFragment>
    {


        @Override
        public OverallScoreFragment build() {
            OverallScoreFragment_ fragment_ = new OverallScoreFragment_();
            // Arguments go on before the fragment is returned, because the framework does not
            // allow setArguments once a fragment is attached. Building OverallScoreFragment_
            // rather than the parent class is what brings in the binding and dispatch above.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
