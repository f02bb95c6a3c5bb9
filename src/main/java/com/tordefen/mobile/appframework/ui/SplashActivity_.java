/*
 * Runs SplashActivity with its generated wiring. onCreate installs this instance's notifier while
 * init_ registers the activity as view listener and injects appLib, restores the previous notifier
 * after super.onCreate, then sets activity_splash. Every setContentView overload notifies the
 * listener. onViewChanged binds no views and only calls buildView, which adds the splash fragment.
 */
package com.tordefen.mobile.appframework.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of SplashActivity: injects appLib, sets the layout and runs buildView once the
 * views exist. The manifest names this class as the launcher.
 */
public final class SplashActivity_
    extends SplashActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in before init_ because registration goes to the current notifier; restoring the
        // previous one afterwards leaves it as it was before this activity's creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_splash);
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
        // Called on every setContentView, so buildView relies on its tag check to avoid adding the
        // fragment twice.
        buildView();
    }

}
