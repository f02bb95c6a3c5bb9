/*
 * Extends HProgressBar with a one-time view-change notification. Each constructor ends in init_,
 * and the static build factories construct an instance and then call onFinishInflate themselves.
 * Views created in code this way get the same notification as views inflated from XML. init_
 * installs this instance's notifier as the current one and restores the previous one straight
 * away, without registering any listener in between.
 */
package com.tordefen.mobile.alertmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HProgressBar_
        extends HProgressBar
        implements HasViews {

    /**
     * Guards the notification so it fires at most once, even if onFinishInflate runs more than
     * once on the same instance.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public HProgressBar_(Context context) {
        super(context);
        init_();
    }

    public HProgressBar_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public HProgressBar_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    public static HProgressBar build(Context context) {
        HProgressBar_ instance = new HProgressBar_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent's onFinishInflate runs on every call; only the notification is limited to the
        // first.
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Gives notifier listeners id lookups through HasViews; the unchecked cast means a type
     * mismatch surfaces as a ClassCastException where the result is used.
     */
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public static HProgressBar build(Context context, AttributeSet attrs) {
        HProgressBar_ instance = new HProgressBar_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static HProgressBar build(Context context, AttributeSet attrs, int defStyleAttr) {
        HProgressBar_ instance = new HProgressBar_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

}
