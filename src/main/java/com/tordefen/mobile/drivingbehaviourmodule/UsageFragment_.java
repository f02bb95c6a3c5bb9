/*
 * Subclass of UsageFragment that supplies the view binding, click wiring and thread dispatch
 * declared by the base class's annotations. During onCreate it registers itself on its own
 * view-changed notifier. Once the view exists, onViewCreated fires that notifier, which looks up
 * every annotated view, attaches the info click listeners and then calls initViews. Dialog helpers
 * run directly on the main thread and are posted there otherwise, while updateView is always
 * posted. onDestroyView drops the view references so the retained instance holds none of the old
 * views.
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

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class UsageFragment_
    extends UsageFragment
    implements HasViews, OnViewChangedListener
{


    /**
     * Collects the listeners registered during onCreate and notifies them once the content view
     * exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is made the current one only around init_, so the listener registration
        // made there lands on this fragment. The previous notifier is then restored, which means
        // init_ must run between the two swaps.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so every binding below can be
        // null at those times.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is kept if it supplies one. Otherwise fragment_usage is inflated
        // without attaching, because the container adds the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_usage, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // setRetainInstance keeps this object across configuration changes, so clearing these
        // fields stops it referencing views of a destroyed layout. infosData is left in place so
        // the next view can be redrawn.
        contentView_ = null;
        usageView = null;
        lbPercSP = null;
        icDWSP = null;
        icKWS = null;
        txtKWS = null;
        icTK = null;
        txtTK = null;
        icFD = null;
        txtFD = null;
        btdbInfo1 = null;
        barDrivenWithSmartphoneBg = null;
        barDrivenWithSmartphone = null;
        barForecastedBg = null;
        barForecasted = null;
        infoButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Assigned before super.onCreate, so appLib is ready when initViews runs.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only after the view is created, so the lookups find the inflated
        // views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Order matters here: all fields are bound before initViews, which reads them directly.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        usageView = ((UsageView) hasViews.internalFindViewById(R.id.usageView));
        lbPercSP = ((TextView) hasViews.internalFindViewById(R.id.lbPercSP));
        icDWSP = ((TextView) hasViews.internalFindViewById(R.id.icDWSP));
        icKWS = ((TextView) hasViews.internalFindViewById(R.id.icKWS));
        txtKWS = ((TextView) hasViews.internalFindViewById(R.id.txtKWS));
        icTK = ((TextView) hasViews.internalFindViewById(R.id.icTK));
        txtTK = ((TextView) hasViews.internalFindViewById(R.id.txtTK));
        icFD = ((TextView) hasViews.internalFindViewById(R.id.icFD));
        txtFD = ((TextView) hasViews.internalFindViewById(R.id.txtFD));
        btdbInfo1 = ((Button) hasViews.internalFindViewById(R.id.btdbInfo1));
        barDrivenWithSmartphoneBg = hasViews.internalFindViewById(R.id.barDrivenWithSmartphoneBg);
        barDrivenWithSmartphone = hasViews.internalFindViewById(R.id.barDrivenWithSmartphone);
        barForecastedBg = hasViews.internalFindViewById(R.id.barForecastedBg);
        barForecasted = hasViews.internalFindViewById(R.id.barForecasted);
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_usage_info_button));
        {
            // Both ids get a listener that calls showInfo; a null lookup skips the listener.
            View view = hasViews.internalFindViewById(R.id.btdbInfo1);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UsageFragment_.this.showInfo();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.bh_usage_info_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UsageFragment_.this.showInfo();
                    }

                }
                );
            }
        }
        initViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the superclass runs at once. From any other thread the call is posted
        // to the main thread with no delay, so the caller returns before it runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    UsageFragment_.super.showProgressDialog(reqCode, message);
                }
            }
            , 0L);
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
                    UsageFragment_.super.dismissDefaultProgressDialog();
                }
            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment,final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    UsageFragment_.super.dismissDialog(dialogFragment, tag);
                }
            }
            , 0L);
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
                    UsageFragment_.super.dismissDialog(tag);
                }
            }
            , 0L);
        }
    }

    @Override
    public void updateView(final JSONObject customerInfos) {
        // Unlike the dialog helpers, this always posts, even from the main thread, so the update
        // runs after the current message finishes. Both the event handler and the delayed onResume
        // redraw go through here.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UsageFragment_.super.updateView(customerInfos);
            }
        }
        , 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, UsageFragment>
    {


        @Override
        public UsageFragment build() {
            // build returns this subclass so the binding above is in place; args are those
            // collected by the builder.
            UsageFragment_ fragment_ = new UsageFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
