/*
 * Wires MainFragment to its layout and to the right threads. onCreate registers the fragment with
 * its own view-change notifier, and onCreateView inflates fragment_main when the parent returns no
 * view. onViewCreated then fires that notifier, so onViewChanged binds every view field, attaches
 * click handlers and calls afterViews. The dialog helpers call straight through on the main thread
 * and post to it from other threads, while reloadData and sendLog move the parent's work to a
 * background thread. onDestroyView drops all view references, and FragmentBuilder_ creates
 * instances that carry an argument Bundle.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainFragment_
    extends MainFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this fragment; onCreate makes it current only while init_ registers the
     * listener, and onViewCreated fires it to trigger onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; every lookup goes through it, so it must be set before
     * onViewChanged, and onDestroyView clears it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in first so the registration in init_ lands on it,
        // and the previous one is restored afterwards for later registrations elsewhere. init_
        // runs before super.onCreate, so appLib is already set when the parent's onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView rather than throwing, which is
        // why bound fields can be null. The cast is unchecked, so a wrong target type fails at the
        // caller's assignment.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may supply its own view, and fragment_main is inflated only when it returns
        // null. attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing the root and every bound field after the parent's teardown stops the fragment
        // from holding the destroyed view tree; these fields stay null until the next
        // onViewChanged.
        super.onDestroyView();
        contentView_ = null;
        passcode_layout = null;
        setting_layout = null;
        gps_wifi_snap_layout = null;
        send_log = null;
        language_item = null;
        distance_and_speed_item = null;
        date_item = null;
        time_item = null;
        passcodeSwitch = null;
        settingsLayout = null;
        contractsLayout = null;
        wifiSwitch = null;
        gpsSwitch = null;
        snapToRoadSwitch = null;
        gpsContainer = null;
        wifiContainer = null;
        snapToRoadsContainer = null;
        obdSeparator = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity() is already available at this point of onCreate, so appLib is tied to the
        // host activity.
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the parent's onViewCreated and after contentView_ is set, so the lookups in
        // onViewChanged can find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MainFragment_.FragmentBuilder_ builder() {
        return new MainFragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Each field is found by id, and a missing id leaves that field null rather than failing.
        passcode_layout = ((RelativeLayout) hasViews.internalFindViewById(R.id.passcode_layout));
        setting_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.setting_layout));
        gps_wifi_snap_layout = ((LinearLayout) hasViews.internalFindViewById(R.id.gps_wifi_snap_layout));
        send_log = ((TextView) hasViews.internalFindViewById(R.id.send_log));
        language_item = ((LinearLayout) hasViews.internalFindViewById(R.id.language_item));
        distance_and_speed_item = ((LinearLayout) hasViews.internalFindViewById(R.id.distance_and_speed_item));
        date_item = ((LinearLayout) hasViews.internalFindViewById(R.id.date_item));
        time_item = ((LinearLayout) hasViews.internalFindViewById(R.id.time_item));
        passcodeSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.passcode_switch));
        settingsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.settings_list));
        contractsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.contracts_list));
        wifiSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.wifionly_switch));
        gpsSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.nogps_switch));
        snapToRoadSwitch = ((SwitchCompat) hasViews.internalFindViewById(R.id.snaptoroads_switch));
        gpsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.gpsContainer));
        wifiContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.wifiContainer));
        snapToRoadsContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.snapToRoadsContainer));
        obdSeparator = hasViews.internalFindViewById(R.id.obdSeparator);
        // The two terms views only need click handlers, so they are kept local.
        View view_mycobra_terms = hasViews.internalFindViewById(R.id.mycobra_terms);
        View view_google_terms = hasViews.internalFindViewById(R.id.google_terms);
        // Listeners go only on views that exist, and each one forwards to the matching
        // MainFragment handler.
        if (language_item!= null) {
            language_item.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MainFragment_.this.languageClick(view);
                }

            }
            );
        }
        if (distance_and_speed_item!= null) {
            distance_and_speed_item.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MainFragment_.this.distanceClick(view);
                }

            }
            );
        }
        if (date_item!= null) {
            date_item.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MainFragment_.this.dateClick(view);
                }

            }
            );
        }
        if (time_item!= null) {
            time_item.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MainFragment_.this.timeClick(view);
                }

            }
            );
        }
        if (view_mycobra_terms!= null) {
            view_mycobra_terms.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MainFragment_.this.cobraTermsClick();
                }

            }
            );
        }
        if (view_google_terms!= null) {
            view_google_terms.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MainFragment_.this.googleTermsClick();
                }

            }
            );
        }
        if (send_log!= null) {
            send_log.setOnClickListener(new View.OnClickListener() {


                public void onClick(View view) {
                    MainFragment_.this.sendLogClick();
                }

            }
            );
        }
        // afterViews runs last, once every field is bound and every listener is set.
        afterViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only info_button is handled here, and it is reported as consumed with true; other items
        // go to the parent, whose result is returned.
        int itemId_ = item.getItemId();
        boolean onOptionsItemSelected_ = true;
        if (itemId_ == R.id.info_button) {
            infoButton();
        } else {
            onOptionsItemSelected_ = super.onOptionsItemSelected(item);
        }
        return onOptionsItemSelected_;
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the parent method runs at once. From any other thread it is posted to
        // the main thread with no delay, so this call returns before the dialog appears. The three
        // dismiss methods below follow the same rule.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    MainFragment_.super.showProgressDialog(reqCode, message);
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


                public void run() {
                    MainFragment_.super.dismissDefaultProgressDialog();
                }

            }
            , 0L);
        }
    }

    @Override
    public void dismissDialog(final DialogFragment dialogFragment, final String tag) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.dismissDialog(dialogFragment, tag);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    MainFragment_.super.dismissDialog(dialogFragment, tag);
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


                public void run() {
                    MainFragment_.super.dismissDialog(tag);
                }

            }
            , 0L);
        }
    }

    @Override
    public void onEventBackgroundThread(final MainFragment.OnReloadEnds event) {
        // Whatever thread delivers the event, the parent handler is posted to the main thread, so
        // it may touch views; it runs after this method returns.
        UiThreadExecutor.runTask("", new Runnable() {


            public void run() {
                MainFragment_.super.onEventBackgroundThread(event);
            }

        }
        , 0L);
    }

    @Override
    public void reloadData() {
        // The parent's reloadData runs on a background thread after a 1000 ms delay, and this
        // method returns at once. Any Throwable goes to the default uncaught-exception handler, as
        // if it had escaped the thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            public void execute() {
                try {
                    MainFragment_.super.reloadData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void sendLog() {
        // Same pattern as reloadData, but with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    MainFragment_.super.sendLog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builder whose entry point is builder(); build returns a new MainFragment_ that carries the
     * collected arguments.
     */
    @SuppressWarnings("unchecked")
    public static class FragmentBuilder_
        extends FragmentBuilder<MainFragment_.FragmentBuilder_, MainFragment>
    {


        @Override
        public MainFragment build() {
            MainFragment_ fragment_ = new MainFragment_();
            // Arguments must be set before the fragment is added, so they are attached right after
            // construction.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
