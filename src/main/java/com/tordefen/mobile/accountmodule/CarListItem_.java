/*
 * Sets up a CarListItem after construction. Each constructor calls init_, and each static build
 * overload constructs an instance and then calls onFinishInflate. The first onFinishInflate call
 * fires the view-changed notification, and every call ends in the parent's onFinishInflate. The
 * alreadyInflated_ flag makes sure the notification fires at most once per instance.
 */
package com.tordefen.mobile.accountmodule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tordefen.mobile.cobraserverlibrary.models.CarTelemetrySummary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarListItem_
    extends CarListItem
    implements HasViews
{

    /**
     * Set on the first onFinishInflate call; later calls skip the notification but still reach
     * super.onFinishInflate.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CarListItem_(Context context) {
        super(context);
        init_();
    }

    public CarListItem_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CarListItem_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public CarListItem_(Context context, Contract data, CarTelemetrySummary carTelemetrySummary) {
        super(context, data, carTelemetrySummary);
        init_();
    }

    /**
     * onFinishInflate is called by hand because Android only calls it for views inflated from XML,
     * not for a view created in code.
     */
    public static CarListItem build(Context context) {
        CarListItem_ instance = new CarListItem_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Every CarListItem constructor inflates car_list_item already, so it is not inflated again.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this view's notifier and restores the previous one at once, with no call in
        // between, so nothing is registered on it here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
        "unchecked",
        "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked and erased, so a wrong T surfaces as a ClassCastException where
        // the caller uses the result, not here.
        return ((T) findViewById(id));
    }

    public static CarListItem build(Context context, Contract data, CarTelemetrySummary carTelemetrySummary) {
        CarListItem_ instance = new CarListItem_(context, data, carTelemetrySummary);
        instance.onFinishInflate();
        return instance;
    }

    public static CarListItem build(Context context, AttributeSet attrs) {
        CarListItem_ instance = new CarListItem_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CarListItem build(Context context, AttributeSet attrs, int defStyle) {
        CarListItem_ instance = new CarListItem_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

}
