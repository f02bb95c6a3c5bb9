/*
 * Shows how one driver's scores compare with an average, as pairs of labelled, animated bars for
 * five categories. Data arrives as a sticky EventBus event while the fragment is started. The
 * handler stores the payload and redraws when the second tab of the activity's sliding tab strip
 * is selected, or at once if this fragment is already visible. fleetupdateView picks the average
 * from the group, sub-fleet or fleet block, writes "value/100" labels and animates each bar to a
 * size scaled from its score. initViews only styles icons and bar backgrounds, so it must have run
 * before the first redraw, which AndroidAnnotations' @AfterViews ordering provides.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment(resName = "fragment_community_fleet")
public class CommunityFragment extends CobraBaseFragment {


    /**
     * Clicks on this view and on btdbInfo1 both open the same info dialog through showInfo.
     */
    @ViewById(resName = "bh_overall_info_button")
    FloatingActionButton infoButton;

    @ViewById
    Button btdbInfo1;
    @ViewById
    UsageView overallScoreView;
    @ViewById
    TextView txtScoreValue, txtScoreDesc, txtRoadType, txtLinearAcc, txtIdleTime, txtRoadType_2, txtLinearAcc_2,
            txtIdleTime_2, iconRoadType, iconLinearAcc, iconIdleTime, iconRoadType_2, iconLinearAcc_2,
            iconIdleTime_2, txtAcc, txtAcc_2, iconAcc, iconAcc_2;
    @ViewById
    TextView txtSpeed, txtSpeed_2, iconSpeed, iconSpeed_2, icSPD, icAcc, icLinearAcc, icIdleTime, icRoadType;
    @ViewById
    TextView txtRatingSpeed, txtRatingAcc, txtRatingLinearAcc, txtRatingIdleTime, txtRatingRoadType, txtRatingIdleTime_2,
            txtRatingLinearAcc_2, txtRatingAcc_2, txtRatingRoadType_2;
    @ViewById
    TextView txtRatingSpeed_2;
    @ViewById
    TextView txtScoreSpeed, txtScoreRoadType, txtScoreLinearAcc, txtScoreIdleTime, txtScoreRoadType_2, txtScoreLinearAcc_2,
            txtScoreIdleTime_2, txtScoreAcc, txtScoreAcc_2;
    @ViewById
    TextView txtScoreSpeed_2;
    @ViewById
    View bar1, bar2, bar3, barBg;
    @ViewById
    TextView txtMyScore, txtAverageScore;
    /**
     * Latest community payload from the event bus, or null until the first event arrives; the
     * page-change listener reads it when it fires, not when it was created.
     */
    private JSONObject infosData;

    public CommunityFragment() {
        // A retained instance survives configuration changes, so infosData is still set after a
        // rotation and the sticky event is not the only way to get it back.
        setRetainInstance(true);
    }

    /**
     * Runs once the injected views are bound. Each category has a driver row (plain name) coloured
     * with the primary colour on community_bar_shape, and an average row (suffix _2) in the dark
     * accent colour on the grey bar shape.
     */
    @AfterViews
    public void initViews() {

        // The two legend labels reuse the same drawables as the bars they describe, so the legend
        // matches the bar colours.
        txtMyScore.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_label_my_score_shape));
        txtMyScore.setText(getString(R.string.db_W_my_score));
        txtAverageScore.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_label_average_score_shape));
        txtAverageScore.setText(getString(R.string.driving_average_score_title));

        // Every icon TextView uses the fleet icon font, so its text is drawn as a glyph; the
        // colour set here is the glyph colour.
        iconSpeed.setTypeface(appLib.getFleetAppIconsFont());
        iconSpeed.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        txtSpeed.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_shape));

        // Average rows use getAccentColorDark and the grey bar, keeping them apart from the
        // driver's primary-coloured bars.
        iconSpeed_2.setTypeface(appLib.getFleetAppIconsFont());
        iconSpeed_2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getAccentColorDark());
        txtSpeed_2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_grey_shape));

        iconRoadType.setTypeface(appLib.getFleetAppIconsFont());
        iconRoadType.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        txtRoadType.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_shape));

        iconRoadType_2.setTypeface(appLib.getFleetAppIconsFont());
        iconRoadType_2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getAccentColorDark());
        txtRoadType_2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_grey_shape));

        iconAcc.setTypeface(appLib.getFleetAppIconsFont());
        iconAcc.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        txtAcc.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_shape));

        iconAcc_2.setTypeface(appLib.getFleetAppIconsFont());
        iconAcc_2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getAccentColorDark());
        txtAcc_2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_grey_shape));

        iconLinearAcc.setTypeface(appLib.getFleetAppIconsFont());
        iconLinearAcc.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        txtLinearAcc.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_shape));

        iconLinearAcc_2.setTypeface(appLib.getFleetAppIconsFont());
        iconLinearAcc_2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getAccentColorDark());
        txtLinearAcc_2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_grey_shape));

        iconIdleTime.setTypeface(appLib.getFleetAppIconsFont());
        iconIdleTime.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
        txtIdleTime.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_shape));

        iconIdleTime_2.setTypeface(appLib.getFleetAppIconsFont());
        iconIdleTime_2.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getAccentColorDark());
        txtIdleTime_2.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.community_bar_grey_shape));

        // The ic* views take only font and primary colour; they get no bar background, unlike the
        // icon/bar pairs above.
        icSPD.setTypeface(appLib.getFleetAppIconsFont());
        icSPD.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        icRoadType.setTypeface(appLib.getFleetAppIconsFont());
        icRoadType.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        icAcc.setTypeface(appLib.getFleetAppIconsFont());
        icAcc.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        icLinearAcc.setTypeface(appLib.getFleetAppIconsFont());
        icLinearAcc.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());

        icIdleTime.setTypeface(appLib.getFleetAppIconsFont());
        icIdleTime.setTextColor(CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor());
    }

    @Override
    public void onStart() {
        // Registering after super.onStart means events are received only between onStart and
        // onStop.
        super.onStart();
        // registerSticky immediately delivers the most recent sticky event of each subscribed
        // type, so data posted before this fragment started still reaches onEventMainThread.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops event delivery from touching views while the
        // fragment is going to the background.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (infosData != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.reload_button) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        // Stored before the listener is attached, so both the listener and the immediate redraw
        // below use this payload.
        infosData = event.customerCommunityInfosData;
        // Looks the tab strip up in the hosting activity's layout; the cast needs that activity to
        // contain a SlidingTabLayout with this id.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) getActivity().findViewById(R.id.slidingTabLayout);
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Redraws on every selection of page index 1, which replays the bar animations each
            // time the user comes back to this tab.
            @Override
            public void onPageSelected(int position) {
                // the community tab is the second page
                if (position == 1)
                    fleetupdateView(infosData);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // getUserVisibleHint is true when this fragment is the page currently shown, so the bars
        // draw now; otherwise drawing waits for onPageSelected.
        if (getUserVisibleHint())
            fleetupdateView(infosData);
    }

    @UiThread
    public void fleetupdateView(JSONObject customerInfos) {
        // isAdded guards getString and getResources, which need an attached fragment; a null
        // payload leaves the views as they are.
        if (customerInfos != null && isAdded()) {
            JSONObject averageBehaviour;

            // The average source is chosen by priority. For example, a payload holding both
            // subFleetBehaviour and fleetBehaviour but no groupBehaviour compares against
            // subFleetBehaviour.
            if (customerInfos.optJSONObject("groupBehaviour") != null) {
                averageBehaviour = customerInfos.optJSONObject("groupBehaviour");
            } else if (customerInfos.optJSONObject("subFleetBehaviour") != null) {
                averageBehaviour = customerInfos.optJSONObject("subFleetBehaviour");
            } else if (customerInfos.optJSONObject("fleetBehaviour") != null) {
                averageBehaviour = customerInfos.optJSONObject("fleetBehaviour");
            } else {
                // With no average block at all nothing is updated, not even the driver's own
                // labels.
                return;
            }

            // The divisor is only text for the label; bar sizes below do not divide by it.
            String maxscore = "100";
            // The driver's values come from the "WithPrivacy" keys while the average uses the
            // plain keys. optString gives "" for a missing key, so such a label reads "/100".
            // driverBehaviour is dereferenced without a check, so the payload must contain that
            // object.
            txtScoreSpeed.setText("" + customerInfos.optJSONObject("driverBehaviour").optString("gl01WithPrivacy") + "/" + maxscore);
            txtScoreSpeed_2.setText("" + averageBehaviour.optString("gl01") + "/" + maxscore);
            txtScoreRoadType.setText("" + customerInfos.optJSONObject("driverBehaviour").optString("gl02WithPrivacy") + "/" + maxscore);
            txtScoreRoadType_2.setText("" + averageBehaviour.optString("gl02") + "/" + maxscore);
            txtScoreAcc.setText("" + customerInfos.optJSONObject("driverBehaviour").optString("gl03WithPrivacy") + "/" + maxscore);
            txtScoreAcc_2.setText("" + averageBehaviour.optString("gl03") + "/" + maxscore);
            txtScoreLinearAcc.setText("" + customerInfos.optJSONObject("driverBehaviour").optString("ac01WithPrivacy") + "/" + maxscore);
            txtScoreLinearAcc_2.setText("" + averageBehaviour.optString("ac01") + "/" + maxscore);
            txtScoreIdleTime.setText("" + customerInfos.optJSONObject("driverBehaviour").optString("id01WithPrivacy") + "/" + maxscore);
            txtScoreIdleTime_2.setText("" + averageBehaviour.optString("id01") + "/" + maxscore);

            // Each score is scaled by 1.5 to get a bar length in dp. For example, 80 becomes 120.0
            // and a full 100 becomes 150.0. optDouble returns NaN for a missing or non-numeric
            // value.
            double speedScore = customerInfos.optJSONObject("driverBehaviour").optDouble("gl01WithPrivacy") * 1.5;
            double speedScore_2 = averageBehaviour.optDouble("gl01") * 1.5;
            double roadTypeScore = customerInfos.optJSONObject("driverBehaviour").optDouble("gl02WithPrivacy") * 1.5;
            double roadTypeScore_2 = averageBehaviour.optDouble("gl02") * 1.5;
            double accScore = customerInfos.optJSONObject("driverBehaviour").optDouble("gl03WithPrivacy") * 1.5;
            double accScore_2 = averageBehaviour.optDouble("gl03") * 1.5;
            double linearAccScore = customerInfos.optJSONObject("driverBehaviour").optDouble("ac01WithPrivacy") * 1.5;
            double linearAccScore_2 = averageBehaviour.optDouble("ac01") * 1.5;
            double IdleTimeScore = customerInfos.optJSONObject("driverBehaviour").optDouble("id01WithPrivacy") * 1.5;
            double IdleTimeScore_2 = averageBehaviour.optDouble("id01") * 1.5;

            // The score is cast to int before conversion, dropping fractions: 67 gives 100.5, then
            // 100 dp, which is 200 px at a density of 2.0. A NaN score casts to 0, so that bar
            // shrinks to zero size.
            int targetSize_speedScore = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) speedScore, getResources().getDisplayMetrics());
            // ResizeAnimation is given the target size in pixels for this bar view. Every bar
            // below follows the same pattern with its own view and score.
            ResizeAnimation resizeAnimation = new ResizeAnimation(txtSpeed, targetSize_speedScore);
            // All ten bars use the same 700 ms duration, so the driver and average bars of each
            // pair finish growing together.
            resizeAnimation.setDuration(700);
            txtSpeed.startAnimation(resizeAnimation);

            int targetSize_speedScore_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) speedScore_2, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_speedScore_2 = new ResizeAnimation(txtSpeed_2, targetSize_speedScore_2);
            resizeAnimation_speedScore_2.setDuration(700);
            txtSpeed_2.startAnimation(resizeAnimation_speedScore_2);

            int targetSize_roadTypeScore = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) roadTypeScore, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_roadTypeScore = new ResizeAnimation(txtRoadType, targetSize_roadTypeScore);
            resizeAnimation_roadTypeScore.setDuration(700);
            txtRoadType.startAnimation(resizeAnimation_roadTypeScore);

            int targetSize_roadTypeScore_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) roadTypeScore_2, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_roadTypeScore_2 = new ResizeAnimation(txtRoadType_2, targetSize_roadTypeScore_2);
            resizeAnimation_roadTypeScore_2.setDuration(700);
            txtRoadType_2.startAnimation(resizeAnimation_roadTypeScore_2);

            int targetSize_accScore = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) accScore, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_accScore = new ResizeAnimation(txtAcc, targetSize_accScore);
            resizeAnimation_accScore.setDuration(700);
            txtAcc.startAnimation(resizeAnimation_accScore);

            int targetSize_accScore_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) accScore_2, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_accScore_2 = new ResizeAnimation(txtAcc_2, targetSize_accScore_2);
            resizeAnimation_accScore_2.setDuration(700);
            txtAcc_2.startAnimation(resizeAnimation_accScore_2);

            int targetSize_linearAccScore = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) linearAccScore, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_linearAccScore = new ResizeAnimation(txtLinearAcc, targetSize_linearAccScore);
            resizeAnimation_linearAccScore.setDuration(700);
            txtLinearAcc.startAnimation(resizeAnimation_linearAccScore);

            int targetSize_linearAccScore_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) linearAccScore_2, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_linearAccScore_2 = new ResizeAnimation(txtLinearAcc_2, targetSize_linearAccScore_2);
            resizeAnimation_linearAccScore_2.setDuration(700);
            txtLinearAcc_2.startAnimation(resizeAnimation_linearAccScore_2);

            int targetSize_IdleTimeScore = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) IdleTimeScore, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_IdleTimeScore = new ResizeAnimation(txtIdleTime, targetSize_IdleTimeScore);
            resizeAnimation_IdleTimeScore.setDuration(700);
            txtIdleTime.startAnimation(resizeAnimation_IdleTimeScore);

            int targetSize_IdleTimeScore_2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) IdleTimeScore_2, getResources().getDisplayMetrics());
            ResizeAnimation resizeAnimation_IdleTimeScore_2 = new ResizeAnimation(txtIdleTime_2, targetSize_IdleTimeScore_2);
            resizeAnimation_IdleTimeScore_2.setDuration(700);
            txtIdleTime_2.startAnimation(resizeAnimation_IdleTimeScore_2);

            // Repeats the attach check before getString; every rating label gets the same
            // localized text, followed by three spaces.
            if (isAdded()) {
                txtRatingSpeed.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingSpeed_2.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingRoadType.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingRoadType_2.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingAcc.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingAcc_2.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingLinearAcc.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingLinearAcc_2.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingIdleTime.setText(getString(R.string.db_overallscore_score) + "   ");
                txtRatingIdleTime_2.setText(getString(R.string.db_overallscore_score) + "   ");
            }
        }
    }

    /**
     * resName binds both the btdbInfo1 button and the floating info button to this one handler.
     */
    @Click(resName = {"btdbInfo1", "bh_overall_info_button"})
    public void showInfo() {
        // Shows a modal alert with a title, the overall info text and an OK button, through the
        // fragment manager under the tag "info".
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.overall_info_text), true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
    }
}
