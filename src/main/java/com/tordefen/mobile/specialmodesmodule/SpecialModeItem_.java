/*
 * Subclass that binds SpecialModeItem to its layout. Each constructor registers the instance as
 * the listener on its own notifier. build() then calls onFinishInflate(), which inflates the
 * specialmode_item layout into this view once and fires the notifier, so onViewChanged looks up
 * the child views, wires the button to modeTimerClick and finally calls init(). Using the
 * constructor alone leaves the view fields null until onFinishInflate runs.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpecialModeItem_ extends SpecialModeItem implements HasViews, OnViewChangedListener {

    /**
     * Ensures the layout is inflated and the listener notified only once, even if onFinishInflate
     * is called again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SpecialModeItem_(Context context) {
        super(context);
        init_();
    }

    public static SpecialModeItem build(Context context) {
        SpecialModeItem_ instance = new SpecialModeItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.specialmode_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Makes this instance's notifier current so the static registration attaches this view as its
     * listener, then restores the previous notifier.
     */
    private void init_() {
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
        buttonText = (Button) hasViews.internalFindViewById(R.id.button_text);
        specialmodes_progressbar_container = (RelativeLayout) hasViews.internalFindViewById(R.id.specialmodes_progressbar_container);
        remaining_time_text = (TextView) hasViews.internalFindViewById(R.id.remaining_time_text);
        modeProgress = (HProgressBar) hasViews.internalFindViewById(R.id.mode_progress);
        // The click handler is attached only when the button was found in the layout.
        if (buttonText != null) {
            buttonText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    modeTimerClick();
                }
            });
        }

        // Called after every field is bound, which the @AfterViews method in the superclass relies
        // on.
        init();
    }

}
