/*
 * Subclass that gives HProgressBar the inflate-once and view-changed notification hooks of
 * AndroidAnnotations. Each constructor runs the superclass setup and then init_(). The static
 * build methods construct an instance and call onFinishInflate() themselves, since a view created
 * in code does not receive that callback from layout inflation.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HProgressBar_ extends HProgressBar implements HasViews {

    /**
     * Guards onFinishInflate so the notification fires at most once, even when it is called both
     * by build and by the framework.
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
        super.onFinishInflate();
    }

    /**
     * Makes this instance's notifier the current one and restores the previous one straight away;
     * nothing registers in between, so notifyViewChanged has no listeners here.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);

    }

    /**
     * Lets listeners look up child views by id through the HasViews interface.
     */
    @Override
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
