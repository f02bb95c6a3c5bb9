/*
 * Shows a bar chart of up to seven days of driving distance, with each day split into morning,
 * afternoon and night values. The year, month and day spinners edit the shared refDate. onResume
 * and the change-date button then ask the host DrivingBehaviourActivity to load data for that
 * date. The result comes back as a sticky EventBus event; onEventMainThread stores it in
 * dailyDataObj and calls updateGraph, which rebuilds the chart and the optional day table. Chart
 * selections then read dailyDataObj through dataOffset, either filling three text views in
 * portrait or highlighting a table row otherwise.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EFragment(resName = "fragment_daily_distance")
@OptionsMenu(resName = "menu_driving_behaviour")
public class DailyDistanceFragment extends CobraBaseFragment{

    private static final String LOG_TAG = DailyDistanceFragment.class.getSimpleName();

    /**
     * Injected from the options menu resource; onPrepareOptionsMenu either hides it or turns it
     * into the toggle for the date picker.
     */
    @OptionsMenuItem(resName = "bhFindMenuItem")
    MenuItem findMenuItem;

    @ViewById
    Button btDailyDistanceInfo;
    @ViewById
    Spinner monthSpinner;
    @ViewById
    Spinner yearSpinner;
    @ViewById
    Button btChangeDate;
    @ViewById
    Spinner daySpinner;

    /**
     * May be null; initViews checks it before styling, unlike most other views here.
     */
    @ViewById(resName = "bh_daily_info_button")
    FloatingActionButton infoButton;

    @ViewById
    ProgressBar loadingCircle;

    @ViewById
    BarChart dailyDistanceGraph;

    @ViewById
    LinearLayout panelDayTable;

    @ViewById
    View selectDateContainer;

    @ViewById
    TextView txtDailyValue1;
    @ViewById
    TextView txtDailyValue2;
    @ViewById
    TextView txtDailyValue3;

    /**
     * Selected reference date and the last day of the plotted window. The spinner listeners change
     * it in place, and changeDateClicked passes it to the activity.
     */
    private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();

    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Produces the day labels used both on the chart's x axis and in the table rows.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("EEE dd");
    /**
     * Parses the first ten characters of each Period entry's Day string.
     */
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Gives fixed-width year, month and day digits with the most significant field first, so the
     * parsed longs compare in calendar order.
     */
    private SimpleDateFormat sdf4 = new SimpleDateFormat("yyyyMMdd");

    /**
     * DailyMileageResponse object from the last good event. updateGraph and updateValues both read
     * its Period array.
     */
    private JSONObject dailyDataObj;

    /**
     * Period index of the first plotted day. A chart x index plus this offset is the Period index;
     * for example, if entry 3 is the first one kept, bar 2 maps to Period[5].
     */
    private int dataOffset = 0;
    /**
     * panelDayTable child index of the highlighted row, or -1 when no row is highlighted.
     */
    private int prevSelIndex = -1;

    /**
     * Lets only the first updateGraph call fill the portrait value fields with the first plotted
     * day.
     */
    boolean firstStart = true;

    public DailyDistanceFragment() {
        // Retaining the instance keeps refDate, dailyDataObj and the other fields across
        // configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate.setTimeInMillis(System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads data for the current refDate and shows the loading circle until a
        // result arrives.
        changeDateClicked();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // In landscape the date-picker toggle is hidden. Otherwise its icon is one glyph drawn
        // from the app's icon font.
        if (isLandscape()){
            findMenuItem.setVisible(false);
        }else {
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

        // Called last so the base class sees the item after it has been hidden or set up.
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal;

        switch (item.getItemId()) {
            // The home/up button closes the whole activity instead of popping this fragment.
            case android.R.id.home: {
                getActivity().finish();
                retVal = true;
                break;
            }
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    public void toggleFindBar() {
        // Uses GONE rather than INVISIBLE, so the picker gives its space back to the chart when
        // hidden.
        selectDateContainer.setVisibility((selectDateContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }

    /**
     * Rebuilds the day spinner for the month in cal and selects cal's current day. Called after
     * every year or month change.
     */
    void updateDaysSpinnerList(GregorianCalendar cal){
        // getActualMaximum returns the actual length of the chosen month, so the list offers
        // only days that exist in that month.
        int numOfDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        ArrayList<String> spinnerArray = new ArrayList<String>();
        for (int i = 1; i <= numOfDays; ++i)
            spinnerArray.add("" + i);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(spinnerArrayAdapter);
        // Positions are zero-based, so day N is at position N-1.
        daySpinner.setSelection(cal.get(Calendar.DAY_OF_MONTH) - 1);
    }

    @AfterViews
    public void initViews() {
        if (infoButton != null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getAccentColor()));

            TextDrawable drawable = new TextDrawable(CobraAppLib_.context);
            drawable.setTextColor(appConfig().getAccentTextColor());
            drawable.setText("C");
            drawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            Typeface custom_font = Typeface.createFromAsset(CobraAppLib_.context.getAssets(), appLib.getAppIconsFontName());
            drawable.setTypeface(custom_font);
            infoButton.setImageDrawable(drawable);
        }

        if (btDailyDistanceInfo != null) {
            btDailyDistanceInfo.setTypeface(appLib.getAppIconsFont());
            btDailyDistanceInfo.setTextColor(appConfig().getAccentColor());
        }

        Drawable d = DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable());
        DrawableCompat.setTint(d, appConfig().getPrimaryColor());

        // Position equals year minus 2015, the same offset the year listener adds back.
        yearSpinner.setSelection(refDate.get(Calendar.YEAR) - 2015);
        monthSpinner.setSelection(refDate.get(Calendar.MONTH));

        // Fills the day spinner for the initial date before the listeners below are attached.
        updateDaysSpinnerList(refDate);

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refDate.set(Calendar.YEAR, position + 2015);
                updateDaysSpinnerList(refDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the day, then moves to day 1 before changing the month, so a lenient
                // calendar cannot spill into the following month. After that the saved day is
                // clamped to the new month's length; for example, day 31 becomes 30 when a 30-day
                // month is picked.
                int day = refDate.get(Calendar.DAY_OF_MONTH);
                refDate.set(Calendar.DAY_OF_MONTH, 1);
                refDate.set(Calendar.MONTH, position);
                refDate.set(Calendar.DAY_OF_MONTH, Math.min(day, refDate.getActualMaximum(Calendar.DAY_OF_MONTH)));
                updateDaysSpinnerList(refDate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilding the adapter in updateDaysSpinnerList also sets a selection, so this
                // listener keeps refDate in step with whatever day is shown.
                refDate.set(Calendar.DAY_OF_MONTH, position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Drawable drawable = DrawableCompat.wrap(btChangeDate.getBackground());
        DrawableCompat.setTint(drawable, appConfig().getPrimaryColor());
        // The wrapped, tinted drawable must be set back as the background for the tint to show.
        btChangeDate.setBackgroundDrawable(drawable);

        btChangeDate.setTextColor(appConfig().getPrimaryTextColor());

        // Only horizontal zoom is allowed, so the distance axis keeps its scale.
        dailyDistanceGraph.setScaleYEnabled(false);
        dailyDistanceGraph.setScaleXEnabled(true);

        dailyDistanceGraph.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        dailyDistanceGraph.getXAxis().resetLabelsToSkip();
        dailyDistanceGraph.getXAxis().setSpaceBetweenLabels(1);
        dailyDistanceGraph.getXAxis().setDrawGridLines(false);
        dailyDistanceGraph.getXAxis().setAxisLineColor(getResources().getColor(R.color.db_graph_lines_color));

        dailyDistanceGraph.getAxisLeft().setDrawAxisLine(false);
        dailyDistanceGraph.getAxisLeft().setGridLineWidth(Utils.dpToPx(1f, getResources()));
        dailyDistanceGraph.getAxisLeft().setGridColor(getResources().getColor(R.color.db_graph_lines_color));
        dailyDistanceGraph.getAxisLeft().setTextColor(getResources().getColor(R.color.db_graph_text_color));

        // Tapping a bar passes its entry to updateValues, and clearing the selection passes null,
        // which resets the display.
        dailyDistanceGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                updateValues(e);
            }

            @Override
            public void onNothingSelected() {
                updateValues(null);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky registration delivers the last posted DailyMileageDataUpdated at once, so data
        // that arrived while the fragment was stopped is still shown. It is paired with unregister
        // in onStop.
        EventBus.getDefault().registerSticky(DailyDistanceFragment.this);
        // Clears the highlight index so updateValues does not restyle a row from before the stop.
        prevSelIndex = -1;
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(DailyDistanceFragment.this);
        super.onStop();
    }

    /**
     * greenrobot EventBus calls methods named onEventMainThread on the main thread. A usable
     * response is handed to updateGraph; a null payload or an error clears the chart and shows the
     * unavailable text instead.
     */
    public void onEventMainThread(final DrivingBehaviourActivity.DailyMileageDataUpdated event) {
        if (event.dailyMileageData != null && event.error == null){

            // optJSONObject gives null when the key is absent, and updateGraph then draws an empty
            // chart.
            dailyDataObj = event.dailyMileageData.optJSONObject("DailyMileageResponse");
            updateGraph();
        }else{
            loadingCircle.setVisibility(View.GONE);
            dailyDistanceGraph.setData(null);
            dailyDistanceGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            dailyDistanceGraph.setDescriptionColor(appConfig().getPrimaryColor());
            dailyDistanceGraph.invalidate();
        }
    }

    @Click(resName = "btChangeDate")
    public void changeDateClicked() {
        // The loading circle stays visible until updateGraph or the error branch of
        // onEventMainThread hides it.
        loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity) getActivity()).loadDailyMileageData(refDate.getTime());
    }

    public void updateValues(Entry e){

        // In portrait the three text views show the selected day; in the other orientation the
        // matching table row is highlighted instead.
        if (isPortrait()) {
            if (e == null) {
                txtDailyValue1.setText("---");
                txtDailyValue2.setText("---");
                txtDailyValue3.setText("---");
            } else {
                // Converts the chart x index back to a Period index; see dataOffset.
                int realIndex = e.getXIndex() + dataOffset;
                JSONObject dayObj = dailyDataObj.optJSONArray("Period").optJSONObject(realIndex);
                txtDailyValue1.setText(dayObj.optString("Morning") + " Km");
                txtDailyValue2.setText(dayObj.optString("Afternoon") + " Km");
                txtDailyValue3.setText(dayObj.optString("Night") + " Km");
            }
        }else{
            // Restores the previously highlighted row's border background before marking the new
            // one.
            if (prevSelIndex >= 0){
                LinearLayout ll = (LinearLayout) panelDayTable.getChildAt(prevSelIndex);
                ll.setBackgroundResource(R.drawable.db_border_top);
            }

            if (e != null) {
                ((LinearLayout) panelDayTable.getChildAt(e.getXIndex() + 1)).setBackgroundColor(0xFFF3F3F3);
                prevSelIndex = e.getXIndex() + 1;
            }
        }
    }

    /**
     * REUSE runs the method directly when already on the UI thread and posts it otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void updateGraph() {

        ArrayList<String> daysLabels = new ArrayList<String>();
        List<BarEntry> morningEntries = new ArrayList<BarEntry>();
        List<BarEntry> afternoonEntries = new ArrayList<BarEntry>();
        List<BarEntry> nightEntries = new ArrayList<BarEntry>();

        if (dailyDataObj != null) {
            JSONArray datesArr = null;
            if (dailyDataObj.has("Period")) {
                datesArr = dailyDataObj.optJSONArray("Period");
            }

            // The window starts six days before refDate. If that falls in an earlier month, it
            // starts on the 1st of refDate's month instead; for example, a refDate on the 3rd
            // gives a window starting on the 1st.
            GregorianCalendar firstDay = (GregorianCalendar) GregorianCalendar.getInstance();
            firstDay.setTime(refDate.getTime());
            firstDay.add(Calendar.DATE, -6);
            int firstDayMonth = firstDay.get(Calendar.MONTH);
            int refDateMonth = refDate.get(Calendar.MONTH);
            if (firstDayMonth != refDateMonth){
                firstDay.setTime(refDate.getTime());
                firstDay.set(Calendar.DAY_OF_MONTH, 1);
            }
            // Number form of the window start, compared against each entry's sdf4 value.
            long firstValue = Long.parseLong(sdf4.format(firstDay.getTime()), 10);

            int daysFound = 0;

            if (datesArr != null) {
                int len = datesArr.length();

                // Removes rows from the end down to index 1. Going backwards keeps the remaining
                // indices valid, and child 0 is kept.
                if (panelDayTable != null) {
                    int numchild = panelDayTable.getChildCount();
                    for (int i = numchild - 1; i > 0; --i) {
                        panelDayTable.removeViewAt(i);
                    }
                }

                // Keeps entries in Period order whose day is on or after the window start, up to
                // seven. No check is made against refDate itself.
                for (int i = 0; i < len; ++i) {
                    JSONObject dayObj = datesArr.optJSONObject(i);

                    try {
                        // Uses only the yyyy-MM-dd prefix. A ParseException is logged below and
                        // only that entry is skipped.
                        Date day = sdf3.parse(dayObj.optString("Day").substring(0, 10));
                        long dayValue = Long.parseLong(sdf4.format(day));
                        if (dayValue >= firstValue) {
                            // The first matching entry fixes dataOffset, so its bars get x index
                            // 0.
                            if (daysFound == 0) {
                                dataOffset = i;
                            }
                            ++daysFound;
                            daysLabels.add(sdf2.format(day));
                            morningEntries.add(new BarEntry((float) dayObj.optDouble("Morning"), i - dataOffset));
                            afternoonEntries.add(new BarEntry((float) dayObj.optDouble("Afternoon"), i - dataOffset));
                            nightEntries.add(new BarEntry((float) dayObj.optDouble("Night"), i - dataOffset));

                            if (panelDayTable != null) {
                                LinearLayout rowl = (LinearLayout) getLayoutInflater(null).inflate(R.layout.daily_row, null);
                                ((TextView) rowl.findViewById(R.id.lblDay)).setText(sdf2.format(day));
                                ((TextView) rowl.findViewById(R.id.lblMorning)).setText(dayObj.optString("Morning"));
                                ((TextView) rowl.findViewById(R.id.lblAfternoon)).setText(dayObj.optString("Afternoon"));
                                ((TextView) rowl.findViewById(R.id.lblNight)).setText(dayObj.optString("Night"));
                                ((TextView) rowl.findViewById(R.id.lblTotal)).setText(dayObj.optString("Total"));
                                // Each table row is given a fixed height of 40dp converted to
                                // pixels.
                                panelDayTable.addView(rowl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(40, getResources())));
                            }

                            // Stops after seven matching days, the size of the weekly window.
                            if (daysFound >= 7){
                                break;
                            }
                        }
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, e.getLocalizedMessage(), e);
                    }
                }
            }
        }

        // Three data sets on the same x labels, one each for morning, afternoon and night.
        BarDataSet morningDataSet = new BarDataSet(morningEntries, "morning");
        morningDataSet.setColor(0xFF00B0CA);
        BarDataSet afternoonDataSet = new BarDataSet(afternoonEntries, "afternoon");
        afternoonDataSet.setColor(0xFFA8B400);
        BarDataSet nightDataSet = new BarDataSet(nightEntries, "night");
        nightDataSet.setColor(0xFFFECB00);
        List<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(morningDataSet);
        dataSets.add(afternoonDataSet);
        dataSets.add(nightDataSet);

        // add the datasets
        BarData barData = new BarData(daysLabels, dataSets);
        barData.setDrawValues(false);
        dailyDistanceGraph.setData(barData);
        dailyDistanceGraph.setGridBackgroundColor(Color.TRANSPARENT);
        dailyDistanceGraph.notifyDataSetChanged();
        dailyDistanceGraph.setDescription("");
        // Shown by the chart when no entries were added, for example when the response had no
        // Period array.
        dailyDistanceGraph.setNoDataText(getString(R.string.db_activity_no_data_try_again));
        dailyDistanceGraph.getLegend().setEnabled(false);
        dailyDistanceGraph.getAxisRight().setEnabled(false);
        dailyDistanceGraph.invalidate();

        // Fills the portrait fields with the first plotted day, Period[dataOffset], but only on
        // the first load. A null txtDailyValue1 or a missing day skips this step.
        if(firstStart){
            firstStart = false;
            JSONArray periodArr = dailyDataObj != null ? dailyDataObj.optJSONArray("Period") : null;
            JSONObject dayObj = periodArr != null ? periodArr.optJSONObject(dataOffset) : null;
            if (txtDailyValue1 != null && dayObj != null) {
                txtDailyValue1.setText(dayObj.optString("Morning") + " Km");
                txtDailyValue2.setText(dayObj.optString("Afternoon") + " Km");
                txtDailyValue3.setText(dayObj.optString("Night") + " Km");
            }
        }

        // Hides the circle shown by changeDateClicked once the chart is rebuilt.
        loadingCircle.setVisibility(View.GONE);
    }


    /**
     * Both info controls open the same dialog with the graph explanation.
     */
    @Click(resName = {"btDailyDistanceInfo", "bh_daily_info_button"})
    public void showInfo() {
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.daily_graph_info_text), true, getString(R.string.bt_ok)).show(getFragmentManager(), "info");
    }
}
