/*
 * Binds the settings screen's containers and toolbar, and the click on the darkener overlay.
 * onCreate points the static notifier at this activity's notifier while init_ registers the
 * activity and injects appLib, then restores the old notifier and sets activity_settings. That
 * triggers onViewChanged, which assigns the fields, attaches the darkener listener and then calls
 * initViews. Every setContentView overload repeats this binding.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of SettingsActivity: injects appLib, sets activity_settings (which holds the
 * MainFragment_ tagged "main_fragment"), binds the views and the darkener click, then runs
 * initViews. SettingsModule opens this class.
 */
public final class SettingsActivity_
    extends SettingsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier returned here is restored after super.onCreate, so only this activity is
        // registered on its own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null for a missing id. A wrong type throws at the caller's explicit cast.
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
        // Any of these fields is null when the layout lacks its id, and nothing here checks them.
        mainContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.mainContainer));
        mainFrame = ((FrameLayout) hasViews.internalFindViewById(R.id.mainFrame));
        settings_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.settings_logintoolbar));
        {
            // The darkener is looked up only to attach the click and is not kept in a field. A
            // layout without it simply gets no listener.
            View view = hasViews.internalFindViewById(R.id.darkener);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingsActivity_.this.darkenerClick();
                    }

                }
                );
            }
        }
        // Runs last, after the fields and the darkener listener are in place.
        initViews();
    }

}
