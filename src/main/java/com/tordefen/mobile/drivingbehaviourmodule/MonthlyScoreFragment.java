/*
 * Displays monthly driving scores for a twelve-month window ending at the month picked with the
 * year and month spinners, as a line chart plus one row per month. Loading always goes through the
 * host DrivingBehaviourActivity's loadMonthlyPolicyScoresData, which runs on resume, on the
 * change-date button and, in landscape, on every spinner change. The result comes back as a
 * MonthlyPolicyScoresDataUpdated event, delivered only while the fragment is registered between
 * onStart and onStop. updateGraph then picks a window from the "Period" array and fills both
 * views. refDate is the shared state: the spinner listeners write it and updateGraph reads it to
 * find the window start.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must be a DrivingBehaviourActivity, since the loading calls cast getActivity()
 * to it.
 */
@EFragment(resName = "fragment_monthly_score")
@OptionsMenu(resName = "menu_driving_behaviour")
public class MonthlyScoreFragment extends CobraBaseFragment {
    private static final String TAG = MonthlyScoreFragment.class.getSimpleName();

    @ViewById
    LineChart monthlyScoreGraph;
    @ViewById
    LinearLayout monthsDataContainer;
    @ViewById
    ProgressBar loadingCircle;
    @ViewById
    Spinner yearSpinner;
    @ViewById
    Spinner monthSpinner;
    @ViewById
    Button btChangeDate;
    @ViewById
    View selectDateContainer;
    @ViewById
    TextView txtDailyValue1;
    @ViewById
    TextView txtDailyValue2;
    @ViewById
    TextView txtDailyValue3;
    @ViewById
    Button btMonthlyScoreInfo;

    @ViewById(resName = "bh_monthly_info_button")
    FloatingActionButton infoButton;

    @OptionsMenuItem(resName = "bhFindMenuItem")
    MenuItem findMenuItem;

    /**
     * The reference month is the last month of the displayed window; it starts at the current
     * time.
     */
    private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();
    /**
     * sdf3's yyyy-MM matches the first seven characters of each "Month" value and is used both for
     * comparison and for parsing. sdf2 makes chart labels, sdf4 makes portrait row titles in the
     * app language, and sdf5 makes landscape month names.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("MMM yy");
	private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM");
	private SimpleDateFormat sdf4 = new SimpleDateFormat("MMMM yyyy", new Locale(Prefs.getAppPrefs().getAppLanguage()));
    private SimpleDateFormat sdf5 = new SimpleDateFormat("MMMM");

    private JSONObject monthlyDataObject;
    /**
     * Index in the "Period" array of the first month drawn; the chart x values are counted from
     * it.
     */
    private int dataOffset = 0;


    /**
     * setRetainInstance keeps this instance across configuration changes, so refDate and the
     * loaded data survive rotation.
     */
    public MonthlyScoreFragment() {
        super();
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for fresh data on every resume, showing the progress circle until the event
        // arrives.
        changeDateClicked();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // In landscape the find item is removed, because the spinners reload data directly there;
        // in portrait it toggles the date-selection bar.
        if (isLandscape()) {
            menu.removeItem(findMenuItem.getItemId());
        } else {
            TextDrawable textDrawable = new TextDrawable(CobraAppLib_.context);
            textDrawable.setTextColor(appConfig().getDefaultTextColor());
            textDrawable.setText("Y");
            textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            Typeface custom_font = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
            textDrawable.setTypeface(custom_font);
            findMenuItem.setIcon(textDrawable);

            findMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    toggleFindBar();
                    return true;
                }
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item closes the whole activity instead of returning to a previous fragment.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void toggleFindBar() {
        // Shows or hides the date-selection bar; in portrait the spinners only change refDate, and
        // the change-date button triggers the load.
        selectDateContainer.setVisibility(selectDateContainer.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
    }

    @AfterViews
    public void initViews() {
        if (infoButton!= null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getAccentColor()));

            TextDrawable drawable = new TextDrawable(CobraAppLib_.context);
            drawable.setTextColor(appConfig().getAccentTextColor());
            drawable.setText("C");
            drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            Typeface custom_font = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
            drawable.setTypeface(custom_font);

            infoButton.setImageDrawable(drawable);
        }
        if (btMonthlyScoreInfo != null) {
            btMonthlyScoreInfo.setTypeface(appLib.getAppIconsFont());
            btMonthlyScoreInfo.setTextColor(appConfig().getAccentColor());
        }

        // The indeterminate drawable is wrapped so that it can be tinted with the primary color.
        Drawable d = DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable());
        DrawableCompat.setTint(d, appConfig().getPrimaryColor());

        // the year spinner starts at 2015
        yearSpinner.setSelection(refDate.get(GregorianCalendar.YEAR) - 2015);
        // Spinner positions follow the year offset from 2015 and Calendar.MONTH (0 to 11); for
        // example, April 2017 selects year position 2 and month position 3.
        monthSpinner.setSelection(refDate.get(GregorianCalendar.MONTH));

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refDate.set(GregorianCalendar.YEAR, position + 2015);
                if (isLandscape()) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    ((DrivingBehaviourActivity) getActivity()).loadMonthlyPolicyScoresData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The day is set to 1 before the month so that a lenient calendar does not roll
                // over; for example, 31 March set to February would otherwise become early March.
                refDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
                refDate.set(GregorianCalendar.MONTH, position);
                if (isLandscape()) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    ((DrivingBehaviourActivity) getActivity()).loadMonthlyPolicyScoresData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Drawable drawable = DrawableCompat.wrap(btChangeDate.getBackground());
        DrawableCompat.setTint(drawable, appConfig().getPrimaryColor());
        btChangeDate.setBackgroundDrawable(drawable);
        btChangeDate.setTextColor(appConfig().getPrimaryTextColor());

        // Only horizontal zooming is configured; the vertical scale stays fixed.
        monthlyScoreGraph.setScaleYEnabled(false);
        monthlyScoreGraph.setScaleXEnabled(true);

        monthlyScoreGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        monthlyScoreGraph.getXAxis().resetLabelsToSkip();
        monthlyScoreGraph.getXAxis().setSpaceBetweenLabels(1);
        monthlyScoreGraph.getXAxis().setDrawGridLines(false);
        monthlyScoreGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));
        monthlyScoreGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1, getResources()));
        monthlyScoreGraph.getAxisLeft().setDrawAxisLine(false);
        monthlyScoreGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
        monthlyScoreGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering as sticky also delivers any sticky event already posted, so data that
        // finished loading while the fragment was stopped is shown at once.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Success needs non-null data and no error; the payload is unwrapped from
     * "MonthlyPolicyScoresResponse". Any other case clears the chart and shows the unavailable
     * text.
     */
    public void onEventMainThread(DrivingBehaviourActivity.MonthlyPolicyScoresDataUpdated event) {
        if (event.monthlyPolicyScoresData != null && event.error == null) {
            monthlyDataObject = event.monthlyPolicyScoresData.optJSONObject("MonthlyPolicyScoresResponse");
            updateGraph();
        } else {
            loadingCircle.setVisibility(View.GONE);
            monthlyScoreGraph.setData(null);
            monthlyScoreGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            monthlyScoreGraph.invalidate();
        }
    }

    /**
     * Shows the progress circle and asks the activity to load; updateGraph or the failure branch
     * of the event handler hides it again.
     */
    @Click(resName = "btChangeDate")
    public void changeDateClicked(){
        loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity) getActivity()).loadMonthlyPolicyScoresData();
    }

    /**
     * REUSE runs the method at once when called on the UI thread and posts it there otherwise.
     */
    @UiThread (propagation = UiThread.Propagation.REUSE)
    public void updateGraph() {
        loadingCircle.setVisibility(View.GONE);
        monthsDataContainer.removeAllViews();
        if (monthlyDataObject != null) {
            ArrayList<String> monthsLabels = new ArrayList<>();
            List<Entry> entries = new ArrayList<>();

            // The window starts eleven months before refDate; for example, June 2016 gives the
            // start "2015-07". Comparing yyyy-MM strings orders them the same way as the dates.
            GregorianCalendar firstMonth = (GregorianCalendar)refDate.clone();
            firstMonth.add(GregorianCalendar.MONTH, -11);
            String startDate = sdf3.format(firstMonth.getTime());

            String m;
            JSONObject mData;
            JSONArray period = monthlyDataObject.optJSONArray("Period");
            int plen = 0;
            // -1 marks "no month at or after the window start"; it stays -1 when "Period" is
            // missing or empty.
            dataOffset = -1;
            if (period != null && period.length()>0) {
                plen = period.length();
                for (int i=0;i<plen;i++) {
                    mData = period.optJSONObject(i);
                    // The search stops at the first entry whose month is not earlier than
                    // startDate.
                    m = mData.optString("Month").substring(0, 7);
                    if (m.compareTo(startDate) >= 0) {
                        dataOffset = i;
                        break;
                    }
                }
            }
            // With no matching month, the chart shows the no-data-in-timeframe text, and the month
            // rows stay empty because they were cleared above.
            if (dataOffset < 0) {
                monthlyScoreGraph.setData(null);
                monthlyScoreGraph.setNoDataText(getString(R.string.db_monthlyscore_no_data_timeframe));
                monthlyScoreGraph.invalidate();
                return;
            } else {
                // keep a full window of 12 months when fewer remain after the offset
                if (dataOffset > 0 && dataOffset + 12 > plen) {
                    // For example, with 20 periods and a match at 15, the offset becomes 8 so that
                    // entries 8 to 19 are drawn. With 5 periods the result is negative and is
                    // clamped to 0. A match at 0 is never shifted.
                    dataOffset = plen - 12;
                    if (dataOffset < 0) dataOffset = 0;
                }
            }

            double valTotal, valSpeed, valRoad, valAcc;
            TextView txtMonth, txtMonthVal, txtSpeedScore, txtRoadTypeScore, txtAccBreakingScore, txtTotalScore;


            // At most twelve months are drawn, and fewer when the array ends first; x values run
            // from 0.
            for (int i=dataOffset;i<dataOffset+12 && i<plen;i++) {
                mData = period.optJSONObject(i);
                m = mData.optString("Month").substring(0, 7);
                // The total score becomes the chart point before the row is built, so a parse
                // failure below still keeps the point.
                valTotal = mData.optJSONObject("Scores").optDouble("KpiTotal");
                Entry entry = new Entry((float)valTotal, i-dataOffset);
                entries.add(entry);
                try {
                    // Landscape rows show the upper-cased month name and the three Kpi scores plus
                    // the total, each truncated to an int (87.9 shows as 87). Portrait rows show
                    // month and year with the total rounded to one decimal in English format
                    // (87.46 shows as "87.5").
                    if (isLandscape()) {
                        monthsLabels.add(sdf2.format(sdf3.parseObject(m)));
                        // The inflated root is cast to LinearLayout here and to FrameLayout in
                        // portrait, so each orientation's month_data_layout must have that root
                        // type.
                        LinearLayout mLayout = (LinearLayout) getLayoutInflater(null).inflate(R.layout.month_data_layout, null);
                        valSpeed = mData.optJSONObject("Scores").optDouble("Kpi1");
                        valRoad = mData.optJSONObject("Scores").optDouble("Kpi2");
                        valAcc = mData.optJSONObject("Scores").optDouble("Kpi3");
                        txtMonth = (TextView) mLayout.findViewById(R.id.txtMonthName);
                        txtMonth.setText(sdf5.format(sdf3.parseObject(m)).toUpperCase());
                        txtSpeedScore = ((TextView) mLayout.findViewById(R.id.txtSpeedScore));
                        txtSpeedScore.setText(String.format("%d",(int)valSpeed));
                        txtRoadTypeScore = ((TextView) mLayout.findViewById(R.id.txtRoadTypeScore));
                        txtRoadTypeScore.setText(String.format("%d",(int)valRoad));
                        txtAccBreakingScore = ((TextView) mLayout.findViewById(R.id.txtAccBreakingScore));
                        txtAccBreakingScore.setText(String.format("%d",(int)valAcc));
                        txtTotalScore = ((TextView) mLayout.findViewById(R.id.txtTotalScore));
                        txtTotalScore.setText(String.format("%d",(int)valTotal));
                        monthsDataContainer.addView(mLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    } else {
                        monthsLabels.add(sdf2.format(sdf3.parseObject(m)));
                        FrameLayout mLayout = (FrameLayout) getLayoutInflater(null).inflate(R.layout.month_data_layout, null);
                        txtMonth = (TextView) mLayout.findViewById(R.id.txtMonthName);
                        txtMonthVal = (TextView) mLayout.findViewById(R.id.txtMonthValue);
                        txtMonth.setText(sdf4.format(sdf3.parseObject(m)));
                        txtMonthVal.setText(String.format(Locale.ENGLISH, "%.1f", valTotal));
                        monthsDataContainer.addView(mLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                } catch (ParseException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }

            LineDataSet dataSet = new LineDataSet(entries, "Score");
            dataSet.setColor(appConfig().getPrimaryColor());
            dataSet.setDrawCircles(false);
            dataSet.setDrawCubic(true);
            // Labels and entries are paired by index, so the label list must line up with the x
            // values.
            LineData data = new LineData(monthsLabels, dataSet);
            data.setDrawValues(false);
            monthlyScoreGraph.setData(data);
            monthlyScoreGraph.getLegend().setEnabled(false);
            monthlyScoreGraph.setGridBackgroundColor(Color.TRANSPARENT);
            monthlyScoreGraph.setDescription("");
            monthlyScoreGraph.getAxisRight().setEnabled(false);
            // Scrolling and touch are turned off, so the chart is display-only.
            monthlyScoreGraph.disableScroll();
            monthlyScoreGraph.setTouchEnabled(false);
            monthlyScoreGraph.invalidate();
        }
    }

    /**
     * The icon button and the floating info button both open the same informational dialog.
     */
    @Click(resName = {"btMonthlyScoreInfo", "bh_monthly_info_button"})
    public void showInfo() {
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.monthly_score_info_text), true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
    }
}
