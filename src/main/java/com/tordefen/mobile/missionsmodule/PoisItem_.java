/*
 * Builds a point-of-interest row view. build creates the view and calls onFinishInflate, which
 * inflates pois_item into it once, binds its five text fields and then calls init. The constructor
 * registers the view with its own notifier only, swapping that notifier in and back out.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PoisItem_ extends PoisItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice when onFinishInflate runs more than once.
     */
    private boolean alreadyInflated_;
    private final OnViewChangedNotifier onViewChangedNotifier_;

    public PoisItem_(Context context)
    {
        super(context);
        alreadyInflated_ = false;
        onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    /**
     * Use this rather than the constructor alone, which leaves the row empty and its fields null.
     */
    public static PoisItem build(Context context)
    {
        PoisItem_ instance = new PoisItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate()
    {
        if(!alreadyInflated_)
        {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.pois_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The base method still runs on repeat calls; only inflation and binding are skipped.
        super.onFinishInflate();
    }

    private void init_()
    {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id)
    {
        return (T)findViewById(id);
    }

    public void onViewChanged(HasViews hasViews)
    {
        // Fields are bound before init so that init sees them; an id missing from pois_item leaves
        // its field null.
        modeIcon = (TextView)hasViews.internalFindViewById(R.id.mode_icon);
        modeTitle = (TextView)hasViews.internalFindViewById(R.id.mode_title);
        modeDescription = (TextView)hasViews.internalFindViewById(R.id.mode_description);
        txtLocation = (TextView)hasViews.internalFindViewById(R.id.txt_location);
        txtStatus = (TextView)hasViews.internalFindViewById(R.id.txt_status);
        init();
    }
}
