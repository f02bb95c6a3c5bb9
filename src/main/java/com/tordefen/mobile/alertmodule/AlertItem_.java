/*
 * Builds an AlertItem view and binds its children. The constructor registers the view with its own
 * notifier. build creates an instance and calls onFinishInflate, which inflates alert_item into
 * the view once, guarded by alreadyInflated_. It then fires the notifier, so onViewChanged binds
 * the title, icon and description TextViews and calls init.
 */
package com.tordefen.mobile.alertmodule;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates alert_item into this view, binds the child views by id, and then runs init().
 */
public final class AlertItem_ extends AlertItem implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AlertItem_(Context context) {
        super(context);
        init_();
    }

    public static AlertItem build(Context context) {
        AlertItem_ instance = new AlertItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // A repeated onFinishInflate call skips inflating and binding, while the superclass method
        // still runs every time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.alert_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to whatever notifier is current, so this view's own notifier is
        // swapped in just for the call and the previous one restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        modeTitle = (TextView) hasViews.internalFindViewById(R.id.mode_title);
        modeIcon = (TextView) hasViews.internalFindViewById(R.id.mode_icon);
        modeDecription = (TextView) hasViews.internalFindViewById(R.id.mode_description);
        // Runs only after all three TextViews are bound, so init can use them.
        init();
    }

}
