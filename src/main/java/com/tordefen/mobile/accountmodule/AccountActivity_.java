/*
 * Wires AccountActivity at runtime. onCreate installs this instance's notifier as the current one
 * while init_ registers the activity as view listener and fetches appLib, restores the previous
 * notifier after super.onCreate, then sets activity_account. Each setContentView overload notifies
 * the listener, whose onViewChanged binds the toolbar by id and then calls initViews, so the field
 * is set before initViews reads it. onCreateOptionsMenu inflates menu_account, and
 * onOptionsItemSelected maps the three menu ids to their handlers.
 */
package com.tordefen.mobile.accountmodule;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of AccountActivity: injects appLib, sets the layout, binds the toolbar,
 * inflates the options menu and dispatches its items. AccountModule opens this class.
 */
public final class AccountActivity_
    extends AccountActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to whichever notifier is current, so this one must be swapped
        // in before init_ and the previous one put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the previous notifier is restored; the override below notifies
        // onViewChangedNotifier_ directly, which triggers the binding.
        setContentView(R.layout.activity_account);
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
        menuInflater.inflate(R.menu.menu_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        account_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.account_logintoolbar));
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item the base class consumes never reaches the handlers below; an id that matches
        // none of the three returns false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.reload_button) {
            reloadButton();
            return true;
        }
        if (itemId_ == R.id.change_password_button) {
            changePasswordButton();
            return true;
        }
        if (itemId_ == R.id.logout_button) {
            logoutButton();
            return true;
        }
        return false;
    }

}
