/*
 * Sets up PoisActivity the same way as the missions screen and with the same
 * activity_missions_modes layout. appLib is injected before the base onCreate, and each
 * setContentView binds specialmodes_logintoolbar and then calls initViews. showLoginError is
 * redirected so that the base method always runs on the main thread. Unlike the missions screen,
 * it adds no options menu.
 */
package com.tordefen.mobile.missionsmodule;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of PoisActivity: injects appLib, sets the layout, binds the toolbar, then
 * runs initViews. The missions list opens this class with the mission in EXTRA_TEXT.
 */
public final class PoisActivity_
    extends PoisActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to this activity's notifier while it is swapped in; the
        // earlier notifier is restored right after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the base onCreate, so initViews runs with appLib already injected.
        setContentView(R.layout.activity_missions_modes);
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
        initViews();
    }

    @Override
    void showLoginError(final Exception x) {
        // Posted with zero delay even when already on the main thread, so callers never wait for
        // the error to be shown.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PoisActivity_.super.showLoginError(x);
            }
        }, 0L);
    }

}
