/*
 * Shows a vehicle's trips as a month calendar with a trip list, and switches to a one-day view
 * with daily totals when a day is picked. initViews configures the views and calls updateTrips,
 * whose TripListItemsMonth task fills the adapter in month mode and posts a TripsLoadedEvent.
 * onEventMainThread copies those trips into the shared trips field, sorts them newest first and
 * marks their days on the calendar. Picking a day runs showTripsInDay, whose TripListItems task
 * filters trips for that day, fetches details and the daily aggregate, then fills the adapter in
 * one-day mode. backgroundLoadTrips is a paged loader that resolves start and stop addresses
 * through a cached Geocoder lookup and posts the same event.
 */
package com.tordefen.mobile.tripreportmodule;

import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.AggregateTripValues;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripFleet;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.cobraserverlibrary.models.UserFleet;
import com.tordefen.mobile.tripreportmodule.adapters.DaysListAdapter;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.format.ArrayWeekDayFormatter;
import com.prolificinteractive.materialcalendarview.format.TitleFormatter;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(resName = "activity_tripreport")
public class TripReportActivity extends CobraBaseActivity {

    //region Constants
    private static final String TAG = TripReportActivity.class.getSimpleName();

    public static final String TRIPSREPORT_INTENT_KEY = "TRIPSREPORT_INTENT_KEY";
    /**
     * Key in the default shared preferences under which loadTripAddresses keeps its JSON cache of
     * resolved addresses.
     */
    public static final String TRIP_CACHE_KEY = "TRIPGEOFENCECACHE";

    //endregion

    //region private enumerator
    private enum SUMMARY_DATA_TYPE {
        /**
         * Picks which per-trip value calculateSummaryData adds up.
         */
        TOTAL_ODO_DISTANCE,
        TOTAL_GPS_DISTANCE,
        TOTAL_FUEL_CONSUMPTION
    }
    //endregion

    //region Views

    @ViewById
    MaterialCalendarView calendar;
    /**
     * Without resName the view id is taken from the field name, so a renamed field must match its
     * layout id.
     */
    @ViewById
    ListView list;
    @ViewById
    TextView current_month;
    @ViewById
    ImageView calendar_icon;
    @ViewById
    ImageView current_month_arrow;
    @ViewById
    ImageView toggle_calendar_arrow;
    @ViewById
    TextView txtNoTripMessage;
    /**
     * resName is given where the field name differs from the layout id.
     */
    @ViewById(resName = "day_summary_container")
    LinearLayout daySummaryContainer;
    @ViewById(resName = "day_summary_day_value")
    TextView daySummaryDayLabel;
    @ViewById(resName = "day_summary_date_value")
    TextView daySummaryDateValue;
    @ViewById(resName = "day_summary_odo_distance_value")
    TextView daySummaryOdoValue;
    @ViewById(resName = "day_summary_gps_distance_value")
    TextView daySummaryGpsValue;
    @ViewById(resName = "day_summary_fuel_value")
    TextView daySummaryFuelValue;

    @ViewById
    AppToolbar logintoolbar;
    @ViewById
    RelativeLayout current_month_container;


    //endregion

    //region Fields
    protected List<TripFleet> trips;
    protected List<TripFleet> current_trips;
    /**
     * The same adapter serves both views; setMode is called before every updateData to switch
     * between month rows and one-day rows.
     */
    protected DaysListAdapter adapter;
    /**
     * True while the month view with the calendar is shown. _toggle and _toggleCalendar both flip
     * it, and showTripsInDay forces it to true before toggling.
     */
    protected boolean calendarVisible = false;
    /**
     * Holds the details of one fetched trip. filterTripsByDate replaces it from the TripListItems
     * background thread, and filterTrips reads it afterwards.
     */
    ArrayList<TripFleet> filteredList;

    /**
     * Daily totals for the selected day, written by TripListItems in the background and read in
     * its onPostExecute; null means not available.
     */
    private AggregateTripValues aggregateValues = null;

    /**
     * Adapter rows tagged with a day open that day in the one-day view.
     */
    protected View.OnClickListener adapterDailyRecapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Object tag = v.getTag();
            // The class names must match exactly, so only a plain java.util.Date tag is accepted
            // and a subclass instance is ignored.
            if (tag != null && tag.getClass().getName().equals(Date.class.getName())) {
                showTripsInDay((Date) tag);
            }
        }
    };

    //endregion

    private EventDecorator eventDecorator = null;

    /**
     * Views are not bound yet here; all setup happens in initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Fills the three daily summary rows from an aggregate. Each row is first reset to its
     * not-available text and then overwritten only when the aggregate carries that value, so a
     * null aggregate, as _toggle passes, leaves all three rows not available.
     */
    private void showDaySummaryTelemetrics(AggregateTripValues angg) {
        String units = Prefs.getAppPrefs().getDistanceUnits();
        String distance_units, fuel_units;
        daySummaryFuelValue.setText(getString(R.string.tripreport_total_fuel_consumption).concat(" ").concat(getString(R.string.tripreport_total_fuel_consumption_not_available)));
        daySummaryGpsValue.setText(getString(R.string.tripreport_total_gps_distance).concat(" ").concat(getString(R.string.tripreport_total_gps_distance_not_available)));
        daySummaryOdoValue.setText(getString(R.string.tripreport_total_odo_distance).concat(" ").concat(getString(R.string.tripreport_total_odo_distance_not_available)));

        if (angg != null) {
            // The preference value "km, km/h" selects kilometres and litres; any other value
            // selects the miles and gallons labels.
            if ("km, km/h".equals(units)) {
                distance_units = "km";
                fuel_units = "L";
            } else {
                distance_units = "mi";
                fuel_units = "gal";
            }
            Float odo_distance = (angg.getAccumulatedOdoDistance() != null ? angg.getAccumulatedOdoDistance().floatValue() : null);
            Float gps_distance = (angg.getAccumulatedDistance() != null ? angg.getAccumulatedDistance().floatValue() : null);
            Float fuel = (angg.getAccumulatedFuelConsumption() != null ? angg.getAccumulatedFuelConsumption().floatValue() : null);
            // Up to two decimals with no trailing zeros: 12.0 prints "12", 12.5 prints "12.5" and
            // 3.456 prints "3.46".
            DecimalFormat df = new DecimalFormat("#.##");

            if (odo_distance != null) {
                // Values are converted only when the preference is exactly "mi, mph"; otherwise
                // they are shown as received.
                if ("mi, mph".equals(units))
                    odo_distance = Utils.convertKmToMiles(odo_distance);
                daySummaryOdoValue.setText(getString(R.string.tripreport_total_odo_distance).concat(" ").concat(df.format(odo_distance) + " " + distance_units));
            }
            if (gps_distance != null) {
                if ("mi, mph".equals(units))
                    gps_distance = Utils.convertKmToMiles(gps_distance);
                daySummaryGpsValue.setText(getString(R.string.tripreport_total_gps_distance).concat(" ").concat(df.format(gps_distance) + " " + distance_units));
            }
            if (fuel != null) {
                if ("mi, mph".equals(units))
                    fuel = Utils.convertLitresToGallons(fuel);
                daySummaryFuelValue.setText(getString(R.string.tripreport_total_fuel_consumption).concat(" ").concat(df.format(fuel) + " " + fuel_units));
            }
        }
    }

    /**
     * Sums one metric over a list of trips and returns 0 for a null type or list. Trips that are
     * null or have no telemetrics are skipped, even for GPS distance, which does not read
     * telemetrics. For example, odometer values 10.5 and 4.0 give 14.5. An exception part way is
     * logged, and the sum reached so far is returned.
     */
    private Float calculateSummaryData(SUMMARY_DATA_TYPE type, List<TripFleet> trs) {
        //region Variables
        Float returnValue = 0.0f;
        //endregion

        if ((type != null) && (trs != null)) {
            //region Try {}
            try {
                // TripFleet elements are walked as their Trip supertype.
                for (Trip t : trs) {
                    if ((t != null) && (t.getTelemetrics() != null)) {
                        switch (type) {
                            case TOTAL_ODO_DISTANCE:
                                returnValue += t.getTelemetrics().getTotalOdoDistance();
                                break;
                            case TOTAL_GPS_DISTANCE:
                                returnValue += (float) t.getDistance();
                                break;
                            case TOTAL_FUEL_CONSUMPTION:
                                returnValue += t.getTelemetrics().getTotalActualFuelConsumption();
                                break;
                        }
                    }
                }
            } // End try
            catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
            }
            //endregion
        }
        return returnValue;
    }

    //AfterViews

    @AfterViews
    public void initViews() {

        // Without a current contract the app restarts and none of the views below is configured;
        // everything after this point relies on that contract.
        if (getCurrentContract() == null) {
            restartApp();
        } else {

            User user = appLib.getServerLib().getUser();
            // The contract is chosen by the index stored in the app preferences.
            Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

            logintoolbar.configure(this);
            logintoolbar.setPlate(contract.asset.plateNumber);
            logintoolbar.setLastUpdate(Utils.getLastUpdateString(contract.lastUpdateDate));
            logintoolbar.setTitle(getString(R.string.trip_report_title));
            logintoolbar.setModuleIcon("s");

            Calendar cal = Calendar.getInstance();
            // "MMMM" is the full month name in the device locale, shown until the calendar reports
            // a month change.
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM", Locale.getDefault());
            String month_name = month_date.format(cal.getTime());
            System.out.println();
            current_month.setText(month_name);
            TextDrawable textDrawable = new TextDrawable(this);
            textDrawable.setText("D");
            textDrawable.setTextColor(getResources().getColor(R.color.white));
            textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
            // The icon font may be null, in which case the drawables keep their default typeface.
            Typeface custom_font = CobraAppLib_.getInstance_(null).getAppIconsFont();
            if (custom_font != null) {
                textDrawable.setTypeface(custom_font);
            }
            adapter = new DaysListAdapter(this);
            adapter.setDailyRecapItemListener(adapterDailyRecapClickListener);
            //region Check if we have driver recogniton enabled
            try {
                CobraUIModule driverRecognitionModule = appLib.getModuleWithName("DriverRecognitionModule");
                // Driver recognition is enabled only when the module exists and has permissions
                // for the current contract; any exception here turns it off.
                adapter.setDriveRecognitionEnabled(((driverRecognitionModule != null) && appLib.driveRecognitionHasPermissions(driverRecognitionModule, getCurrentContract())));
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage(), ex);
                adapter.setDriveRecognitionEnabled(false);
            }
            //endregion
            list.setAdapter(adapter);
            current_month_arrow.setImageDrawable(textDrawable);

            //Calendar

            TextDrawable toggleArrowDrawable = new TextDrawable(this);
            toggleArrowDrawable.setText("z");
            toggleArrowDrawable.setTextColor(getResources().getColor(R.color.white));
            toggleArrowDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            toggle_calendar_arrow.setImageDrawable(toggleArrowDrawable);

            TextDrawable calendarIconDrawable = new TextDrawable(this);
            calendarIconDrawable.setText("y");
            calendarIconDrawable.setTextColor(getResources().getColor(R.color.white));
            calendarIconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
            if (custom_font != null) {
                calendarIconDrawable.setTypeface(custom_font);
                toggleArrowDrawable.setTypeface(custom_font);
            }
            calendar_icon.setImageDrawable(calendarIconDrawable);

            calendar.setTitleFormatter(new TitleFormatter() {
                // The calendar title shows the full month name followed by the four-digit year in
                // the device locale.
                private SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

                @Override
                public CharSequence format(CalendarDay day) {
                    return sdf.format(day.getDate());
                }
            });

            // Lets days that a decorator marks disabled stay visible in the grid.
            calendar.setShowOtherDates(MaterialCalendarView.SHOW_DECORATED_DISABLED);

            TextDrawable iconR = new TextDrawable(this);
            TextDrawable iconL = new TextDrawable(this);
            iconR.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
            iconL.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
            iconL.setText("B");
            iconR.setText(" ");
            // Puts the summary icons and the "--"/"---" placeholders in place before any day is
            // chosen.
            initSummaryIcons(null);
            calendar.setLeftArrowMask(iconL);
            calendar.setRightArrowMask(iconR);

            calendar.setWeekDayFormatter(new ArrayWeekDayFormatter(getResources().getTextArray(R.array.days_for_calendar)));

            // Navigation cannot go before the contract's activation date.
            calendar.state().edit().setMinimumDate(getCurrentContract().activationDate).commit();
            // last day of the current month
            GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
            // Moves to the last day of the current month. On the 15th of a 30-day month, adding a
            // month gives the 15th of the next month, setting day 1 gives its first day, and
            // subtracting a day gives the 30th. Clamping on the 31st does not matter, because the
            // day is reset to 1.
            today.add(GregorianCalendar.MONTH, 1);
            today.set(GregorianCalendar.DAY_OF_MONTH, 1);
            today.add(GregorianCalendar.DAY_OF_MONTH, -1);
            calendar.state().edit().setMaximumDate(today).commit();


            calendar.setOnDateChangedListener(new OnDateSelectedListener() {

                @Override
                public void onDateSelected(MaterialCalendarView widget, final CalendarDay date, boolean selected) {
                    // Any tap opens the day view, whether the day was selected or deselected,
                    // because the selected flag is ignored.
                    showTripsInDay(date.getDate());
                }
            });

            calendar.setOnMonthChangedListener(new OnMonthChangedListener() {
                @Override
                public void onMonthChanged(MaterialCalendarView widget, final CalendarDay date) {

                    if (current_month != null) {
                        SimpleDateFormat month_date = new SimpleDateFormat("MMMM", Locale.getDefault());
                        String month_name = month_date.format(date.getDate());
                        current_month.setText(month_name);
                    }

                    TextDrawable rightArrowIcon = new TextDrawable(getApplicationContext());
                    rightArrowIcon.setTypeface(CobraAppLib_.getInstance_(null).getFleetAppIconsFont());
                    rightArrowIcon.setText("C");
                    // After any month change the right arrow gets the "C" glyph in place of the
                    // blank one set in initViews.
                    calendar.setRightArrowMask(rightArrowIcon);

                    // Reloads trips for the newly shown month; the range comes from
                    // calendar.getCurrentDate in updateTrips.
                    updateTrips();
                }
            });


            // This local variable shadows the field of the same name and refers to the same view.
            ImageView calendar_icon = (ImageView) findViewById(R.id.calendar_icon);
            calendar_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _handleCalendarClicked();
                }

            });
            //Calendar end
            calendarVisible = true;
            // Opens in month mode with the calendar shown and the day summary hidden, then loads
            // the current month.
            calendar.setVisibility(View.VISIBLE);
            current_month_arrow.setVisibility(View.GONE);
            daySummaryContainer.setVisibility(View.GONE);
            updateTrips();
        }
    }

    //endregion

    //region Click events

    @Click
    protected void toggle_calendar_arrowClicked() {
        // AndroidAnnotations binds this handler to the view whose id is the method name without
        // "Clicked".
        _toggleCalendar();
    }

    @Click
    protected void current_month_arrowClicked() {
        _toggle();
    }
    //endregion

    //region UI events

    private void _handleCalendarClicked() {
        final Date today = new Date();
    }

    /**
     * Only collapses or expands the calendar grid inside month mode; the arrow is rotated 180
     * degrees while the grid is hidden, and the list and summary are left as they are.
     */
    private void _toggleCalendar() {
        if (calendarVisible) {
            calendar.setVisibility(View.GONE);
            toggle_calendar_arrow.setRotation(180);
        } else {
            calendar.setVisibility(View.VISIBLE);
            toggle_calendar_arrow.setRotation(0);
        }
        calendarVisible = !calendarVisible;
    }

    /**
     * Switches between month mode and day mode. The selection is cleared even when nothing is
     * loaded. With no trips it returns before changing views or calendarVisible, so a day request
     * then leaves the month view on screen.
     */
    private void _toggle() {
        calendar.clearSelection();
        if ((trips == null) || (trips.size() == 0))
            return;
        if (calendarVisible) {
            calendar.setVisibility(View.GONE);
            current_month_arrow.setVisibility(View.VISIBLE);
            daySummaryContainer.setVisibility(View.VISIBLE);
            toggle_calendar_arrow.setVisibility(View.GONE);
            // Day mode starts with not-available totals; TripListItems fills the real ones when it
            // finishes.
            showDaySummaryTelemetrics(null);
        } else {
            calendar.setVisibility(View.VISIBLE);
            current_month_arrow.setVisibility(View.GONE);
            daySummaryContainer.setVisibility(View.GONE);
            toggle_calendar_arrow.setVisibility(View.VISIBLE);
            // Returning to month mode fetches the shown month again instead of reusing trips.
            updateTrips();
        }
        calendarVisible = !calendarVisible;
    }
    //endregion

    private List<TripFleet> filterTrips(List<TripFleet> trips, int m, int y) {
        if (trips == null)
            return null;
        List<TripFleet> result = new ArrayList<>();
        for (TripFleet trip : trips) {
            if (trip.month == m && trip.year == y) {
                getTimeLineListArray(trip);
                for (TripFleet t : filteredList) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /**
     * Does nothing here; it is protected so a subclass can override it.
     */
    protected void getTimeLineListArray(TripFleet t) {

    }

    protected void _getTimeLineListArray(TripFleet t) {
        try {
            // Fetches details for one trip from its start date and vehicle id; on a network
            // exception it logs, and filteredList keeps its previous contents.
            filteredList = CobraServerLibrary.getInstance().getFLEETTripsDetail(this, t.getStartDate(), t.vehicleId);
        } catch (CobraNetworkException e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }
    }

    /**
     * Selects the adapter row for the same calendar day as d. Comparing "yyyyMMdd" strings ignores
     * the time, so 08:00 and 23:00 on one day match. Each adapter item is cast to Date, the first
     * match wins, and with no match nothing changes.
     */
    public void jumpToDate(Date d) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

        String ds = simpleDateFormat.format(d);
        int c = adapter.getCount();
        Date td;
        String tds;
        for (int i = 0; i < c; i++) {
            td = (Date) adapter.getItem(i);
            tds = simpleDateFormat.format(td);
            if (tds.equals(ds)) {
                adapter.setCurrentSelectedIndex(i);
                adapter.notifyDataSetChanged();
                list.setSelection(i);
                break;
            }
        }
    }

    private static class DisableAllFutureDecorator implements DayViewDecorator {
        @Override
        public boolean shouldDecorate(CalendarDay day) {

            // Decorates days strictly after the date at the moment of the call.
            return day.isAfter(CalendarDay.from(new Date()));
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);

        }
    }

    /**
     * Marks on the calendar every day on which a trip in the given list starts.
     */
    private class EventDecorator implements DayViewDecorator {

        private int color;
        private HashSet<CalendarDay> dates;

        public EventDecorator(int color, List<TripFleet> tripList) {
            this.color = color;
            ArrayList<CalendarDay> calendarDays = new ArrayList<>();
            for (Trip t : tripList) {
                // A CalendarDay keeps only year, month and day, so trips on the same day give
                // equal entries, and the set holds one entry per day.
                calendarDays.add(new CalendarDay(t.getStartDate()));
            }
            this.dates = new HashSet<>(calendarDays);
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return dates.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Days with trips are marked enabled, with a background drawable on Lollipop and later
            // and a text span in the primary colour before that.
            view.setDaysDisabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setBackgroundDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.calendar_event_day));
            } else {
                view.addSpan(new ForegroundColorSpan(appConfig().getPrimaryColor()));
            }
        }
    }

    /**
     * Remainder that is never negative for a positive b: mod(-1, 12) gives 11, where -1 % 12 gives
     * -1.
     */
    private int mod(int a, int b) {
        int c = a % b;
        return (c < 0) ? c + b : c;
    }

    /**
     * Loads the month shown on the calendar as the range from its first day at 00:00:00 up to the
     * first day of the next month. Month numbers go straight into Calendar.set, which counts from
     * zero and rolls month 12 over into January of the next year.
     */
    private void updateTrips() {
        showDefaultProgressDialog(0, getString(R.string.tripreport_loading));
        Calendar c = Calendar.getInstance();
        int currentYear = calendar.getCurrentDate().getYear();

        c.set(currentYear, calendar.getCurrentDate().getMonth(), 1, 0, 0, 0);
        Date d1 = c.getTime();

        c.set(currentYear, calendar.getCurrentDate().getMonth() + 1, 1, 0, 0, 0);
        Date d2 = c.getTime();

        // The progress dialog opened above is dismissed in TripListItemsMonth.onPostExecute.
        new TripListItemsMonth().execute(d1, d2);


    }

    /**
     * Returns the start of d's day in local time, in epoch milliseconds, so any two times on the
     * same local day give the same value.
     */
    public long getMidnightTimestamp(Date d) {
        Calendar cal = null;
        cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 0); //set hours to zero
        cal.set(Calendar.MINUTE, 0); // set minutes to zero
        cal.set(Calendar.SECOND, 0); //set seconds to zero
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    /**
     * Resets filteredList and, for each trip with both dates set whose start falls on d's local
     * day, fetches its details. Each fetch replaces filteredList, so the result holds the details
     * of the last matching trip whose fetch succeeded. Because trips is sorted newest first, that
     * is the earliest match. With no match, or trips still null, the result is an empty list.
     */
    protected ArrayList<TripFleet> filterTripsByDate(Date d) {
        long dateTime = getMidnightTimestamp(d);
        filteredList = new ArrayList<TripFleet>();
        if (trips != null) {
            for (Trip t : trips) {
                TripFleet tf = (TripFleet) t;
                if ((t.getStartDate() != null) && (t.getStopDate() != null)) {
                    if (getMidnightTimestamp(t.getStartDate()) == dateTime) {
                        _getTimeLineListArray(tf);
                    }
                }
            }
        }
        return filteredList;
    }


    /**
     * Puts a 12dip glyph from the fleet icon font, in the primary colour, as the view's left
     * compound drawable.
     */
    private void initSingleSummaryIcon(TextView view, String iconName) {

        Typeface custom_font = CobraAppLib_.getInstance_(CobraAppLib_.context).getFleetAppIconsFont();
        TextDrawable textDrawable = new TextDrawable(CobraAppLib_.context);
        textDrawable.setText(iconName);
        textDrawable.setTextColor(CobraAppLib_.getInstance_(CobraAppLib_.context).getAppConfig().getPrimaryColor());
        textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        if (custom_font != null) {
            textDrawable.setTypeface(custom_font);
        }
        view.setCompoundDrawablesWithIntrinsicBounds(textDrawable, null, null, null);
    }

    /**
     * Sets the icons and, for a day, its day of month without padding ("d") and short weekday name
     * ("E"); a null day gives placeholders.
     */
    private void initSummaryIcons(Date d) {
        initSingleSummaryIcon(daySummaryOdoValue, "Q");
        initSingleSummaryIcon(daySummaryGpsValue, "q");
        initSingleSummaryIcon(daySummaryFuelValue, "S");

        daySummaryDayLabel.setTextColor(CobraAppLib_.getInstance_(CobraAppLib_.context).getAppConfig().getPrimaryColor());

        if (d != null) {
            daySummaryDateValue.setText(new SimpleDateFormat("d", Locale.getDefault()).format(d));
            daySummaryDayLabel.setText(new SimpleDateFormat("E", Locale.getDefault()).format(d));
        } else {
            daySummaryDateValue.setText("--");
            daySummaryDayLabel.setText("---");
        }
    }


    /**
     * Setting calendarVisible to true first makes _toggle always take its switch-to-day branch,
     * even when the call comes from an adapter row while the day view is already shown. The dialog
     * opened here is dismissed by TripListItems.onPostExecute.
     */
    protected void showTripsInDay(Date trip_date) {
        showDefaultProgressDialog(0, getString(R.string.tripreport_loading));
        calendarVisible = true;
        _toggle();
        initSummaryIcons(trip_date);
        new TripListItems().execute(trip_date);
    }

    /**
     * Loads one day in the background; params[0] is the day, and only the first parameter is read.
     */
    @SuppressWarnings("rawtypes")
    public class TripListItems extends AsyncTask<Date, Void, ArrayList<TripFleet>> {

        private Date date = null;

        @Override
        protected ArrayList<TripFleet> doInBackground(Date... params) {
            // Cleared first, so a failed aggregate fetch shows not-available totals instead of
            // another day's values.
            TripReportActivity.this.aggregateValues = null;
            date = params[0];
            ArrayList<TripFleet> result = new ArrayList<TripFleet>();
            result = filterTripsByDate(params[0]);
            try {
                // The daily aggregate for the chosen date; a network error is logged and leaves it
                // null.
                TripReportActivity.this.aggregateValues = appLib.getServerLib().getFLEETAggregateTripDailyByDriver(params[0]);
            } catch (CobraNetworkException e) {
                Log.d(TAG, e.getLocalizedMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<TripFleet> result) {
            if (result != null) {

                // Runs on the main thread after doInBackground, so the aggregate written there is
                // visible here.
                showDaySummaryTelemetrics(TripReportActivity.this.aggregateValues);
                initSummaryIcons(date);
                // Shows the fetched details in the reverse of the order they arrived in.
                Collections.reverse(result);

                adapter.setMode(DaysListAdapter.DAYSLISTMODE.ONEDAY);
                adapter.updateData(result, false);
                list.setVisibility(View.VISIBLE);
            }
            dismissDefaultProgressDialog();
        }

    }

    /**
     * Fetches trips in the range [params[0], params[1]). A network error is shown to the user and
     * gives an empty list, so the previous month's trips are cleared.
     */
    public class TripListItemsMonth extends AsyncTask<Date, Void, List<TripFleet>> {

        @Override
        protected List<TripFleet> doInBackground(Date... params) {
            //region Variables
            List<TripFleet> result = null;
            //endregion

            //region Try {}
            try {
                // The range is the one built in updateTrips.
                result = CobraServerLibrary.getInstance().getTripsByMonth(params[0], params[1]);
            }
            catch (CobraNetworkException cex) {
                Log.e(TAG, cex.getLocalizedMessage(), cex);
                // showLoginError is marked @UiThread, so calling it from this background thread
                // posts the dialog to the main thread.
                showLoginError(cex);
                result = new ArrayList<>();
            }
            //endregion

            //region Return
            return result;
            //endregion
        }

        @Override
        protected void onPostExecute(List<TripFleet> result) {
            //region If its not null we update the list
            if (result != null) {
                // The adapter gets the list in server order; the trips field receives a sorted
                // copy through the event below.
                adapter.setMode(DaysListAdapter.DAYSLISTMODE.MONTH);
                adapter.updateData(result, true);
                list.setVisibility(View.VISIBLE);
                // Posted on the main thread, so onEventMainThread runs only if the activity is
                // registered, between onStart and onStop.
                EventBus.getDefault().post(new TripsLoadedEvent(result));

            }
            //endregion

            //region Hide loading
            dismissDefaultProgressDialog();
            //endregion
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //region Variables
        MenuInflater inflater = getMenuInflater();
        //endregion

        //region Only inflate if we are not in landscape orientation on tablets
        if (!(isTablet() && isLandscape()))
            inflater.inflate(R.menu.menu_tripreport, menu);
        //endregion

        //region Return
        return super.onCreateOptionsMenu(menu);
        //endregion
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so events posted while the activity is stopped do
        // not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * greenrobot EventBus calls onEventMainThread methods on the main thread for each posted
     * TripsLoadedEvent. The old decorator is removed before a new one is built, so marks from an
     * earlier month do not stack.
     */
    public void onEventMainThread(TripsLoadedEvent e) {

        if (calendar != null) {
            // remove the previous decorator if it exists
            if (eventDecorator != null) {
                calendar.removeDecorator(eventDecorator);
                eventDecorator = null;
            }

            // The existing list object is refilled rather than replaced.
            if (this.trips != null) {
                this.trips.clear();
                this.trips.addAll(e.getTrips());
            } else {
                this.trips = new ArrayList<>(e.getTrips());
            }

            Collections.sort(this.trips, new Comparator<Trip>() {
                @Override
                public int compare(Trip lhs, Trip rhs) {
                    // rhs is compared with lhs, so the latest start date comes first.
                    return rhs.getStartDate().compareTo(lhs.getStartDate());
                }
            });

            eventDecorator = new EventDecorator(Color.RED, this.trips);
            calendar.addDecorator(eventDecorator);
        }
    }

    /**
     * Carries the trip list between the loaders and onEventMainThread; it stores the caller's list
     * reference as given.
     */
    public static class TripsLoadedEvent extends AppEvent {
        private List<TripFleet> _trips;

        public TripsLoadedEvent(List<TripFleet> trips) {
            _trips = trips;
        }

        public List<TripFleet> getTrips() {
            return _trips;
        }
    }

    //region Trip list loading methods

    @UiThread
    void loadTrips(Integer lastTripId) {
        // Shows the dialog on the main thread, then queues the load; calls on the "loadTrips"
        // serial run one after another.
        showDefaultProgressDialog(0, getString(R.string.tripreport_loading));
        backgroundLoadTrips(lastTripId);
    }

    @UiThread
    void showLoginError(Exception x) {
        // Falls back to toString when the exception has no message.
        String msg = x.getMessage();
        if (msg == null)
            msg = x.toString();
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.alert), msg, true, getString(R.string.bt_ok)).show(getSupportFragmentManager(), "info");
        dismissDefaultProgressDialog();
    }

    /**
     * Loads trips page by page, each page requested after the last trip id of the previous one.
     * With a lastTripId it fetches one page; with null it fetches at most four, since cycle
     * reaches 4 on the fourth pass. It stops early on a null or empty page, and after the first
     * non-empty page when the user's class is exactly UserFleet. The event is posted even after a
     * failure, with whatever list was built, which is null if the failure came before it was
     * created.
     */
    @Background(serial = "loadTrips")
    void backgroundLoadTrips(Integer lastTripId) {
        List<TripFleet> list = null;
        try {
            User user = appLib.getServerLib().getUser();
            Contract contract = user.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            /* Load the trips page by page */
            list = new ArrayList<>();
            boolean finished = false;
            Integer ltid = lastTripId;
            int cycle = 0;
            while (!finished) {
                List<TripFleet> pageTrips = null;
                try {
                    pageTrips = appLib.getServerLib().getDeviceTrips(contract.deviceId, ltid);
                }
                catch (Exception xxx) {
                    // A failed page shows an error and counts as empty, which ends the loop.
                    showLoginError(xxx);
                }
                if (pageTrips == null || pageTrips.size() <= 0) {
                    finished = true;
                } else {
                    list.addAll(pageTrips);
                    ltid = (int) pageTrips.get(pageTrips.size() - 1).getTripId();
                    if (appLib.getServerLib().getUser().getClass().equals(UserFleet.class))
                        finished = true;
                }
                if (lastTripId != null) finished = true;
                else {
                    cycle++;
                    if (cycle > 3) finished = true;
                }
            }
            // Addresses are resolved here on the background thread, before the event is posted.
            list = loadTripAddresses(list);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        EventBus.getDefault().post(new TripsLoadedEvent(list));
    }


    /**
     * Fills start and stop addresses for each trip, from a JSON cache kept in the default
     * preferences or else through the Geocoder with one result per lookup. A lookup with no
     * results stores an "Unknown" text, so it is not queried again. A lookup that throws is
     * logged, nothing is cached, and the trip keeps its address. The cache is written back only
     * when an entry was added. Any outer exception is logged, and the list is returned as it
     * stands.
     */
    List<TripFleet> loadTripAddresses(List<TripFleet> list) {
        try {
            String cacheString = PreferenceManager.getDefaultSharedPreferences(this).getString(TRIP_CACHE_KEY, "");
            JSONObject cache = null;
            boolean cacheModified = false;
            if (cacheString == null || cacheString.length() < 0) {
                cache = new JSONObject();
            } else {
                try {
                    cache = new JSONObject(cacheString);
                } catch (JSONException e) {
                    // An unparsable stored cache is replaced by an empty one.
                    cache = new JSONObject();
                }
            }
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());


            for (Trip trip : list) {
                // Keys are the exact coordinate values joined by "#", for example start 45.1, 9.2
                // gives "45.1#9.2"; coordinates that differ in any digit get separate entries.
                String cacheKey = trip.getStartLatitude() + "#" + trip.getStartLongitude();
                String startAddess = null;
                if (cache.has(cacheKey)) {
                    try {
                        startAddess = cache.getString(cacheKey);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                } else {
                    try {
                        List<Address> geoResults = geocoder.getFromLocation(trip.getStartLatitude(), trip.getStartLongitude(), 1);
                        if (geoResults == null || geoResults.size() == 0)
                            startAddess = "Unknown Location";
                        else
                            startAddess = addressToString(geoResults.get(0));
                        try {
                            cache.put(cacheKey, startAddess);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                        }
                        cacheModified = true;
                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
                // Stays null when the lookup threw or the cached value could not be read, leaving
                // the trip's existing start address.
                if (startAddess != null)
                    trip.setStartAddress(startAddess);


                // The stop point follows the same cache-then-geocode steps as the start point,
                // under its own key.
                cacheKey = trip.getStopLatitude() + "#" + trip.getStopLongitude();
                String stopAddess = null;
                if (cache.has(cacheKey)) {
                    try {
                        stopAddess = cache.getString(cacheKey);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                } else {
                    try {
                        List<Address> geoResults = geocoder.getFromLocation(trip.getStopLatitude(), trip.getStopLongitude(), 1);
                        if (geoResults == null || geoResults.size() == 0)
                            stopAddess = "Unknown location";
                        else
                            stopAddess = addressToString(geoResults.get(0));
                        try {
                            cache.put(cacheKey, stopAddess);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                        }
                        cacheModified = true;

                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                    }
                }
                if (stopAddess != null)
                    trip.setStopAddress(stopAddess);
            }
            if (cacheModified)
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(TRIP_CACHE_KEY, cache.toString()).commit();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return list;
    }


    private String addressToString(Address addr) {
        String result = "";
        int max = addr.getMaxAddressLineIndex();
        for (int i = 0; i <= max; i++) {
            if (i > 0) {
                result += ", ";
            }
            result += addr.getAddressLine(i);
        }
        return result;
    }
    //endregion

}
