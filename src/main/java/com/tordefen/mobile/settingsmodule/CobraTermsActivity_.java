/*
 * Binds the terms screen's layout, toolbar, web view and logo to fields, and runs the superclass's
 * work on the right threads. onCreate points the static notifier at this activity's notifier while
 * init_ registers the activity and injects appLib, then sets the layout. The resulting
 * notification calls onViewChanged, which binds the fields and then calls initViews.
 * getLastVersionFromServer passes the superclass body to a background task. Each of the three show
 * methods runs the superclass body at once on the main thread, or posts it there from any other
 * thread.
 */
package com.tordefen.mobile.settingsmodule;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.AppToolbar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass of CobraTermsActivity: injects appLib, sets activity_cobra_terms, binds the
 * views, then runs initViews; the server lookup runs in the background and the page loads on the
 * UI thread. MainFragment opens this class.
 */
public final class CobraTermsActivity_
    extends CobraTermsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Returns the previous notifier, so it can be put back after super.onCreate and later
        // registrations do not land on this activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_cobra_terms);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // A missing id gives null, and a wrong view type fails at the explicit cast in
        // onViewChanged.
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
        mainLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.main_layout));
        settings_logintoolbar = ((AppToolbar) hasViews.internalFindViewById(R.id.settings_logintoolbar));
        webTerms = ((WebView) hasViews.internalFindViewById(R.id.webTerms));
        terms_applogo = ((ImageView) hasViews.internalFindViewById(R.id.terms_applogo));
        // Runs only after all four fields are set. Any field whose id is missing from the layout
        // is null.
        initViews();
    }

    @Override
    public void getLastVersionFromServer() {
        // With an empty id, no delay and an empty serial, the task starts as soon as the executor
        // allows and is not queued behind serial tasks. This call returns before the lookup
        // finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    CobraTermsActivity_.super.getLastVersionFromServer();
                } catch (Throwable e) {
                    // Any failure, including an Error, is handed to the default uncaught-exception
                    // handler on the worker thread instead of ending silently inside the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void showTermsFromServer(final String version) {
        // On the main thread the superclass runs synchronously. From any other thread the work is
        // posted with no delay, so this call returns before the page changes.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showTermsFromServer(version);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    // version is final so the anonymous Runnable can carry it onto the main
                    // thread.
                    CobraTermsActivity_.super.showTermsFromServer(version);
                }

            }
            , 0L);
        }
    }

    @Override
    public void showTermsPage(final String url) {
        // Uses the same thread switch as showTermsFromServer, here carrying a page url.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showTermsPage(url);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    CobraTermsActivity_.super.showTermsPage(url);
                }

            }
            , 0L);
        }
    }

    @Override
    public void showTermsPageLocal() {
        // Uses the same thread switch, with no argument to carry.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showTermsPageLocal();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    CobraTermsActivity_.super.showTermsPageLocal();
                }

            }
            , 0L);
        }
    }

}
