/*
 * Extends DailyDistanceFragment with view binding, click wiring, the app library, the options menu
 * and main-thread dispatch for several UI methods. onCreate installs this fragment's own notifier
 * while init_ registers the fragment as its listener. onViewCreated then fires that notifier, so
 * onViewChanged looks up each view in the content view, attaches click handlers and finally calls
 * initViews. onDestroyView clears those references so the next view is bound fresh. The nested
 * builder creates instances of this subclass so the same wiring applies.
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
import com.github.mikephil.charting.charts.BarChart;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DailyDistanceFragment_
  extends DailyDistanceFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Holds this fragment as its only listener; it is fired from onViewCreated after each new view
   * is created.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Null before onCreateView and after onDestroyView; while null, internalFindViewById returns
   * null for every id.
   */
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // init_ registers with whichever notifier is current, so this one is swapped in first and the
    // previous one restored afterwards, keeping the registration scoped to this fragment.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate, so appLib and the options-menu flag are already set when the
    // parent's onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    if (contentView_ == null) {
      return null;
    }
    return ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent may supply its own view; the fragment_daily_distance layout is inflated only when
    // it returns null. It is not attached to the container, because the framework adds the
    // returned view itself.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_daily_distance, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // Fields are cleared only after the parent's teardown, so it can still use them. Clearing
    // drops references to the destroyed hierarchy until onViewChanged binds them again.
    super.onDestroyView();
    contentView_ = null;
    dailyDistanceGraph = null;
    txtDailyValue1 = null;
    txtDailyValue2 = null;
    txtDailyValue3 = null;
    selectDateContainer = null;
    btChangeDate = null;
    daySpinner = null;
    monthSpinner = null;
    yearSpinner = null;
    loadingCircle = null;
    infoButton = null;
    btDailyDistanceInfo = null;
    panelDayTable = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    appLib = CobraAppLib_.getInstance_(getActivity());
    // Without this flag onCreateOptionsMenu would not be called for this fragment.
    setHasOptionsMenu(true);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Any lookup yields null if the id is absent from the current view; the casts assume the
    // layout declares these widget types.
    dailyDistanceGraph = ((BarChart) hasViews.internalFindViewById(R.id.dailyDistanceGraph));
    txtDailyValue1 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue1));
    txtDailyValue2 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue2));
    txtDailyValue3 = ((TextView) hasViews.internalFindViewById(R.id.txtDailyValue3));
    selectDateContainer = hasViews.internalFindViewById(R.id.selectDateContainer);
    btChangeDate = ((Button) hasViews.internalFindViewById(R.id.btChangeDate));
    daySpinner = ((Spinner) hasViews.internalFindViewById(R.id.daySpinner));
    monthSpinner = ((Spinner) hasViews.internalFindViewById(R.id.monthSpinner));
    yearSpinner = ((Spinner) hasViews.internalFindViewById(R.id.yearSpinner));
    loadingCircle = ((ProgressBar) hasViews.internalFindViewById(R.id.loadingCircle));
    infoButton = ((FloatingActionButton) hasViews.internalFindViewById(R.id.bh_daily_info_button));
    btDailyDistanceInfo = ((Button) hasViews.internalFindViewById(R.id.btDailyDistanceInfo));
    panelDayTable = ((LinearLayout) hasViews.internalFindViewById(R.id.panelDayTable));
    // Handlers are attached only to buttons that were found. Both info buttons lead to showInfo.
    if (btChangeDate!= null) {
      btChangeDate.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          DailyDistanceFragment_.this.changeDateClicked();
        }

      }

      );
    }
    if (btDailyDistanceInfo!= null) {
      btDailyDistanceInfo.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          DailyDistanceFragment_.this.showInfo();
        }

      }

      );
    }
    if (infoButton!= null) {
      infoButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          DailyDistanceFragment_.this.showInfo();
        }

      }

      );
    }
    // Called last, once every field is bound and every handler is attached.
    initViews();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_driving_behaviour, menu);
    // Captured before super runs, so the parent's menu handling can already use findMenuItem.
    findMenuItem = menu.findItem(R.id.bhFindMenuItem);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void showProgressDialog(final int reqCode, final String message) {
    // Direct call on the main thread. From any other thread the call is posted through
    // UiThreadExecutor with zero delay, so this method returns before the parent's
    // showProgressDialog has run.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.showProgressDialog(reqCode, message);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        @Override
        public void run() {
          DailyDistanceFragment_.super.showProgressDialog(reqCode, message);
        }

      }

      , 0);
    }
  }

  @Override
  public void dismissDefaultProgressDialog() {
    // Same main-thread dispatch as showProgressDialog; off the main thread the dismissal happens
    // later.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.dismissDefaultProgressDialog();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        @Override
        public void run() {
          DailyDistanceFragment_.super.dismissDefaultProgressDialog();
        }

      }

      , 0);
    }
  }

  @Override
  public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
    // Same dispatch; dialogFragment and tag are final so the posted task can capture them.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.dismissDialog(dialogFragment, tag);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        @Override
        public void run() {
          DailyDistanceFragment_.super.dismissDialog(dialogFragment, tag);
        }

      }

      , 0);
    }
  }

  @Override
  public void dismissDialog(final String tag) {
    // Same dispatch as the other dialog methods.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.dismissDialog(tag);
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        @Override
        public void run() {
          DailyDistanceFragment_.super.dismissDialog(tag);
        }

      }

      , 0);
    }
  }

  @Override
  public void updateGraph() {
    // Same dispatch, so graph updates from background threads reach the chart on the main thread.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.updateGraph();
    } else {
      UiThreadExecutor.runTask("", new Runnable() {


        @Override
        public void run() {
          DailyDistanceFragment_.super.updateGraph();
        }

      }

      , 0);
    }
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, DailyDistanceFragment>
  {


    @Override
    public DailyDistanceFragment build() {
      // The arguments collected by FragmentBuilder are set on the new fragment before it is
      // returned.
      DailyDistanceFragment_ fragment_ = new DailyDistanceFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

  }

}
