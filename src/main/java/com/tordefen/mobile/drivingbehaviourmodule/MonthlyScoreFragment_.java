/*
 * Extends MonthlyScoreFragment to bind its views and click handlers, and to move some UI methods
 * onto the main thread. In onCreate it makes its own OnViewChangedNotifier current while init_
 * registers this fragment as a listener, then restores the previous notifier. onCreateView falls
 * back to inflating fragment_monthly_score, and onViewCreated then fires the notifier. That runs
 * onViewChanged, which looks up every view by id, attaches listeners and calls initViews;
 * onDestroyView clears those fields again. Dialog, progress and graph methods called off the main
 * thread are posted to it, and builder() creates instances carrying arguments.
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
import com.github.mikephil.charting.charts.LineChart;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MonthlyScoreFragment_
    extends MonthlyScoreFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned by onCreateView; internalFindViewById searches only inside it, so every
     * lookup yields null before onCreateView and after onDestroyView.
     */
    private View contentView_;
    /**
     * Notifier owned by this instance; it only receives listeners because onCreate makes it
     * current while init_ registers.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this instance's notifier current routes the registration in init_ to it;
        // restoring previousNotifier afterwards keeps other instances' registrations apart.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so appLib is already assigned and the options-menu
        // flag set when the superclass onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked"
    })
    @Override
    public<T
        extends View>
    T internalFindViewById(int id) {
        // The unchecked cast lets the caller's expected type decide T; a view of another type
        // fails with ClassCastException at the call site.
        return ((T)((contentView_ == null)?null:contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass wins; otherwise the layout is inflated with attachToRoot
        // false, because the fragment manager attaches the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_monthly_score, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every view field means the fragment object, which can outlive its view, holds
        // no references into the destroyed hierarchy.
        contentView_ = null;
        monthlyScoreGraph = null;
        txtDailyValue1 = null;
        txtDailyValue2 = null;
        txtDailyValue3 = null;
        selectDateContainer = null;
        btChangeDate = null;
        monthsDataContainer = null;
        monthSpinner = null;
        yearSpinner = null;
        loadingCircle = null;
        btMonthlyScoreInfo = null;
        infoButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
        // Without this flag the framework would not call onCreateOptionsMenu below.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has stored contentView_, so the lookups in onViewChanged find
        // the inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MonthlyScoreFragment_.FragmentBuilder_ builder() {
        return new MonthlyScoreFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks the id, and the field then stays null.
        monthlyScoreGraph = ((LineChart) hasViews.internalFindViewById(R.id.monthlyScoreGraph));
        txtDailyValue1 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue1));
        txtDailyValue2 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue2));
        txtDailyValue3 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue3));
        selectDateContainer = hasViews.internalFindViewById(R.id.selectDateContainer);
        btChangeDate = ((Button) hasViews.internalFindViewById(R.id.btChangeDate));
        monthsDataContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.monthsDataContainer));
        monthSpinner = ((Spinner) hasViews.internalFindViewById(R.id.monthSpinner));
        yearSpinner = ((Spinner) hasViews.internalFindViewById(R.id.yearSpinner));
        loadingCircle = ((ProgressBar) hasViews.internalFindViewById(R.id.loadingCircle));
        btMonthlyScoreInfo = ((Button) hasViews.internalFindViewById(R.id.btMonthlyScoreInfo));
        infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_monthly_info_button));
        {
            // A listener is attached only when the view exists; btMonthlyScoreInfo and
            // bh_monthly_info_button both lead to showInfo.
            View view = hasViews.internalFindViewById(R.id.btChangeDate);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        changeDateClicked();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.btMonthlyScoreInfo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        showInfo();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.bh_monthly_info_button);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        showInfo();
                    }

                }
                );
            }
        }
        // Called last, once every field and listener is in place.
        initViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_driving_behaviour, menu);
        // Keeps a reference to bhFindMenuItem from the just-inflated menu; findItem gives null if
        // the menu has no such item.
        findMenuItem = menu.findItem(R.id.bhFindMenuItem);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the superclass method runs at once; otherwise UiThreadExecutor posts
        // it with an empty id and no delay, so it runs later and the caller does not wait. The
        // four overrides below follow the same pattern.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    // Calling through MonthlyScoreFragment_.super reaches the superclass body
                    // directly instead of re-entering this override and its thread check.
                    MonthlyScoreFragment_.super.showProgressDialog(reqCode, message);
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
                    MonthlyScoreFragment_.super.dismissDefaultProgressDialog();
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
                    MonthlyScoreFragment_.super.dismissDialog(dialogFragment, tag);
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
                    MonthlyScoreFragment_.super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    @Override
    public void updateGraph() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateGraph();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MonthlyScoreFragment_.super.updateGraph();
                }

            }, 0L);
        }
    }

    /**
     * Collects fragment arguments in the inherited args bundle; build returns this subclass, so
     * the view binding above applies to the result.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<MonthlyScoreFragment_.FragmentBuilder_, MonthlyScoreFragment>
    {


        @Override
        public MonthlyScoreFragment build() {
            MonthlyScoreFragment_ fragment_ = new MonthlyScoreFragment_();
            // Arguments are attached before the fragment is handed out, since they must be set
            // before it is added.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
