/*
 * MissionsItem that inflates the missions_item layout into itself and binds its fields. The
 * constructor registers the item with its own notifier. build() then calls onFinishInflate, which
 * inflates once, fires the notifier so onViewChanged looks up each TextView, and runs the parent's
 * init to style them. The alreadyInflated_ flag stops a second onFinishInflate from inflating the
 * layout again.
 */
package com.tordefen.mobile.missionsmodule;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MissionsItem_ extends MissionsItem
    implements HasViews, OnViewChangedListener
{

    /**
     * Set before inflating, so a repeated onFinishInflate call from build() or from the framework
     * adds no second copy of the layout.
     */
    private boolean alreadyInflated_;
    private final OnViewChangedNotifier onViewChangedNotifier_;

    public MissionsItem_(Context context)
    {
        super(context);
        alreadyInflated_ = false;
        onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    /**
     * Use this rather than the constructor alone. Without the onFinishInflate call no layout is
     * inflated and the fields stay null.
     */
    public static MissionsItem build(Context context)
    {
        MissionsItem_ instance = new MissionsItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    public void onFinishInflate()
    {
        if(!alreadyInflated_)
        {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.missions_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_()
    {
        // The swap makes registerOnViewChangedListener attach this item to its own notifier, then
        // puts the previous notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id)
    {
        // Unchecked cast: the type the caller expects decides T.
        return (T)findViewById(id);
    }

    public void onViewChanged(HasViews hasViews)
    {
        modeIcon = (TextView)hasViews.internalFindViewById(R.id.mode_icon);
        txtPoiLabel = (TextView)hasViews.internalFindViewById(R.id.txtPoiLabel);
        txtPoi = (TextView)hasViews.internalFindViewById(R.id.txtPoi);
        modeTitle = (TextView)hasViews.internalFindViewById(R.id.mode_title);
        modeDecription = (TextView)hasViews.internalFindViewById(R.id.mode_description);
        txtExecutionDateLabel = (TextView)hasViews.internalFindViewById(R.id.txtExecutionDateLabel);
        txtExecutionDate = (TextView)hasViews.internalFindViewById(R.id.txtExecutionDate);
        txtPercent = (TextView)hasViews.internalFindViewById(R.id.txtPercent);
        txtStatus = (TextView)hasViews.internalFindViewById(R.id.txtStatus);
        init();
    }
}
