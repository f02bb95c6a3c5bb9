/*
 * Shows the current contract's driving score: current and average values, two tips, eight car
 * icons placed along bars by score component, and a chart of the latest five scores. The data is a
 * customer-info JSON object that arrives through a sticky EventBus event while the fragment is
 * started, and it is handed to updateView, which runs on the UI thread. The view fields are bound
 * by the subclass before initViews is called. A missing or malformed part of the JSON before the
 * chart section makes updateView return without changing the screen.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The layout is chosen by resource name, and the ViewById fields are filled from it before
 * initViews runs.
 */
@EFragment(resName = "fragment_average_score")
public class AverageScoreFragment extends CobraBaseFragment {

    @ViewById(resName = "baseBarBg")
    View baseBar;
	@ViewById
	TextView car1;
	@ViewById
	TextView car2;
	@ViewById
    Button btAverageScoreInfo;

	@ViewById(resName = "bh_average_info_button")
	FloatingActionButton infoButton;

    @ViewById
    TextView icCar11;
    @ViewById
    TextView icCar12;
    @ViewById
	TextView icCar21;
	@ViewById
	TextView icCar22;
	@ViewById
	TextView icCar31;
	@ViewById
	TextView icCar32;
	@ViewById
	TextView icCar41;
	@ViewById
	TextView icCar42;

	@ViewById(resName = "bh_average_txtCurrentScore")
	TextView txtCurrentScore;
	@ViewById(resName = "bh_average_txtAverageScore")
	TextView txtAverageScore;

    @ViewById(resName = "bh_average_tip1")
    TextView txtTip1;
    @ViewById(resName = "bh_average_tip2")
    TextView txtTip2;


    @ViewById(resName = "averageScoreWeeklyGraph")
    LineChart weeklyScoreChart;

	/**
	 * Retaining the instance keeps it and its fields across configuration changes while the view
	 * hierarchy is rebuilt.
	 */
	public AverageScoreFragment() {
        setRetainInstance(true);
	}

	/**
	 * Only the two info buttons are null-checked, so the other glyph views must exist in the
	 * layout.
	 */
	@AfterViews
	public void initViews() {
		car1.setTypeface(appLib.getAppIconsFont());
		car2.setTypeface(appLib.getAppIconsFont());
        if (btAverageScoreInfo != null) {
            btAverageScoreInfo.setTypeface(appLib.getAppIconsFont());
        }
        if(infoButton != null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getAccentColor()));
            // The floating button's image is the letter C drawn at 20dp in the accent text colour,
            // using the icon font loaded from assets by name.
            final TextDrawable drawable = new TextDrawable(CobraAppLib_.context);
            drawable.setTextColor(appConfig().getAccentTextColor());
            drawable.setText("C");
            drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            Typeface custom_font = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
            drawable.setTypeface(custom_font);
            infoButton.setImageDrawable(drawable);
        }
        icCar11.setTypeface(appLib.getAppIconsFont());
        icCar12.setTypeface(appLib.getAppIconsFont());
        icCar21.setTypeface(appLib.getAppIconsFont());
        icCar22.setTypeface(appLib.getAppIconsFont());
        icCar31.setTypeface(appLib.getAppIconsFont());
        icCar32.setTypeface(appLib.getAppIconsFont());
        icCar41.setTypeface(appLib.getAppIconsFont());
        icCar42.setTypeface(appLib.getAppIconsFont());

	}

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last CustomerInfosDataUpdated already posted, so the
        // screen fills on each start without waiting for a new post.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Event delivery stops while the fragment is stopped; the next onStart registers again and
        // gets the sticky event again.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(DrivingBehaviourActivity.CustomerInfosDataUpdated event) {
        updateView(event.customerInfosData);
    }

    /**
     * Finds the vehicle whose ccn matches the current contract number, then fills the icons, texts
     * and chart from its TWScoreV2 object.
     */
    @UiThread
    public void updateView(JSONObject customerInfos) {
        JSONObject twData;
        JSONArray scoreComp;
        double currentScore;
        double averageScore;
        try {
            JSONObject currentVehicle;
            JSONArray vehiclesObj;
            String contractNumber = getCurrentContract().contractNumber;

            // optJSONObject returns null for a missing key, so a missing level throws a
            // NullPointerException here and the catch below returns.
            vehiclesObj = customerInfos.optJSONObject("customer").optJSONObject("vehicles").optJSONArray("vehicle");
            int numVehicles = vehiclesObj.length();
            currentVehicle = null;
            for (int i = 0; i < numVehicles; i++) {
                JSONObject vh = vehiclesObj.optJSONObject(i);
                // The comparison ignores case, and the first matching vehicle wins; with no match
                // currentVehicle stays null and the next line throws into the catch.
                if (contractNumber.equalsIgnoreCase(vh.optString("ccn"))) {
                    currentVehicle = vh;
                    break;
                }
            }
            twData = currentVehicle.optJSONObject("TWScoreV2");
            currentScore = twData.optDouble("CurrentScore");
            averageScore = twData.optDouble("AverageScore");
            scoreComp = twData.optJSONObject("ScoreComponents").optJSONArray("ScoreComponents");
            // There is one component per pair of car icons, so with fewer than four nothing on
            // screen changes.
            if (scoreComp.length() < 4) {
                return;
            }
        } catch (Exception ex) {
            // no score data for the current contract
            return;
        }
        // From here the score components are known to hold at least four entries.
        // Falls back to 200dp only when there is no base bar; a base bar not yet laid out gives
        // width 0.
        int barLen = Utils.dpToPx(200, getResources());
        if (baseBar != null) {
            barLen = baseBar.getWidth();
        }
        // Subtracting one icon's width lets an icon at 100 percent still fit: a 600px bar with a
        // 40px icon gives a barLen of 560.
        barLen -= icCar11.getWidth();
        FrameLayout.LayoutParams lp11 = (FrameLayout.LayoutParams) icCar11.getLayoutParams();
        FrameLayout.LayoutParams lp12 = (FrameLayout.LayoutParams) icCar12.getLayoutParams();
        FrameLayout.LayoutParams lp21 = (FrameLayout.LayoutParams) icCar21.getLayoutParams();
        FrameLayout.LayoutParams lp22 = (FrameLayout.LayoutParams) icCar22.getLayoutParams();
        FrameLayout.LayoutParams lp31 = (FrameLayout.LayoutParams) icCar31.getLayoutParams();
        FrameLayout.LayoutParams lp32 = (FrameLayout.LayoutParams) icCar32.getLayoutParams();
        FrameLayout.LayoutParams lp41 = (FrameLayout.LayoutParams) icCar41.getLayoutParams();
        FrameLayout.LayoutParams lp42 = (FrameLayout.LayoutParams) icCar42.getLayoutParams();

        // Margins are set from each icon's original layout margin, so further updates place the
        // icons afresh.
        lp11.leftMargin = baseMargin(icCar11) + (scoreComp.optJSONObject(0).optInt("Average") * barLen)/100;
        // Average and Value are percentages of barLen, using integer division: Average 50 with
        // barLen 560 and a base margin of 10 gives 10 + 28000/100 = 290. A missing key gives 0,
        // which leaves the icon at its base margin.
        lp12.leftMargin = baseMargin(icCar12) + (scoreComp.optJSONObject(0).optInt("Value") * barLen) / 100;
        icCar11.setLayoutParams(lp11);
        icCar12.setLayoutParams(lp12);

        lp21.leftMargin = baseMargin(icCar21) + (scoreComp.optJSONObject(1).optInt("Average") * barLen)/100;
        lp22.leftMargin = baseMargin(icCar22) + (scoreComp.optJSONObject(1).optInt("Value") * barLen) / 100;
        icCar21.setLayoutParams(lp21);
        icCar22.setLayoutParams(lp22);

        lp31.leftMargin = baseMargin(icCar31) + (scoreComp.optJSONObject(2).optInt("Average") * barLen)/100;
        lp32.leftMargin = baseMargin(icCar32) + (scoreComp.optJSONObject(2).optInt("Value") * barLen) / 100;
        icCar31.setLayoutParams(lp31);
        icCar32.setLayoutParams(lp32);

        lp41.leftMargin = baseMargin(icCar41) + (scoreComp.optJSONObject(3).optInt("Average") * barLen)/100;
        lp42.leftMargin = baseMargin(icCar42) + (scoreComp.optJSONObject(3).optInt("Value") * barLen) / 100;
        icCar41.setLayoutParams(lp41);
        icCar42.setLayoutParams(lp42);

        // Rounds to whole numbers; optDouble gives NaN for a missing score, and NaN is shown as
        // text.
        txtCurrentScore.setText(String.format("%.0f", currentScore));
        txtAverageScore.setText(String.format("%.0f", averageScore));
        txtTip1.setText(twData.optString("Tip_1", ""));
        txtTip2.setText(twData.optString("Tip_2", ""));

        final ArrayList<String> xValues = new ArrayList<String>();
        final List<Entry> yValues = new ArrayList<Entry>();
        try {
            SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat fmt2 = new SimpleDateFormat("MMM d");
            JSONArray dataArr = twData.optJSONObject("ScoresList").optJSONArray("ScoreList");
            int numEntries = dataArr.length();
            // Only the last five scores are plotted: with 8 entries startIndex is 3, so entries 3
            // to 7 land at x positions 0 to 4; with 3 entries all of them are used.
            int startIndex = numEntries - 5;
            if (startIndex < 0) {
                startIndex = 0;
            }
            for (int i = startIndex; i < numEntries; i++) {
                JSONObject obj = dataArr.optJSONObject(i);
                // A date that fails to parse throws a ParseException, which skips the rest of the
                // chart update while the scores, tips and icons set above remain.
                Date d = fmt1.parse(obj.optString("ScoreDate"));
                xValues.add(fmt2.format(d));
                // The x index counts from startIndex, so each point lines up with the label added
                // to xValues in the same pass.
                Entry entry = new Entry((float) obj.optDouble("ScoreValue"), i - startIndex);
                yValues.add(entry);
            }

            LineDataSet dataSet = new LineDataSet(yValues, "Weekly Score");
            dataSet.setColor(appConfig().getPrimaryColor());
            dataSet.setDrawCircles(false);
            dataSet.setDrawCubic(true);
            dataSet.setCubicIntensity(0.2f);

            LineData data = new LineData(xValues, dataSet);
            data.setDrawValues(false);

            weeklyScoreChart.setData(data);
            weeklyScoreChart.getLegend().setEnabled(false);
            weeklyScoreChart.setGridBackgroundColor(Color.TRANSPARENT);
            weeklyScoreChart.setDescription("");
            XAxis xAxis = weeklyScoreChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(appConfig().getPrimaryColor());
            xAxis.setDrawGridLines(false);
            YAxis leftAxis = weeklyScoreChart.getAxisLeft();
            // The y axis starts at zero, and the right axis is hidden so that only the left one
            // shows.
            leftAxis.setAxisMinValue(0);
            leftAxis.enableGridDashedLine(5.0f, 5.0f, 5.0f);
            leftAxis.setDrawLimitLinesBehindData(true);
            YAxis rightAxis = weeklyScoreChart.getAxisRight();
            rightAxis.setEnabled(false);
            weeklyScoreChart.postInvalidate();

        } catch (Exception ex) {
        }
    }

    /**
     * Returns the icon's layout-defined left margin and stores it in the view tag on the first
     * call, so later updates offset from the same base. The tag must hold nothing else, since it
     * is cast to Integer.
     */
    private int baseMargin(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            tag = ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin;
            v.setTag(tag);
        }
        return (Integer) tag;
    }

    /**
     * Bound to both info controls; shows an alert with the info title, the average-score text and
     * an OK button under the tag info.
     */
    @Click(resName = {"bh_average_info_button", "btAverageScoreInfo"})
    public void showInfo() {
        DialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.average_info_txt), true, getString(R.string.bt_ok));
        dialog.show(getFragmentManager(), "info");
    }
}
