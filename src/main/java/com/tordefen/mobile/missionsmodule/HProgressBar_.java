/*
 * Subclass of HProgressBar that runs the view-changed notification exactly once. Each constructor
 * calls init_, which swaps in this view's notifier and puts the previous one back at once, with
 * nothing registered in between. The build factories construct an instance in code and call
 * onFinishInflate themselves, since no layout inflation calls it for them; the alreadyInflated_
 * flag stops later calls from notifying again.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HProgressBar_ extends HProgressBar implements HasViews {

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

    public void onFinishInflate() {
        // The flag makes notification happen on the first call only, whether it comes from
        // inflation or from a build factory.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Looks up children of this view by id for the notifier; the result is cast unchecked to the
     * caller's type.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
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
