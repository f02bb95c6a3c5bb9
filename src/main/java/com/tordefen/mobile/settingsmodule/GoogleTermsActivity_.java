/*
 * Binds the terms web view and the toolbar once the content is set. onCreate points the static
 * notifier at this activity's own notifier while init_ registers the activity and injects appLib,
 * then restores the previous notifier and sets the layout. Setting the layout through any overload
 * fires onViewChanged, which assigns both fields and then calls initViews.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of GoogleTermsActivity: injects appLib, sets activity_google_terms, binds the
 * web view and the toolbar, then runs initViews. MainFragment opens this class.
 */
public final class GoogleTermsActivity_
    extends GoogleTermsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier hands back the current notifier so it can be restored after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_google_terms);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null for a missing id. A wrong view type fails at the caller's cast.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        appLib = CobraAppLib_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so setting content again rebinds the fields and reruns
        // initViews.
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
        // The field google_webview is filled from the id webview, so renaming either one means
        // changing the other too.
        google_webview = ((WebView) hasViews.internalFindViewById(R.id.webview));
        settings_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.settings_logintoolbar));
        initViews();
    }

}
