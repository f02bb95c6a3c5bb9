/*
 * Shows the overall driving score, either as a fixed three-KPI panel or, for fleet users, as a
 * list of KPI rows built at run time. While started it receives customer-info JSON through sticky
 * EventBus events and caches it in infosData. It chooses fleetupdateView or updateView by whether
 * the server library's current user is exactly UserFleet. updateView reads the current contract's
 * vehicle totals and fetches today's trip KPIs for that vehicle, filling texts, the ring view,
 * bars and dot rows. fleetupdateView hands the data to addKpis, which inflates one row per KPI
 * key, and onResume redraws from the cached data after one second.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.TreeMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(resName = "fragment_overall_score_fleet")
public class OverallScoreFragment extends CobraBaseFragment
{
    private static final String TAG = OverallScoreFragment.class.getSimpleName();

    @ViewById
    TextView txtScoreDesc;

    @ViewById
    TextView txtScoreValue;

    @ViewById
    TextView txtScoreSpeed;

    @ViewById
    TextView txtRatingSpeed;

    @ViewById
    TextView icSPD;

    @ViewById
    TextView txtIdleTime;

    @ViewById
    TextView textIdleTime;

    @ViewById
    TextView txtScoreRoadType;

    @ViewById
    TextView txtRatingRoadType;

    @ViewById
    TextView icRoadType;

    @ViewById
    TextView txtScoreAcc;

    @ViewById
    TextView txtRatingAcc;

    @ViewById
    TextView icAcc;

    @ViewById
    TextView icIdleTime;

    @ViewById
    Button btdbInfo1;

    @ViewById
    View bar1;

    @ViewById
    View bar2;

    @ViewById
    View bar3;

    @ViewById
    View barBg;

    @ViewById(resName = "bh_overall_info_button")
    FloatingActionButton infoButton;

    @ViewById
    DotsView dotsSpeed;

    @ViewById
    DotsView dotsRoadType;

    @ViewById
    DotsView dotsAcc;

    @ViewById
    DotsView dotsIdleTime;

    @ViewById
    LinearLayout kpiContainer;

    @ViewById
    UsageView overallScoreView;

    @ViewById
    TextView txtNoData;

    /**
     * Last payload received from the event; it stays null until the first event and lets onResume
     * redraw after views are recreated.
     */
    private JSONObject infosData;
    private String infoMessage = "";

    public OverallScoreFragment()
    {
        // The fragment object survives configuration changes, so infosData is kept while its views
        // are rebuilt.
        setRetainInstance(true);
    }

    @AfterViews
    public void initViews()
    {

        // A field stays null when the inflated layout has no view with that id, so styling for it
        // is skipped.
        if (btdbInfo1 != null)
        {
            btdbInfo1.setTypeface(appLib.getAppIconsFont());
            btdbInfo1.setTextColor(appConfig().getAccentColor());
        }
        if (infoButton != null)
        {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getAccentColor()));
            TextDrawable drawable = new TextDrawable(CobraAppLib_.context);
            drawable.setTextColor(appConfig().getAccentTextColor());
            // The drawable draws this glyph in the icon font loaded from assets by the name appLib
            // returns.
            drawable.setText(("C"));
            drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            Typeface custom_font = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
            drawable.setTypeface(custom_font);
            infoButton.setImageDrawable(drawable);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // A sticky registration at once delivers the most recent CustomerInfosDataUpdated already
        // posted, so data sent before the fragment started is still shown; onStop unregisters, so
        // no events arrive while stopped.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop()
    {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (infosData != null)
        {
            // The redraw is posted to the main looper with a 1000 ms delay and uses infosData as
            // it is when it runs.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // getClass().equals matches UserFleet exactly, so a subclass of UserFleet
                    // takes the updateView path.
                    if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class))
                        fleetupdateView(infosData);
                    else
                        updateView(infosData);
                }
            }, 1000);
        }
    }

    /**
     * Each of the four keys maps to a label resource name, an icon glyph and a level-label prefix.
     * Example: gl01WithPrivacy = 47 gives 3 of 5 dots, the text "47/100" and the label resource
     * db_speed_tag_level_2.
     */
    public void addKpis(JSONObject kpiObj)
    {
        boolean _isLandscape = isLandscape();
        // Dot size is 7 dp, or 10 dp in landscape.
        int dotSize = 7;
        int maxScore = 5;
        if (_isLandscape)
            dotSize = 10;
        // Clearing first keeps repeated calls, such as an event followed by the onResume redraw,
        // from duplicating rows.
        kpiContainer.removeAllViews();
        String[] keys =
        { "gl01", "gl02", "gl03", "id01" };
        TreeMap<String, String> names = new TreeMap<String, String>();
        names.put("gl01", "db_monthlyscore_speedscore");
        names.put("gl02", "db_monthlyscore_roadtypescore");
        names.put("gl03", "db_monthlyscore_accbreakingscore");
        names.put("id01", "kpi_score_idletimescore");
        TreeMap<String, String> icons = new TreeMap<String, String>();
        icons.put("gl01", "r");
        icons.put("gl02", "q");
        icons.put("gl03", "d");
        icons.put("id01", "F");

        TreeMap<String, String> lblScore = new TreeMap<String, String>();
        lblScore.put("gl01", "db_speed_tag_level_");
        lblScore.put("gl02", "db_roadtype_tag_level_");
        lblScore.put("gl03", "db_acceleration_tag_level_");
        lblScore.put("id01", "db_idletime_tag_level_");
        
        int nkpi = keys.length;
        infoMessage = "";
        for (int i = 0; i < nkpi; i++)
        {
            String kpiName = Utils.getString(getActivity(), names.get(keys[i]));
            // A missing score key counts as 0.
            int score = kpiObj.optInt(keys[i] + "WithPrivacy", 0);
            // A row is added only when the label resolved from the resource name is non-null and
            // non-empty.
            if (kpiName != null && (kpiName == null || !kpiName.contentEquals("")))
            {
                RelativeLayout ll = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.overall_kpi_row_layout, null);

                TextView name = (TextView) ll.findViewById(R.id.kpi_name);
                name.setText(kpiName);

                // Each dot covers 20 points, rounded up: 0 gives 0 dots, 1 gives 1, 47 gives 3,
                // 100 gives 5.
                int dot = (int) Math.ceil((double) score / 20.0);
                DotsView dotView = (DotsView) ll.findViewById(R.id.kpi_dots);
                dotView.setDotSize(Utils.dpToPx(dotSize, getResources()));
                dotView.setDoneColor(appConfig().getPrimaryColor());
                dotView.setDefaultColor(Color.LTGRAY);
                dotView.setMaxScore(maxScore);
                dotView.setScore(dot);
                TextView icon = (TextView) ll.findViewById(R.id.kpi_icon);
                icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                icon.setTypeface(appLib.getFleetAppIconsFont());
                String iconText = icons.get(keys[i]);
                icon.setText(iconText);
                
                String t = score + "/" + "100";
                ((TextView) ll.findViewById(R.id.kpi_text)).setText(t);

                String level = "1";
                // Scores up to 30 give level 1, 31–69 level 2, and 70–100 level 3.
                if(score > 30 && score <= 69) { level = "2"; }
                else if(score > 69 && score <= 100) { level = "3"; }
                String levelText = Utils.getString(getActivity(), lblScore.get(keys[i]) + level);
                TextView levelTextView = (TextView) ll.findViewById(R.id.kpi_tag);
                levelTextView.setText(levelText);
                
                // Each row spans the full width at a fixed 100 dp height.
                kpiContainer.addView(ll, LayoutParams.MATCH_PARENT, Utils.dpToPx(100.0F, getResources()));
            }
        }
    }

    /**
     * EventBus delivers this handler on the main thread; the payload is cached before drawing so
     * onResume can replay it.
     */
    public void onEventMainThread(DrivingBehaviourActivity.CustomerInfosDataUpdated event)
    {

        infosData = event.customerInfosData;
        if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class))
            fleetupdateView(event.customerInfosData);
        else
            updateView(event.customerInfosData);
    }

    @UiThread
    public void updateView(JSONObject customerInfos)
    {

        if (customerInfos != null)
        {
            // Without a vehicle for the current contract nothing is shown; qpTotal is dereferenced
            // without a null check.
            JSONObject vehicle = DrivingBehaviourActivity.getVehicleObjectForCurrentContract(customerInfos);
            if (vehicle == null) return;

            JSONObject totals = vehicle.optJSONObject("qpTotal");

            // optString yields an empty string for a missing key, so absent fields show as blank
            // text or a bare "/".
            txtScoreDesc.setText(totals.optString("scoreDesc").toUpperCase());
            txtScoreValue.setText(totals.optString("score") + "/" + totals.optString("maxScore"));

            String vehicleId = vehicle.optString("id");
            JSONArray kpis = null;
            try
            {
                // Any exception leaves kpis null, and the KPI section is then skipped, as it is
                // for fewer than three KPIs, while the total score stays shown.
                kpis = CobraServerLibrary.getInstance().getTripsKpi(getContext(), new Date(), vehicleId);
            } catch (Exception ex)
            {

            }

            if (kpis != null && kpis.length() >= 3)
            {

                // Only the first three entries are used, in order speed, road type and
                // acceleration.
                JSONObject kpi1 = kpis.optJSONObject(0);
                JSONObject kpi2 = kpis.optJSONObject(1);
                JSONObject kpi3 = kpis.optJSONObject(2);

                txtRatingSpeed.setText(kpi1.optString("scoreDesc"));
                txtRatingRoadType.setText(kpi2.optString("scoreDesc"));
                txtRatingAcc.setText(kpi3.optString("scoreDesc"));

                txtScoreSpeed.setText(kpi1.optString("score") + "/" + kpi1.optString("maxScore"));
                txtScoreRoadType.setText(kpi2.optString("score") + "/" + kpi2.optString("maxScore"));
                txtScoreAcc.setText(kpi3.optString("score") + "/" + kpi3.optString("maxScore"));

                double speedScore = kpi1.optDouble("score");
                double speedMaxScore = kpi1.optDouble("maxScore");
                double roadTypeScore = kpi2.optDouble("score");
                double roadTypeMaxScore = kpi2.optDouble("maxScore");
                double accScore = kpi3.optDouble("score");
                double accMaxScore = kpi3.optDouble("maxScore");

                if (overallScoreView != null)
                {
                    TextDrawable icon1 = new TextDrawable(getActivity());
                    icon1.setTextColor(appConfig().getPrimaryTextColor());
                    icon1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    icon1.setTypeface(appLib.getAppIconsFont());
                    icon1.setText("i");
                    Bitmap bmp1 = Utils.drawableToBitmap(icon1);
                    overallScoreView.setIcon1(bmp1);

                    TextDrawable icon2 = new TextDrawable(getActivity());
                    icon2.setTextColor(appConfig().getPrimaryTextColor());
                    icon2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    icon2.setTypeface(appLib.getAppIconsFont());
                    icon2.setText("M");
                    Bitmap bmp2 = Utils.drawableToBitmap(icon2);
                    overallScoreView.setIcon2(bmp2);

                    TextDrawable icon3 = new TextDrawable(getActivity());
                    icon3.setTextColor(appConfig().getPrimaryTextColor());
                    icon3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    icon3.setTypeface(appLib.getAppIconsFont());
                    icon3.setText("O");
                    Bitmap bmp3 = Utils.drawableToBitmap(icon3);
                    overallScoreView.setIcon3(bmp3);

                    // Each KPI becomes an angle proportional to its share of the maximum: a score
                    // of 40 out of 50 gives 288 degrees.
                    overallScoreView.setValues((float) (360.0 * speedScore / speedMaxScore), (float) (360.0 * roadTypeScore / roadTypeMaxScore), (float) (360.0 * accScore / accMaxScore));
                }

                if (barBg != null)
                {

                    // The bars scale with barBg's current width: with a width of 300 px, a score
                    // of 30 out of 60 gives bar1 a width of 150 px.
                    float bw = barBg.getWidth();

                    FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) bar1.getLayoutParams();
                    FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) bar2.getLayoutParams();
                    FrameLayout.LayoutParams lp3 = (FrameLayout.LayoutParams) bar3.getLayoutParams();

                    lp1.width = (int) (bw * speedScore / speedMaxScore);
                    lp2.width = (int) (bw * roadTypeScore / roadTypeMaxScore);
                    lp3.width = (int) (bw * accScore / accMaxScore);

                    bar1.setLayoutParams(lp1);
                    bar2.setLayoutParams(lp2);
                    bar3.setLayoutParams(lp3);
                }

                // The dot maximum is 5 in both orientations.
                int maxScore = 5;

                boolean _isLandscape = isLandscape();
                if (_isLandscape)
                {
                    maxScore = 5;
                }

                // Dots are 6 × score / max, truncated and capped at 5: 50 of 100 gives 3, 90 of
                // 100 gives 5, 100 of 100 gives 6 and is capped to 5.
                int dot1 = (int) (6 * speedScore / speedMaxScore);
                if (dot1 > maxScore)
                {
                    dot1 = maxScore;
                }
                int dot2 = (int) (6 * roadTypeScore / roadTypeMaxScore);
                if (dot2 > maxScore)
                {
                    dot2 = maxScore;
                }
                int dot3 = (int) (6 * accScore / accMaxScore);
                if (dot3 > maxScore)
                {
                    dot3 = maxScore;
                }

                dotsSpeed.setMaxScore(maxScore);
                dotsSpeed.setScore(dot1);

                dotsRoadType.setMaxScore(maxScore);
                dotsRoadType.setScore(dot2);

                dotsAcc.setMaxScore(maxScore);
                dotsAcc.setScore(dot3);

            }
        }
    }

    @UiThread
    public void fleetupdateView(JSONObject customerInfos)
    {

        // With null data only the no-data text is shown. Otherwise rows are built only while the
        // fragment is added, since addKpis needs getActivity and its resources.
        if (customerInfos == null)
        {
            if (txtNoData != null)
            {
                txtNoData.setVisibility(View.VISIBLE);
            }
        }
        else if (isAdded()) {
            txtNoData.setVisibility(View.GONE);
            addKpis(customerInfos);
        }
    }

    /**
     * Both the btdbInfo1 button and the bh_overall_info_button floating button open the same
     * dialog.
     */
    @Click(
            resName =
            { "btdbInfo1", "bh_overall_info_button" })
    public void showInfo()
    {
        // Builds an alert from string resources and shows it through the fragment manager under
        // the tag "info".
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.overall_info_text), true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
    }

}
