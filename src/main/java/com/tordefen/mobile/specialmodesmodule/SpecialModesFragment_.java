/*
 * Extends SpecialModesFragment to connect it to the AndroidAnnotations view-binding and threading
 * runtime. onCreate installs this fragment's notifier so that init_ can register the fragment as a
 * view-change listener and set appLib. onViewCreated later fires that notifier, which looks up
 * each bound widget and then calls initializeViews. The UI-facing overrides run the superclass
 * method on the main thread, while changePrivacyStatus runs on a background executor.
 * onDestroyView clears the view references, and the next view creation fills them again.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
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

public final class SpecialModesFragment_
    extends com.tordefen.mobile.specialmodesmodule.SpecialModesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView and the only tree that internalFindViewById searches. It is null
     * before the view is created and after onDestroyView, and lookups then return null.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this fragment's notifier the current static one and returns the
        // old one, so the registration inside init_ lands on onViewChangedNotifier_. Putting the
        // old one back afterwards keeps later registrations by other components out of this
        // fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // init_ runs first, so appLib is already set while the superclass onCreate executes.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to build the view; the default layout is inflated
        // only when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_special_modes, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these stops the fragment from holding on to the destroyed view hierarchy;
        // onViewChanged assigns them again when a new view is created.
        contentView_ = null;
        modesList = null;
        update_date = null;
        privacymode_layout = null;
        privacymode_description = null;
        mode_icon = null;
        privacymode_title = null;
        privacymode_switch = null;
    }

    private void init_(Bundle savedInstanceState) {
        // This works only because onCreate installed onViewChangedNotifier_ as the current
        // notifier just before init_ runs.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged after super.onViewCreated has run, so the bound fields are filled
        // before initializeViews uses them.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups go through internalFindViewById, so an id that is absent from the layout gives a
        // null field rather than an exception.
        modesList = ((LinearLayout) hasViews.internalFindViewById(R.id.modes_list));
        update_date = ((TextView) hasViews.internalFindViewById(R.id.update_date));
        privacymode_layout = ((RelativeLayout) hasViews.internalFindViewById(R.id.privacymode_layout));
        privacymode_description = ((TextView) hasViews.internalFindViewById(R.id.privacymode_description));
        mode_icon = ((TextView) hasViews.internalFindViewById(R.id.mode_icon));
        privacymode_title = ((TextView) hasViews.internalFindViewById(R.id.privacymode_title));
        privacymode_switch = ((SwitchCompat) hasViews.internalFindViewById(R.id.privacymode_switch));
        initializeViews();
    }

    @Override
    public void showProgressDialog(final int reqCode, final String message) {
        // On the main thread the superclass method runs at once. From any other thread it is
        // posted to the UI thread with zero delay, and the caller returns before it runs. The
        // dialog and privacy-mode overrides below follow the same pattern.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showProgressDialog(reqCode, message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SpecialModesFragment_.super.showProgressDialog(reqCode, message);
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
                    SpecialModesFragment_.super.dismissDefaultProgressDialog();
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
                    SpecialModesFragment_.super.dismissDialog(dialogFragment, tag);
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
                    SpecialModesFragment_.super.dismissDialog(tag);
                }

            }, 0L);
        }
    }

    @Override
    public void showPrivacyMode(final boolean result) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showPrivacyMode(result);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    SpecialModesFragment_.super.showPrivacyMode(result);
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
                    SpecialModesFragment_.super.showProgressDialog(msg);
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
                    SpecialModesFragment_.super.dismissProgressDialog();
                }

            }, 0L);
        }
    }

    @Override
    public void onEventBackgroundThread(final SpecialModesFragment.UpdateInfobar event) {
        // Unlike the overrides above, this always posts, even from the main thread, so the
        // superclass handler runs later rather than inline. Both showAlertError overloads do the
        // same.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SpecialModesFragment_.super.onEventBackgroundThread(event);
            }

        }
        , 0L);
    }

    @Override
    void showAlertError(final Exception x) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SpecialModesFragment_.super.showAlertError(x);
            }

        }
        , 0L);
    }

    @Override
    void showAlertError(final String x) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SpecialModesFragment_.super.showAlertError(x);
            }

        }
        , 0L);
    }

    @Override
    public void changePrivacyStatus() {
        // Runs the superclass method on the BackgroundExecutor pool with zero delay and an empty
        // id and serial, so the caller returns at once and the UI thread is not blocked.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SpecialModesFragment_.super.changePrivacyStatus();
                } catch (Throwable e) {
                    // Throwables go to the default uncaught-exception handler, so a failure is
                    // reported as it would be on an ordinary thread instead of being lost inside
                    // the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, SpecialModesFragment>
    {


        @Override
        public SpecialModesFragment build() {
            SpecialModesFragment_ fragment_ = new SpecialModesFragment_();
            // Passes the builder's argument Bundle to the new fragment, where getArguments returns
            // it.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
