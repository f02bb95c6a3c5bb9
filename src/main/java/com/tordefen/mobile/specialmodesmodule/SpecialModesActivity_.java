/*
 * Binds the special modes toolbar, adds the menu_special_modes items to the options menu, and
 * moves two superclass methods onto other threads. onCreate points the static notifier at this
 * activity's notifier while init_ registers the activity and injects appLib, then sets the layout.
 * That fires onViewChanged, which binds the toolbar and calls initViews. showLoginError is always
 * posted to the UI thread. loadPrivacyStatusData runs on a background task on the "workerThread"
 * serial.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of SpecialModesActivity: injects appLib, sets activity_special_modes, inflates
 * the options menu, binds the toolbar, then runs initViews. SpecialModesModule opens this class.
 */
public final class SpecialModesActivity_
    extends SpecialModesActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the previous notifier so it can be restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_special_modes);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The items are inflated before the superclass runs, so the superclass sees them and its
        // return value decides whether the menu is shown.
        menuInflater.inflate(R.menu.menu_special_modes, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        specialmodes_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.specialmodes_logintoolbar));
        // Runs after the toolbar field is set, which is null if the layout lacks its id.
        initViews();
    }

    @Override
    void showLoginError(final Exception x) {
        // Always posted, even from the main thread, so the error appears after the current work
        // ends and never inside the caller's call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // x is final so the Runnable can carry it onto the UI thread.
                SpecialModesActivity_.super.showLoginError(x);
            }
        }, 0L);
    }

    @Override
    public void loadPrivacyStatusData() {
        // Tasks sharing the serial "workerThread" run one after another in the order they were
        // submitted, so two loads never overlap each other or other tasks on that serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "workerThread") {


            @Override
            public void execute() {
                try {
                    SpecialModesActivity_.super.loadPrivacyStatusData();
                } catch (final Throwable e) {
                    // Any failure, including an Error, goes to the default uncaught-exception
                    // handler instead of stopping quietly inside the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
