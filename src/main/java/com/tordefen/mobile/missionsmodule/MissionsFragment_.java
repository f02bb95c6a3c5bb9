/*
 * Subclass of MissionsFragment that wires up its views and threading at runtime. onCreate installs
 * this fragment's own notifier while init_ registers the fragment as a view-change listener and
 * fetches the shared app library, then puts the previous notifier back. onCreateView keeps the
 * root in contentView_, onViewCreated fires the notifier, and onViewChanged looks up each widget
 * by id, attaches click handlers and calls initializeViews. Dialog and alert methods are
 * overridden so the parent's UI work runs on the main thread, and onDestroyView drops every view
 * reference.
 */
package com.tordefen.mobile.missionsmodule;

import android.os.Bundle;
import android.os.Looper;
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

/**
 * Create instances through builder() or the no-argument constructor. FragmentBuilder_.build()
 * attaches the accumulated argument Bundle before returning the fragment.
 */
public final class MissionsFragment_ extends MissionsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned by onCreateView. internalFindViewById searches only under it, so lookups
     * made before view creation or after onDestroyView give null.
     */
    private View contentView_;
    /**
     * Notifier owned by this fragment. It holds the listener registered in init_ and is fired once
     * for each view creation, from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MissionsFragment_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Swapping in this fragment's notifier makes the static registerOnViewChangedListener call
        // in init_ attach to it rather than to whichever notifier was current. Restoring
        // afterwards leaves the global notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so appLib is already assigned when the parent's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null instead of failing when no view exists, so fields bound from it are null
        // rather than causing an exception.
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    private void init_(Bundle savedInstanceState)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The library is looked up with the hosting activity, which is available here because
        // onCreate follows attachment.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The parent's onCreateView is tried first. Only when it returns null is the missions
        // modes layout inflated, with attachToRoot false because the fragment manager adds the
        // view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if(contentView_ == null)
            contentView_ = inflater.inflate(R.layout.fragment_missions_modes, container, false);
        return contentView_;
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing these fields after super.onDestroyView lets the old views be collected while
        // the fragment instance lives on. onViewChanged reassigns them when a new view is created.
        contentView_ = null;
        modesList = null;
        update_date = null;
        filter_layout = null;
        status_item = null;
        dateFrom_item = null;
        dateTo_item = null;
        loadmore_layout = null;
        txtLoadMore = null;
        filter_reset_layout = null;
        btFilterReset = null;
        noDatFound_layout = null;
        cv_filter_separator = null;
        mode_icon = null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // This runs after super.onViewCreated, so onViewChanged searches the view already stored
        // in contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews)
    {
        // Each lookup gives null if the layout lacks that id. The casts assume the listed widget
        // types.
        modesList = (LinearLayout)hasViews.internalFindViewById(R.id.modes_list);
        update_date = (TextView)hasViews.internalFindViewById(R.id.update_date);
        filter_layout = (LinearLayout)hasViews.internalFindViewById(R.id.filter_layout);
        status_item = (LinearLayout)hasViews.internalFindViewById(R.id.status_item);
        dateFrom_item = (LinearLayout)hasViews.internalFindViewById(R.id.dateFrom_item);
        dateTo_item = (LinearLayout)hasViews.internalFindViewById(R.id.dateTo_item);
        loadmore_layout = (LinearLayout)hasViews.internalFindViewById(R.id.loadmore_layout);
        txtLoadMore = (TextView)hasViews.internalFindViewById(R.id.txtLoadMore);
        filter_reset_layout = (LinearLayout)hasViews.internalFindViewById(R.id.filter_reset_layout);
        btFilterReset = (Button)hasViews.internalFindViewById(R.id.btFilterReset);
        noDatFound_layout = (LinearLayout)hasViews.internalFindViewById(R.id.noDatFound_layout);
        cv_filter_separator = hasViews.internalFindViewById(R.id.cv_filter_separator);
        mode_icon = (TextView)hasViews.internalFindViewById(R.id.mode_icon);
        // Handlers are attached only to views that were found. Each one passes the clicked view to
        // the matching parent method.
        if(btFilterReset != null)
            btFilterReset.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    resetClick(view);
                }

            });
        if(txtLoadMore != null)
            txtLoadMore.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    loadmoreClick(view);
                }

            });
        if(status_item != null)
            status_item.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    statusClick(view);
                }

            });
        if(dateFrom_item != null)
            dateFrom_item.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    dateFromClick(view);
                }

            });
        if(dateTo_item != null)
            dateTo_item.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    dateToClick(view);
                }

            });
        // initializeViews runs last, once every field and click handler is in place.
        initializeViews();
    }

    public void showProgressDialog(final int reqCode, final String message)
    {
        // On the main thread the parent method runs at once. From any other thread the call is
        // posted to the main thread with zero delay, so this method returns before the dialog
        // appears.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.showProgressDialog(reqCode, message);
        else
            UiThreadExecutor.runTask("", new Runnable() {

                public void run()
                {
                    MissionsFragment_.super.showProgressDialog(reqCode, message);
                }

            }, 0L);
    }

    public void dismissDefaultProgressDialog()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.dismissDefaultProgressDialog();
        else
            UiThreadExecutor.runTask("", new Runnable() {

                public void run()
                {
                    MissionsFragment_.super.dismissDefaultProgressDialog();
                }

            }, 0L);
    }

    /**
     * Parameters are final so the posted Runnable can capture them. Threading follows the same
     * rule as showProgressDialog(int, String).
     */
    public void dismissDialog(final DialogFragment dialogFragment, final String tag)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.dismissDialog(dialogFragment, tag);
        else
            UiThreadExecutor.runTask("", new Runnable() {

                public void run()
                {
                    MissionsFragment_.super.dismissDialog(dialogFragment, tag);
                }

            }, 0L);
    }

    public void dismissDialog(final String tag)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.dismissDialog(tag);
        else
            UiThreadExecutor.runTask("", new Runnable() {

                public void run()
                {
                    MissionsFragment_.super.dismissDialog(tag);
                }

            }, 0L);
    }

    void showProgressDialog(final String msg)
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.showProgressDialog(msg);
        else
            UiThreadExecutor.runTask("", new Runnable() {

                public void run()
                {
                    MissionsFragment_.super.showProgressDialog(msg);
                }

            }, 0L);
    }

    void dismissProgressDialog()
    {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.dismissProgressDialog();
        else
            UiThreadExecutor.runTask("", new Runnable() {

                public void run()
                {
                    MissionsFragment_.super.dismissProgressDialog();
                }

            }, 0L);
    }

    public void onEventBackgroundThread(final MissionsFragment.UpdateInfobar event)
    {
        // Always posted, even when called on the main thread, so the parent's handler runs on the
        // UI thread at a later point.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                MissionsFragment_.super.onEventBackgroundThread(event);
            }

        }, 0L);
    }

    void showAlertError(final Exception x)
    {
        // Unlike the dialog methods, there is no thread check: the alert is always queued,
        // including from the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                MissionsFragment_.super.showAlertError(x);
            }

        }, 0L);
    }

    void showAlertError(final String x)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                MissionsFragment_.super.showAlertError(x);
            }

        }, 0L);
    }

    /**
     * Builder whose build() returns a MissionsFragment_ typed as MissionsFragment. The args Bundle
     * it fills comes from FragmentBuilder.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, MissionsFragment>
    {

        public MissionsFragment build()
        {
            MissionsFragment_ fragment_ = new MissionsFragment_();
            // Arguments are attached right after construction, before the caller can add the
            // fragment.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_()
        {
        }
    }

}
