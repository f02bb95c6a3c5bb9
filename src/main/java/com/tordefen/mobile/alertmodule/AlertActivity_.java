/*
 * Wires AlertActivity at runtime and gives its annotated methods their threads. onCreate swaps in
 * this instance's notifier while init_ registers the listener and fetches appLib, then sets
 * activity_alert. The notification from setContentView makes onViewChanged bind the toolbar and
 * tabs and call initViews. loadData runs through BackgroundExecutor, while showFragments and
 * showLoginError are posted to the UI thread through UiThreadExecutor. The chain initViews,
 * loadData, showFragments therefore goes from the UI thread to a worker and back.
 */
package com.tordefen.mobile.alertmodule;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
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
 * Generated subclass of AlertActivity: injects appLib, sets activity_alert, binds the views, runs
 * initViews and dispatches the background and UI-thread methods. AlertModule opens this class.
 */
public final class AlertActivity_
    extends AlertActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to the current notifier, so this instance's notifier is
        // installed around init_ and super.onCreate and the previous one restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_alert);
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
    public void onViewChanged(HasViews hasViews) {
        specialmodes_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.specialmodes_logintoolbar));
        tabs = ((TabLayout) hasViews.internalFindViewById(R.id.alert_tabs));
        initViews();
    }

    @Override
    void showFragments() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // AlertActivity_.super is needed, because calling showFragments on this would
                // reach the override again and post another task instead of running the body.
                AlertActivity_.super.showFragments();
            }
        }, 0L);
    }

    @Override
    void showLoginError(final Exception x) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AlertActivity_.super.showLoginError(x);
            }
        }, 0L);
    }

    @Override
    void loadData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                // Anything thrown on the worker, including exceptions loadData does not catch, is
                // passed to the default uncaught exception handler.
                try {
                    AlertActivity_.super.loadData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
