/*
 * Shows the fragment_weekly_score layout, keeps its instance across configuration changes, and
 * does no setup once its views are bound.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import com.tordefen.mobile.appframework.ui.CobraBaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment( resName  = "fragment_weekly_score")
public class WeeklyScoreFragment extends CobraBaseFragment {


    public WeeklyScoreFragment() {
        setRetainInstance(true);
    }

    @AfterViews
    public void initViews() {
    }
}
