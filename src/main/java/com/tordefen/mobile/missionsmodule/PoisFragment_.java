/*
 * Completes PoisFragment at runtime. onCreate registers it with its own view-change notifier and
 * fetches appLib. onCreateView inflates fragment_pois_modes when the base returns no view, and
 * onViewCreated fires onViewChanged, which binds the five view fields and calls initializeViews.
 * The dialog and alert methods run their base versions on the main thread: inline when already
 * there for the dialog methods, always posted through UiThreadExecutor for the event and alert
 * methods. onDestroyView clears every view reference, and builder() creates instances carrying
 * arguments.
 */
package com.tordefen.mobile.missionsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PoisFragment_
    extends PoisFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_, so registerOnViewChangedListener attaches
        // this fragment to its own notifier. The previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_pois_modes, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The instance is retained across configuration changes, so these references are dropped
        // here to avoid holding a destroyed hierarchy. onViewChanged binds them again for the next
        // view.
        contentView_ = null;
        modesList = null;
        update_date = null;
        mode_icon = null;
        txtMission = null;
        txtPoisNumber = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set before super.onCreate, so appLib is ready when the base class and later callbacks
        // use it.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PoisFragment_.FragmentBuilder_ builder() {
        return new PoisFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        modesList = ((LinearLayout) hasViews.internalFindViewById(R.id.modes_list));
        update_date = ((TextView) hasViews.internalFindViewById(R.id.update_date));
        mode_icon = ((TextView) hasViews.internalFindViewById(R.id.mode_icon));
        txtMission = ((TextView) hasViews.internalFindViewById(R.id.txtMission));
        txtPoisNumber = ((TextView) hasViews.internalFindViewById(R.id.txtPoisNumber));
        // Runs on every view creation, including after a configuration change on the retained
        // instance, rebuilding the list from the arguments each time.
        initializeViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // When already on the main thread the base runs inline, which keeps initializeViews'
        // show-then-dismiss order. Other threads post with zero delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    PoisFragment_.super.showProgressDialog(reqCode, message);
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
                    PoisFragment_.super.dismissDefaultProgressDialog();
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
                    PoisFragment_.super.dismissDialog(dialogFragment, tag);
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
                    PoisFragment_.super.dismissDialog(tag);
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
                    PoisFragment_.super.showProgressDialog(msg);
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
                    PoisFragment_.super.dismissProgressDialog();
                }
            }, 0L);
        }
    }

    @Override
    public void onEventBackgroundThread(final PoisFragment.UpdateInfobar event) {
        // Always posted, even from the main thread, so the toolbar refresh happens on a later
        // main-loop pass.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PoisFragment_.super.onEventBackgroundThread(event);
            }
        }, 0L);
    }

    @Override
    void showAlertError(final Exception x) {
        // Always posted rather than run inline; the base method then checks isResumed when it
        // actually runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PoisFragment_.super.showAlertError(x);
            }
        }, 0L);
    }

    @Override
    void showAlertError(final String x) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PoisFragment_.super.showAlertError(x);
            }
        }, 0L);
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<PoisFragment_.FragmentBuilder_, PoisFragment>
    {


        @Override
        public PoisFragment build() {
            // The builder's accumulated args become the fragment's arguments, which
            // initializeViews reads.
            PoisFragment_ fragment_ = new PoisFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
