/*
 * Shows how the user's driving distance splits across urban, extra-urban and motorway roads for a
 * chosen month, next to the community's split, as a donut chart with percentage labels. The month
 * is held in refDate and set from the year and month spinners. A load is requested from the host
 * DrivingBehaviourActivity on resume, on the change-date button, and in landscape on every spinner
 * change. Results come back as a sticky RoadTypeDataUpdated EventBus event, whose JSON is stored
 * in three fields and then drawn by updateGraph, fillPreviousMonthData and showDayPartDetails.
 * Tapping a slice shows that road type's morning, afternoon and night breakdown, and many branches
 * check isLandscape or test for views that may be absent.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment(resName = "fragment_road_type")
@OptionsMenu(resName = "menu_driving_behaviour")
public class RoadTypeFragment extends CobraBaseFragment
{
    /**
     * Field initializers run before this body, so refDate already exists here; it starts at the
     * current time, which picks the spinner defaults in initViews. Retaining the instance keeps
     * refDate and the loaded JSON across configuration changes such as rotation.
     */
    public RoadTypeFragment() {
        setRetainInstance(true);
        setHasOptionsMenu(true);
        refDate.setTimeInMillis(System.currentTimeMillis());
    }

    /**
     * In landscape the find item is hidden. In portrait it gets an icon drawn as the glyph "Y"
     * from the app icon font, and tapping it toggles the date selector bar.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isLandscape()) {
            findMenuItem.setVisible(false);
        } else {
            TextDrawable textDrawable = new TextDrawable(CobraAppLib_.context);
            textDrawable.setTextColor(appConfig().getDefaultTextColor());
            textDrawable.setText("Y");
            textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
            Typeface custom_font = Typeface.createFromAsset(CobraAppLib_.context.getAssets(),
                    appLib.getAppIconsFontName());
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

    /**
     * The home button finishes the whole host activity; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Bound from the inflated menu and used only in onPrepareOptionsMenu.
     */
    @OptionsMenuItem(resName = "bhFindMenuItem")
    MenuItem findMenuItem;

    /**
     * Shows or hides the month and year selector. It is reached only from the portrait find item,
     * because landscape hides that item.
     */
    public void toggleFindBar() {
        selectDateContainer.setVisibility(selectDateContainer.getVisibility() == View.VISIBLE ?
                View.GONE : View.VISIBLE);
    }


    @ViewById
    View selectDateContainer;

    @ViewById
    Spinner monthSpinner;

    @ViewById
    Spinner yearSpinner;


    @ViewById(resName = "bh_road_info_button")
    FloatingActionButton infoButton;

    @ViewById
    Button btRoadTypeScoreInfo;

    @ViewById
    ProgressBar loadingCircle;

    @ViewById
    TextView txtMonthRef;

    /**
     * Runs after the views are bound. The null checks on infoButton and btRoadTypeScoreInfo cover
     * layouts that do not contain them.
     */
    @AfterViews
    public void initViews() {

        if (infoButton != null) {
            infoButton.setBackgroundTintList(ColorStateList.valueOf(appConfig().getAccentColor()));
            TextDrawable textDrawable = new TextDrawable(CobraAppLib_.context);
            textDrawable.setTextColor(appConfig().getAccentTextColor());
            textDrawable.setText("C");
            textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            Typeface custom_font = Typeface.createFromAsset(CobraAppLib_.context.getAssets(),
                    appLib.getAppIconsFontName());
            textDrawable.setTypeface(custom_font);
            infoButton.setImageDrawable(textDrawable);
        }

        if (btRoadTypeScoreInfo != null) {
            btRoadTypeScoreInfo.setTypeface(appLib.getAppIconsFont());
            btRoadTypeScoreInfo.setTextColor(appConfig().getAccentColor());
            // The progress circle is tinted only inside this branch, so a layout without
            // btRoadTypeScoreInfo keeps the circle's default color.
            final Drawable d = DrawableCompat.wrap(loadingCircle.getIndeterminateDrawable());
            DrawableCompat.setTint(d, appConfig().getPrimaryColor());
        }

        // The year spinner's first entry is 2015
        yearSpinner.setSelection(refDate.get(GregorianCalendar.YEAR) - 2015);
        // The calendar's zero-based month is used directly as the position, so spinner entry 0
        // must be January.
        monthSpinner.setSelection(refDate.get(GregorianCalendar.MONTH));

        // In landscape each year change reloads at once; in portrait it only updates refDate and
        // waits for btChangeDate.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is the inverse of the initial selection, so position 3 gives year 2018.
                refDate.set(GregorianCalendar.YEAR, position + 2015);
                if (isLandscape()) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    ((DrivingBehaviourActivity) getActivity()).
                            loadRoadTypeData(refDate.getTime());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Day 1 is set before the month so a late day cannot roll over. With refDate on 31
                // March and February picked, setting the month first would give 31 February, which
                // the lenient calendar turns into early March.
                refDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
                refDate.set(GregorianCalendar.MONTH, position);
                if (isLandscape()) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    ((DrivingBehaviourActivity) getActivity()).
                            loadRoadTypeData(refDate.getTime());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // The change-date button takes the app's primary color and primary text color in both
        // orientations.
        final Drawable drawable = DrawableCompat.wrap(btChangeDate.getBackground());
        DrawableCompat.setTint(drawable, appConfig().getPrimaryColor());
        btChangeDate.setBackgroundDrawable(drawable);
        btChangeDate.setTextColor(appConfig().getPrimaryTextColor());

        if (isLandscape()) {
            // Slice x indexes 0, 1 and 2 map to the road-type keys in the same order the entries
            // are added in updateGraph, so the two lists must change together.
            roadTypeGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
               @Override
               public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                   switch (e.getXIndex()) {
                       case 0:
                           showDayPartDetails("Urbana");
                           break;
                       case 1:
                           showDayPartDetails("ExtraUrbana");
                           break;
                       case 2:
                           showDayPartDetails("Autostrada");
                           break;
                   }
               }

               @Override
               public void onNothingSelected() {

               }
           });
        } else {
            roadTypeGraph.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
               @Override
               public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                   switch (e.getXIndex()) {
                       case 0:
                           showDayPartDetails("Urbana");
                           break;
                       case 1:
                           showDayPartDetails("ExtraUrbana");
                           break;
                       case 2:
                           showDayPartDetails("Autostrada");
                           break;
                   }
               }

               @Override
               public void onNothingSelected() {
                   // In portrait, deselecting a slice hides the breakdown and resets the heading
                   // to the generic road-type label in grey.
                   roadTypeDetailsContainer.setVisibility(View.GONE);
                   lbRoadType.setText(R.string.trip_road_type);
                   lbRoadType.setTextColor(0xFF999999);
               }
           });
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // registerSticky delivers the most recent RoadTypeDataUpdated straight away, so a fragment
        // that starts after the data was posted still draws it. Unregistering in onStop stops UI
        // updates while the fragment is hidden.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Reference month for every load; the spinners change its year and month, and only getTime()
     * is passed to the activity.
     */
    private GregorianCalendar refDate = (GregorianCalendar) GregorianCalendar.getInstance();
    /**
     * Formats refDate for the month heading in the device's default locale.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat ("MMM yyyy");
    private SimpleDateFormat sdf3 = new SimpleDateFormat ("yyyy-MM");
    private SimpleDateFormat sdf4 = new SimpleDateFormat ("MMMM yyyy", Locale.ENGLISH);

    /**
     * Current month's RoadTypeResponse: distance per road type, plus a CommunityStats object
     * holding the community totals.
     */
    private JSONObject roadTypeDataObject;
    /**
     * Previous month's RoadTypeResponse, used only for the landscape change percentages; null
     * means no comparison is shown.
     */
    private JSONObject roadTypeDataPreviousMonthObject;
    /**
     * RoadTypeDayPartResponse: distance per road type and day part, with the community figures
     * under CommunityStats.
     */
    private JSONObject roadTypeDayPartDataObject;

    @ViewById
    TextView txtUrbanUsage, txtExtraUrbanUsage, txtMotorwayUsage;

    @ViewById
    TextView txtUrbanComm, txtExtraUrbanComm, txtMotorwayComm;

    /**
     * Percent change against the previous month, filled by fillPreviousMonthData for the user and
     * the community.
     */
    @ViewById
    TextView txtUsagePMUrban, txtUsagePMExtraUrban, txtUsagePMMotorway;

    @ViewById
    TextView txtCommPMUrban, txtCommPMExtraUrban, txtCommPMMotorway;

    /**
     * EventBus calls this on the main thread because of its method name. On an error or missing
     * data the charts show the unavailable text and return early, so JSON stored by an earlier
     * load is kept.
     */
    public void onEventMainThread(final DrivingBehaviourActivity.RoadTypeDataUpdated event) {

        if (event.roadTypeData == null || event.error != null) {
            loadingCircle.setVisibility(View.GONE);
            roadTypeGraph.setData(null);
            roadTypeGraph.setNoDataText(getString(R.string.db_activity_score_unavailable));
            roadTypeGraph.setDescriptionColor(appConfig().getPrimaryColor());
            roadTypeGraph.invalidate();
            if (isLandscape()) {
                roadTypeGraphDetail.setData(null);
                roadTypeGraphDetail.setNoDataText(getString(R.string.db_activity_score_unavailable));
                roadTypeGraphDetail.setDescriptionColor(appConfig().getPrimaryColor());
                roadTypeGraphDetail.invalidate();
            }
            return;
        }

        // optJSONObject gives null for a missing key. updateGraph draws nothing while
        // roadTypeDataObject is null, but it still hides the loading circle.
        roadTypeDataObject = event.roadTypeData.optJSONObject("RoadTypeResponse");

        // This reads the event's roadTypeDayPartDataPreviousMonth field under the RoadTypeResponse
        // key, the same shape as the current month, which is what fillPreviousMonthData compares
        // against.
        roadTypeDataPreviousMonthObject = event.roadTypeDayPartDataPreviousMonth.optJSONObject("RoadTypeResponse");

        roadTypeDayPartDataObject = event.roadTypeDayPartData.optJSONObject("RoadTypeDayPartResponse");

        // updateGraph must run first, because in landscape it creates dataSet2 and calls
        // showDayPartDetails.
        updateGraph();

        if (isLandscape()) {
            fillPreviousMonthData();
        }
    }

    /**
     * Each figure becomes the percent change from last month to this month. For example, 250 km
     * now against 200 km then gives 250*100/200 - 100 = +25, shown as "+25%" in green, and 150 km
     * against 200 km gives -25 in red. When last month is 0, the change is +100 if this month is
     * above 0 and 0 otherwise.
     */
    public void fillPreviousMonthData () {

        // Without previous-month data every cell shows n.a. and keeps whatever color it had
        // before.
        if (roadTypeDataPreviousMonthObject == null) {
            txtUsagePMUrban.setText("n.a.");
            txtUsagePMExtraUrban.setText("n.a.");
            txtUsagePMMotorway.setText("n.a.");

            txtCommPMUrban.setText("n.a.");
            txtCommPMExtraUrban.setText("n.a.");
            txtCommPMMotorway.setText("n.a.");
        } else {
            // Missing distance keys default to 0 here, unlike in updateGraph. The CommunityStats
            // object itself must be present in both months, and roadTypeDataObject must be loaded.
            final double mpuu = roadTypeDataPreviousMonthObject.optDouble("Urbana", 0.0f);
            final double mpue = roadTypeDataPreviousMonthObject.optDouble("ExtraUrbana", 0.0f);
            final double mpum = roadTypeDataPreviousMonthObject.optDouble("Autostrada", 0.0f);
            final double mpcu = roadTypeDataPreviousMonthObject.optJSONObject("CommunityStats").optDouble("TotalUrbana", 0.0f);
            final double mpce = roadTypeDataPreviousMonthObject.optJSONObject("CommunityStats").optDouble("TotalExtraUrbana", 0.0f);
            final double mpcm = roadTypeDataPreviousMonthObject.optJSONObject("CommunityStats").optDouble("TotalAutostrada", 0.0f);


            final double muu = roadTypeDataObject.optDouble("Urbana", 0.0f);
            final double mue = roadTypeDataObject.optDouble("ExtraUrbana", 0.0f);
            final double mum = roadTypeDataObject.optDouble("Autostrada", 0.0f);
            final double mcu = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalUrbana", 0.0f);
            final double mce = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalExtraUrbana", 0.0f);
            final double mcm = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalAutostrada", 0.0f);

            double vuu = 0.0f, vue = 0.0f, vum = 0.0f;

            if (mpuu > 0.0f) {
                vuu = (muu * 100 / mpuu) - 100;
            } else
                    if (muu > 0.0f) {
                        vuu = 100.0f;
                    }

            if (mpue > 0.0f) {
                vue = (mue * 100 / mpue) - 100;
            } else
                    if (mue > 0.0f) {
                        vue = 100.0f;
                    }

            if (mpum > 0.0f) {
                vum = (mum * 100 / mpum) - 100;
            } else
                    if (mum > 0.0f) {
                        vum = 100.0f;
                    }

            double vcu = 0.0f, vce = 0.0f, vcm = 0.0f;

            if (mpcu > 0.0f) {
                vcu = (mcu * 100 / mpcu) - 100;
            } else
                if (mcu > 0.0f) {
                    vcu = 100.0f;
                }

            if (mpce > 0.0f) {
                vce = (mce * 100 / mpce) - 100;
            } else
                if (mce > 0.0f) {
                    vce = 100.0f;
                }

            if (mpcm > 0.0f) {
                vcm = (mcm * 100 / mpcm) - 100;
            } else
                if (mcm > 0.0f) {
                    vcm = 100.0f;
                }

            // %+.0f always prints a sign and rounds to a whole percent, so 12.6 shows as "+13%"
            // and 0 as "+0%"; the fixed English locale keeps the output the same on every device.
            txtUsagePMUrban.setText(String.format(Locale.ENGLISH, "%+.0f%%", vuu));
            txtUsagePMExtraUrban.setText(String.format(Locale.ENGLISH, "%+.0f%%", vue));
            txtUsagePMMotorway.setText(String.format(Locale.ENGLISH, "%+.0f%%", vum));

            txtCommPMUrban.setText(String.format(Locale.ENGLISH, "%+.0f%%", vcu));
            txtCommPMExtraUrban.setText(String.format(Locale.ENGLISH, "%+.0f%%", vce));
            txtCommPMMotorway.setText(String.format(Locale.ENGLISH, "%+.0f%%", vcm));

            final int greenColor = 0xFF009900;
            final int redColor = 0xFFCC0000;

            // Zero change counts as growth and is shown in green.
            if (vuu >= 0.0f) {
                txtUsagePMUrban.setTextColor(greenColor);
            } else {
                txtUsagePMUrban.setTextColor(redColor);
            }

            if (vue >= 0.0f) {
                txtUsagePMExtraUrban.setTextColor(greenColor);
            } else {
                txtUsagePMExtraUrban.setTextColor(redColor);
            }

            if (vum >= 0.0f) {
                txtUsagePMMotorway.setTextColor(greenColor);
            } else {
                txtUsagePMMotorway.setTextColor(redColor);
            }

            if (vcu >= 0.0f) {
                txtCommPMUrban.setTextColor(greenColor);
            } else {
                txtCommPMUrban.setTextColor(redColor);
            }

            if (vce >= 0.0f) {
                txtCommPMExtraUrban.setTextColor(greenColor);
            } else {
                txtCommPMExtraUrban.setTextColor(redColor);
            }

            if (vcm >= 0.0f) {
                txtCommPMMotorway.setTextColor(greenColor);
            } else {
                txtCommPMMotorway.setTextColor(redColor);
            }
        }

    }

    /**
     * Grey copy of the slices for the detail chart; showDayPartDetails recolors it to highlight
     * the chosen road type. It stays null until updateGraph runs with roadTypeGraphDetail present.
     */
    PieDataSet dataSet2;

    /**
     * Every resume requests a fresh load for refDate, and the result arrives through
     * onEventMainThread.
     */
    @Override
    public void onResume() {
        super.onResume();
        changeDateClicked();
    }

    /**
     * REUSE runs the body immediately when already on the UI thread and posts it otherwise. The
     * loading circle is hidden even when there is nothing to draw.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void updateGraph() {

        loadingCircle.setVisibility(View.GONE);
        if (isPortrait()) {
            // In portrait the breakdown starts hidden until a slice is tapped.
            roadTypeDetailsContainer.setVisibility(View.GONE);
        }

        if (roadTypeDataObject != null) {

            if (txtMonthRef != null) {
                txtMonthRef.setText(sdf2.format(refDate.getTime()));
            }

            final ArrayList<Entry> entries = new ArrayList<Entry>();

            // optDouble without a default returns NaN for a missing key.
            double kmUrban = roadTypeDataObject.optDouble("Urbana");
            double kmExtraUrban = roadTypeDataObject.optDouble("ExtraUrbana");
            double kmMotorWay = roadTypeDataObject.optDouble("Autostrada");

            // When the user drove nothing, equal thirds are shown so the donut is not empty. The
            // total becomes 99.9, and 33.3*100/99.9 prints as "33.3 %" for each road type.
            if (kmUrban == 0 && kmExtraUrban == 0 && kmMotorWay == 0) {
                kmUrban = 33.3;
                kmExtraUrban = 33.3;
                kmMotorWay = 33.3;
            }

            double kmTotal = kmUrban + kmExtraUrban + kmMotorWay;
            txtUrbanUsage.setText(String.format("%.1f %%", kmUrban * 100 / kmTotal));
            txtExtraUrbanUsage.setText(String.format("%.1f %%", kmExtraUrban * 100 / kmTotal));
            txtMotorwayUsage.setText(String.format("%.1f %%", kmMotorWay * 100 / kmTotal));

            // These reads require the CommunityStats object to be present in the current month's
            // response.
            double kmUrbanComm = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalUrbana");
            double kmExtraUrbanComm = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalExtraUrbana");
            double kmMotorwayComm = roadTypeDataObject.optJSONObject("CommunityStats").optDouble("TotalAutostrada");

            double kmTotalComm = kmUrbanComm + kmExtraUrbanComm + kmMotorwayComm;

            // The same fallback applies to the community. The total is forced to 100, so each
            // share prints 33.3 %.
            if (kmTotalComm == 0.0) {
                kmUrbanComm = 33.3;
                kmExtraUrbanComm = 33.3;
                kmMotorwayComm = 33.3;
                kmTotalComm = 100.0f;
            }

            txtUrbanComm.setText(String.format("%.1f %%", kmUrbanComm * 100 / kmTotalComm));
            txtExtraUrbanComm.setText(String.format("%.1f %%", kmExtraUrbanComm * 100 / kmTotalComm));
            txtMotorwayComm.setText(String.format("%.1f %%", kmMotorwayComm * 100 / kmTotalComm));

            // Slices take the raw distances, and the pie chart works out the proportions itself.
            // The x index is the value the selection listeners switch on.
            entries.add(new Entry((float) kmUrban, 0));
            entries.add(new Entry((float) kmExtraUrban, 1));
            entries.add(new Entry((float) kmMotorWay, 2));

            PieDataSet dataSet = new PieDataSet(entries, "Data");
            // Colors go in slice order: urban, extra urban, motorway. showDayPartDetails uses the
            // same values for the heading and the highlighted detail slice.
            dataSet.setColors(new int[] {0xFF00B0CA, 0xFFA8B400, 0xFFFECB00});
            dataSet.setSelectionShift(4.0f);

            int[] colors2 = { 0xFF666666, 0xFF666666, 0xFF666666 };

            PieData data = new PieData(new String[] { "Urban", "Extra Urban", "Motorway"},
                    dataSet);
            data.setDrawValues(false);

            roadTypeGraph.setData(data);
            roadTypeGraph.getLegend().setEnabled(false);
            roadTypeGraph.setDescription("");
            roadTypeGraph.setDrawSliceText(false);
            roadTypeGraph.setDrawHoleEnabled(true);
            roadTypeGraph.setDrawCenterText(false);
            roadTypeGraph.setHoleColor(0xFFFFFFFF);
            roadTypeGraph.setHoleRadius(75);
            roadTypeGraph.invalidate();

            // Only a layout with roadTypeGraphDetail draws the second chart. It shares the entries
            // list, starts all grey, and then shows the urban breakdown by default.
            if (roadTypeGraphDetail != null) {
                dataSet2 = new PieDataSet(entries, "Data");
                dataSet2.setColors(colors2);
                dataSet2.setSelectionShift(4.0f);

                PieData data2 = new PieData(new String[] { getString(R.string.db_urban),
                        getString(R.string.db_extra_urban), getString(R.string.db_motorway)}, dataSet2);
                data2.setDrawValues(false);

                roadTypeGraphDetail.setData(data2);
                roadTypeGraphDetail.getLegend().setEnabled(false);
                roadTypeGraphDetail.setDescription("");
                roadTypeGraphDetail.setDrawSliceText(false);
                roadTypeGraphDetail.setDrawHoleEnabled(true);
                roadTypeGraphDetail.setDrawCenterText(false);
                roadTypeGraphDetail.setHoleColor(0xFFFFFFFF);
                roadTypeGraphDetail.setHoleRadius(75);
                roadTypeGraphDetail.invalidate();
                showDayPartDetails("Urbana");
            }
        }
    }

    @ViewById
    PieChart roadTypeGraph;

    @ViewById
    PieChart roadTypeGraphDetail;

    @ViewById
    LinearLayout roadTypeDetailsContainer;

    @ViewById
    TextView txtMorningDistanceUsage, txtMorningDistanceKm, txtMorningDistanceComm;

    @ViewById
    TextView txtAfternoonDistanceUsage, txtAfternoonDistanceKm, txtAfternoonDistanceComm;

    @ViewById
    TextView txtNightDistanceUsage, txtNightDistanceKm, txtNightDistanceComm;

    @ViewById
    TextView txtTotalUsage, txtTotalKm, txtTotalComm;


    /**
     * In landscape each bar's width is set to its share of 195 dp.
     */
    @ViewById
    View barDrivenMorningDistanceUsage, barDrivenAfternoonDistanceUsage, barDrivenNightDistanceUsage;

    @ViewById
    View barDrivenMorningDistanceComm, barDrivenAfternoonDistanceComm, barDrivenNightDistanceComm;

    @ViewById
    TextView lbRoadType;

    /**
     * Builds JSON keys from the section name. For "Urbana" it reads UrbanaMorning,
     * UrbanaAfternoon, UrbanaNight and TotalUrbana from CommunityStats, and UrbanaDistanceMorning
     * and the other day parts from the user's data. A section other than Urbana, ExtraUrbana or
     * Autostrada still fills the numbers but leaves the heading and colors unchanged.
     * roadTypeDayPartDataObject must already be loaded.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void showDayPartDetails(final String section) {

        final JSONObject detailsObjComm = roadTypeDayPartDataObject.optJSONObject("CommunityStats");

        final double kmCommMorning = detailsObjComm.optDouble(section + "Morning");
        final double kmCommAfternoon = detailsObjComm.optDouble(section + "Afternoon");
        final double kmCommNight = detailsObjComm.optDouble(section + "Night");
        final double kmCommTotal = detailsObjComm.optDouble("Total" + section);

        // The user total is the sum of the three day parts, so the user's percentages add up to
        // 100 apart from rounding.
        final double kmMorning = roadTypeDayPartDataObject.optDouble(section + "DistanceMorning");
        final double kmAfternoon = roadTypeDayPartDataObject.optDouble(section + "DistanceAfternoon");
        final double kmNight = roadTypeDayPartDataObject.optDouble(section + "DistanceNight");
        final double kmTotal = kmMorning + kmAfternoon + kmNight;

        txtMorningDistanceKm.setText(String.format("%.1f", kmMorning));
        txtAfternoonDistanceKm.setText(String.format("%.1f", kmAfternoon));
        txtNightDistanceKm.setText(String.format("%.1f", kmNight));

        // With no distance the three shares are fixed at 33.3, 33.4 and 33.3 so the column still
        // totals 100. The landscape bars keep their previous widths.
        if (kmTotal == 0.0) {
            txtMorningDistanceUsage.setText(String.format("%.1f %%", 33.3));
            txtAfternoonDistanceUsage.setText(String.format("%.1f %%", 33.4));
            txtNightDistanceUsage.setText(String.format("%.1f %%", 33.3));
        } else {
            // The 0.0001 added to the divisor guards the division and is too small to change the
            // printed share. With 30, 50 and 20 km this prints 30.0 %, 50.0 % and 20.0 %.
            txtMorningDistanceUsage.setText(String.format("%.1f %%", 100 * kmMorning / (kmMorning + kmAfternoon + kmNight + 0.0001)));
            txtAfternoonDistanceUsage.setText(String.format("%.1f %%", 100 * kmAfternoon / (kmMorning + kmAfternoon + kmNight + 0.0001)));
            txtNightDistanceUsage.setText(String.format("%.1f %%", 100 * kmNight / (kmMorning + kmAfternoon + kmNight + 0.0001)));
            if (isLandscape()) {
                // Each bar's width is its share of 195 dp converted to pixels; 30 of 100 km gives
                // 0.3 × 195 = 58.5 dp, truncated to whole pixels. The bars' parent must be a
                // RelativeLayout for this cast.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) barDrivenMorningDistanceUsage.getLayoutParams();
                lp.width = (int) (kmMorning / (kmMorning + kmAfternoon + kmNight + 0.0001) *
                        Utils.dpToPx(195, getResources()));
                barDrivenMorningDistanceUsage.setLayoutParams(lp);

                RelativeLayout.LayoutParams lpadu = (RelativeLayout.LayoutParams) barDrivenAfternoonDistanceUsage.getLayoutParams();
                lpadu.width = (int) (kmAfternoon / (kmMorning + kmAfternoon + kmNight + 0.0001) *
                        Utils.dpToPx(195, getResources()));
                barDrivenAfternoonDistanceUsage.setLayoutParams(lpadu);

                RelativeLayout.LayoutParams lpndu = (RelativeLayout.LayoutParams) barDrivenNightDistanceUsage.getLayoutParams();
                lpndu.width = (int) (kmNight / (kmMorning + kmAfternoon + kmNight + 0.0001) *
                        Utils.dpToPx(195, getResources()));
                barDrivenNightDistanceUsage.setLayoutParams(lpndu);
            }
        }

        // Community shares divide by the reported section total from CommunityStats, not by the
        // sum of the day parts.
        txtMorningDistanceComm.setText(String.format("%.1f %%", 100 * kmCommMorning / kmCommTotal));
        txtAfternoonDistanceComm.setText(String.format("%.1f %%", 100 * kmCommAfternoon / kmCommTotal));
        txtNightDistanceComm.setText(String.format("%.1f %%", 100 * kmCommNight / kmCommTotal));
        // The community bars add the same 0.0001 to the divisor as the user bars.
        if (isLandscape()) {
            RelativeLayout.LayoutParams lpdc = (RelativeLayout.LayoutParams) barDrivenMorningDistanceComm.getLayoutParams();
            lpdc.width = (int)(kmCommMorning / (0.0001 + kmCommTotal) * Utils.dpToPx(195, getResources()));
            barDrivenMorningDistanceComm.setLayoutParams(lpdc);

            RelativeLayout.LayoutParams lpadc = (RelativeLayout.LayoutParams) barDrivenAfternoonDistanceComm.getLayoutParams();
            lpadc.width = (int)(kmCommAfternoon / (0.0001 + kmCommTotal) * Utils.dpToPx(195, getResources()));
            barDrivenAfternoonDistanceComm.setLayoutParams(lpadc);

            RelativeLayout.LayoutParams lpndc = (RelativeLayout.LayoutParams) barDrivenNightDistanceComm.getLayoutParams();
            lpndc.width = (int)(kmCommNight / (0.0001 + kmCommTotal) * Utils.dpToPx(195, getResources()));
            barDrivenNightDistanceComm.setLayoutParams(lpndc);

        }

        // kmCommTotal is the raw community total for the section, so the total row shows 100 %;
        // the bar widths above divide by it, so it must be the sum of the three day parts
        // for the bars to fill 195 dp.
        txtTotalComm.setText("100.0 %");
        txtTotalKm.setText(String.format("%.1f", kmTotal));
        txtTotalUsage.setText("100.0 %");

        // The heading takes the section's name and slice color. In landscape, the detail chart
        // greys every slice except the selected one, by index in entry order, which relies on
        // updateGraph having created dataSet2.
        if ("Urbana".equals(section)) {
            lbRoadType.setText(getString(R.string.db_urban));
            lbRoadType.setTextColor(0xFF00B0CA);
            if (isLandscape()) {
                dataSet2.setColors(new int[]{0xFF00B0CA, 0xFF666666, 0xFF666666});
                roadTypeGraphDetail.invalidate();
            }
        } else
            if ("ExtraUrbana".equals(section)) {
                lbRoadType.setText(getString(R.string.db_extra_urban));
                lbRoadType.setTextColor(0xFFA8B400);
                if (isLandscape()) {
                    dataSet2.setColors(new int[]{0xFF666666, 0xFFA8B400, 0xFF666666});
                    roadTypeGraphDetail.invalidate();
                }
            } else
                if ("Autostrada".equals(section)) {
                    lbRoadType.setText(getString(R.string.db_motorway));
                    lbRoadType.setTextColor(0xFFFECB00);
                    if (isLandscape()) {
                        dataSet2.setColors(new int[]{0xFF666666, 0xFF666666, 0xFFFECB00});
                        roadTypeGraphDetail.invalidate();
                    }
                }
        // Shown in both orientations; in portrait this is what a slice tap reveals.
        roadTypeDetailsContainer.setVisibility(View.VISIBLE);
    }

    @ViewById
    Button btChangeDate;

    /**
     * Also called from onResume. The result comes back later as RoadTypeDataUpdated, which hides
     * the circle again. The host must be a DrivingBehaviourActivity, or the cast throws
     * ClassCastException.
     */
    @Click(resName = "btChangeDate")
    public void changeDateClicked() {
        loadingCircle.setVisibility(View.VISIBLE);
        ((DrivingBehaviourActivity) getActivity()).
                loadRoadTypeData(refDate.getTime());
    }

    /**
     * Both info controls, whichever ones the layout has, open the same alert dialog with the
     * road-type help text.
     */
    @Click(resName = {"btRoadTypeScoreInfo", "bh_road_info_button"})
    public void showInfo() {
        CobraDialogFragment.buildAlertDialog(null, 0,
                getString(R.string.info),
                getString(R.string.road_info_text), true,
                getString(R.string.bt_ok))
                .show(getFragmentManager(), "info");
    }
}
