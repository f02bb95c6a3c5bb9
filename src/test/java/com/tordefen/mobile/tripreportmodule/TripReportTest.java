/*
 * Checks the trip report's month calendar, its day view with recap and trip rows, and the trip
 * detail screen against the trips in the backend data whose vehicleId is "701". Each expected
 * figure is computed independently of the app: distances by the haversine formula over the trip's
 * points, end time and duration from the seconds offset in each point's third element, plus
 * speeds, fuel and scores. The Robolectric shadow DataGeocoder answers reverse geocoding from the
 * street and city stored in the points, so address labels can be compared with address. setUp
 * seeds the geofence cache preference and opens the report, and openDay moves the calendar to a
 * day and waits for its rows and addresses. The calendar library's DayView is reached by class
 * name and reflection to read each day's date and marking.
 */
package com.tordefen.mobile.tripreportmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.tripreportmodule.adapters.DaysListAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import backend.BackendServer;

/**
 * The trip report opened from the main menu, against the backend stand-in. The device's geocoder
 * answers with the street and city the backend's data gives for a point.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TripReportTest.DataGeocoder.class, qualifiers = "w480dp-h800dp")
public class TripReportTest {

    /**
     * A 24-hour "HH:mm" pattern, applied in the system default zone, for the app's start and end
     * times.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Set in setUp and used both by the tests and by the openDay and assertMarks helpers.
     */
    private TripReportActivity_ report;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        Activity main = AppHost.loginToMain();
        // The car's home is cached from an earlier day, as the app stores it; Monza, trip 9006's
        // stop, is no trip's start.
        JsonArray home = trip(9006).getAsJsonArray("points").get(0).getAsJsonArray();
        // The key is latitude and longitude joined by "#", for example "45.5#9.2", and the value
        // is the address. The write uses commit rather than apply so it reaches storage before the
        // report opens and reads the cache.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("TRIPGEOFENCECACHE",
                new JSONObject().put(home.get(0).getAsDouble() + "#" + home.get(1).getAsDouble(), address(home)).toString()).commit();
        report = (TripReportActivity_) AppHost.openFromMenu(main, "TripReportModule");
        // In month mode the list holds one row per day with trips, so its count equals the number
        // of distinct trip days in the current month.
        AppHost.waitFor(() -> report.list.getAdapter().getCount() == tripDays(LocalDate.now()).size());
    }

    @Test
    public void calendarMarksTheDaysWithTrips_anotherMonthIsLoaded() throws Exception {
        LocalDate today = LocalDate.now();
        // "MMMM" gives the full month name in the default locale, as the calendar header shows it.
        assertEquals(month(today), text(report, R.id.current_month));
        assertMarks(today.withDayOfMonth(1), tripDays(today));
        // The screenshot waits for addresses and recaps. A month without trips shows no address,
        // so only the recap condition applies then.
        AppHost.waitFor(() -> (tripDays(today).isEmpty() || addressesShown(report) > 0) && !recapsPending(report));
        AppHost.screenshot(report, "tripreport_month");

        report.calendar.goToPrevious();
        LocalDate before = today.minusMonths(1);
        // Waiting on the adapter count confirms that the previous month's trips have loaded before
        // its marks are checked.
        AppHost.waitFor(() -> report.list.getAdapter().getCount() == tripDays(before).size());
        assertEquals(month(before), text(report, R.id.current_month));
        assertMarks(before.withDayOfMonth(1), tripDays(before));

        report.calendar.goToNext();
        AppHost.waitFor(() -> report.list.getAdapter().getCount() == tripDays(today).size());
        assertMarks(today.withDayOfMonth(1), tripDays(today));
    }

    @Test
    public void aDayShowsItsTripsAndRecap() throws Exception {
        // The day is the local date, in the system zone, of trip 9004's start.
        LocalDate day = dayOf(9004);
        List<JsonObject> trips = tripsOn(day);
        openDay(day);

        // Opening a single day hides the calendar.
        assertEquals(View.GONE, report.calendar.getVisibility());
        assertEquals(String.valueOf(day.getDayOfMonth()), text(report, R.id.day_summary_date_value));
        double km = 0, fuel = 0;
        for (JsonObject t : trips) {
            km += km(t);
            fuel += t.getAsJsonObject("telemetry").get("totalActualFuelConsumption").getAsDouble();
        }
        DecimalFormat df = new DecimalFormat("#.##");
        // The values are rounded to two decimals, cast to float, and then formatted with "#.##",
        // which drops trailing zeros; for example 12.30 km is shown as "12.3 km". The GPS and
        // odometer lines are both expected to show the computed point distance.
        assertEquals("GPS distance: " + df.format((float) r2(km)) + " km", text(report, R.id.day_summary_gps_distance_value));
        assertEquals("Odometer distance: " + df.format((float) r2(km)) + " km", text(report, R.id.day_summary_odo_distance_value));
        assertEquals("Fuel: " + df.format((float) r2(fuel)) + " L", text(report, R.id.day_summary_fuel_value));

        List<View> rows = tripRows(report);
        assertEquals(trips.size(), rows.size());
        // trips() sorts oldest first, while the rows list the newest trip first.
        Collections.reverse(trips); // newest first
        for (int i = 0; i < trips.size(); i++) {
            JsonObject t = trips.get(i);
            JsonArray pts = t.getAsJsonArray("points");
            Instant start = Instant.parse(t.get("start").getAsString());
            // The end time is the start plus the last point's seconds offset; for example an
            // offset of 1830 after an 08:00 start gives "08:00 - 08:30".
            Instant end = start.plusSeconds(pts.get(pts.size() - 1).getAsJsonArray().get(2).getAsLong());
            View row = rows.get(i);
            assertEquals(HM.format(start.atZone(ZoneId.systemDefault())) + " - " + HM.format(end.atZone(ZoneId.systemDefault())), text(row, R.id.time_label));
            assertEquals(address(pts.get(0)), text(row, R.id.address_label_start));
            assertEquals(address(pts.get(pts.size() - 1)), text(row, R.id.address_label_stop));
            // "%.1f" keeps one decimal in the default locale, so 7.46 km is shown as "7.5 km".
            assertEquals(String.format("%.1f km", (float) r2(km(t))), text(row, R.id.distance));
        }

        // A trip whose start was cached before the report opened still shows its stop.
        report.findViewById(R.id.current_month_arrow).performClick();
        // Clicking the month arrow returns the adapter to month mode, which openDay needs before
        // it can pick a day on the calendar.
        AppHost.waitFor(() -> report.adapter.getMode() == DaysListAdapter.DAYSLISTMODE.MONTH);
        openDay(dayOf(9006));
        JsonArray pts = trip(9006).getAsJsonArray("points");
        // Trip 9006's first point is the cached one, so this checks that the stop is still
        // geocoded when the start came from the cache.
        assertEquals(address(pts.get(pts.size() - 1)), text(tripRow(report, 9006), R.id.address_label_stop));
    }

    @Test
    public void aTripOpensItsDetail_routeFiguresPrivacyAndScore() throws Exception {
        // With snapping off, the route polyline keeps exactly one vertex per data point, which the
        // point count assertion relies on.
        Prefs.getAppPrefs().setBoolean("SNAP_TO_ROADS", false).save();
        JsonObject t = trip(9004);
        openDay(dayOf(9004));
        View row = tripRow(report, 9004);
        String rowDistance = text(row, R.id.distance);
        row.performClick();
        TripDetailActivity_ detail = (TripDetailActivity_) AppHost.next(report);
        // The score reads "--" until it is computed, so the wait covers the map, the drawn route
        // and the score together.
        AppHost.waitFor(() -> detail.map != null && !detail.map.getPolylines().isEmpty() && !"--".equals(text(detail, R.id.kpi_score)));

        JsonArray pts = t.getAsJsonArray("points");
        Polyline route = detail.map.getPolylines().get(0);
        assertEquals(pts.size(), route.getPoints().size());
        assertEquals(2, detail.map.getMarkers().size());
        AppHost.screenshot(detail, "tripreport_detail");
        // The first marker must sit at the latitude of the trip's first point, within 1e-9.
        assertEquals(pts.get(0).getAsJsonArray().get(0).getAsDouble(), detail.map.getMarkers().get(0).getPosition().latitude, 1e-9);

        Instant start = Instant.parse(t.get("start").getAsString());
        long secs = pts.get(pts.size() - 1).getAsJsonArray().get(2).getAsLong();
        assertEquals(HM.format(start.atZone(ZoneId.systemDefault())), text(detail, R.id.start_time));
        assertEquals(address(pts.get(0)), text(detail, R.id.start_address));
        assertEquals(address(pts.get(pts.size() - 1)), text(detail, R.id.stop_address));
        // For example 5430 s gives 5430 / 3600 = 1 hour and (5430 % 3600) / 60 = 30 minutes, shown
        // as "1 h 30 min".
        assertEquals(String.format("%d h %02d min", secs / 3600, secs % 3600 / 60), text(detail, R.id.duration_value));
        assertEquals(rowDistance, text(detail, R.id.distance_value_gps));
        assertEquals(rowDistance, text(detail, R.id.distance_value_odo));
        // The average speed is the point distance divided by hours; for example 45 km over 1800 s
        // is 45 / 0.5 = 90, shown as "90 km/h".
        assertEquals(String.format("%.0f km/h", (float) r2(km(t) / (secs / 3600.0))), text(detail, R.id.average_speed_value));
        assertEquals(String.format("%.0f km/h", (float) r2(maxSpeed(t))), text(detail, R.id.max_speed_value));
        JsonObject tel = t.getAsJsonObject("telemetry");
        assertEquals(tel.get("averageRpm").getAsInt() + " rpm", text(detail, R.id.average_rpm_value));
        assertEquals(tel.get("maximumRpm").getAsInt() + " rpm", text(detail, R.id.max_rpm_value));
        assertEquals(tel.get("averageEngineTemp").getAsInt() + " °C", text(detail, R.id.average_temp_value));
        assertEquals(tel.get("maximumEngineTemp").getAsInt() + " °C", text(detail, R.id.max_temp_value));
        assertEquals(t.get("privacyMode").getAsBoolean() ? "On" : "Off", text(detail, R.id.privacy_value));

        JsonObject scores = t.getAsJsonObject("scores");
        int gl01 = scores.get("gl01").getAsInt(), sum = gl01 + scores.get("gl02").getAsInt() + scores.get("gl03").getAsInt();
        // The score is the sum of the three scores as a percentage of 300, rounded; for example 80
        // + 90 + 70 = 240 gives 100 × 240 / 300 = 80, shown as "80/100".
        assertEquals(Math.round(100f * sum / 300) + "/100", text(detail, R.id.kpi_score));
        detail.findViewById(R.id.kpi_info).performClick();
        AppHost.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("kpi_info") != null);
        MaterialDialog info = (MaterialDialog) ((CobraDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("kpi_info")).getDialog();
        // Only the beginning of the dialog text is checked: the speed line carries gl01 out of
        // 100.
        assertTrue(info.getContentView().getText().toString().startsWith("Speed: " + gl01 + "/100 ("));
    }

    @Test
    public void aDayWithoutTripsShowsTheNoTripMessage() throws Exception {
        LocalDate day = LocalDate.now().withDayOfMonth(1);
        // The loop steps forward from the 1st of the month to the first day that has no trips.
        while (tripDays(day).contains(day)) {
            day = day.plusDays(1);
        }
        openDay(day);

        assertTrue(report.findViewById(R.id.txtNoTripMessage).isShown());
        assertEquals("No trips for the selected period.", text(report, R.id.txtNoTripMessage));
        assertEquals(String.valueOf(day.getDayOfMonth()), text(report, R.id.day_summary_date_value));
        // A day without trips has no fuel figure, so the recap shows the same not-available text
        // that recapsPending looks for.
        assertEquals("Fuel: not available", text(report, R.id.day_summary_fuel_value));
    }

    // --- the screen

    private void openDay(LocalDate day) throws Exception {
        CalendarDay shown = report.calendar.getCurrentDate();
        // CalendarDay months count from zero, hence the +1. Only one step back is taken, which
        // covers a trip from the previous month seen on the 1st.
        if (day.withDayOfMonth(1).isBefore(LocalDate.of(shown.getYear(), shown.getMonth() + 1, 1))) { // on the 1st a trip may lie in the month before
            report.calendar.goToPrevious();
            AppHost.waitFor(() -> report.list.getAdapter().getCount() == tripDays(day).size());
        }
        View dayView = null;
        // Only visible DayViews are considered, and when several match, the last one wins.
        for (View v : dayViews(report.calendar)) {
            CalendarDay d = date(v);
            if (v.getVisibility() == View.VISIBLE && d.getYear() == day.getYear() && d.getMonth() == day.getMonthValue() - 1 && d.getDay() == day.getDayOfMonth()) {
                dayView = v;
            }
        }
        dayView.performClick();
        int trips = tripsOn(day).size();
        // In single-day mode the list has one row when the day has trips and none otherwise. The
        // wait also requires one row per trip with both address labels shown.
        AppHost.waitFor(() -> report.adapter.getMode() == DaysListAdapter.DAYSLISTMODE.ONEDAY && report.list.getAdapter().getCount() == (trips == 0 ? 0 : 1)
                && tripRows(report).size() == trips && addressesShown(report) == 2 * trips);
    }

    /** Each day of the month shown is marked exactly when it is one of the given days. */
    private void assertMarks(LocalDate month, Set<LocalDate> marked) throws Exception {
        int checked = 0;
        for (View v : dayViews(report.calendar)) {
            CalendarDay d = date(v);
            if (d.getYear() == month.getYear() && d.getMonth() == month.getMonthValue() - 1) {
                LocalDate ld = LocalDate.of(d.getYear(), d.getMonth() + 1, d.getDay());
                // customBackground is a private field of the library's DayView, so it is read by
                // reflection, and a non-null value counts as marked.
                java.lang.reflect.Field bg = v.getClass().getDeclaredField("customBackground");
                bg.setAccessible(true);
                assertEquals(ld.toString(), marked.contains(ld), bg.get(v) != null);
                checked++;
            }
        }
        // At least every day of the month must have been seen; more is allowed because the view
        // tree can hold the same month's days more than once.
        assertTrue(checked >= month.lengthOfMonth());
    }

    private static List<View> dayViews(View v) {
        List<View> out = new ArrayList<>();
        // DayView is matched by its simple class name, so the walk does not need a compile-time
        // reference to that class.
        if (v.getClass().getSimpleName().equals("DayView")) {
            out.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(dayViews(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static CalendarDay date(View dayView) throws Exception {
        // getMethod finds only public methods, and setAccessible lets the call through even though
        // the declaring class is not public.
        java.lang.reflect.Method m = dayView.getClass().getMethod("getDate");
        m.setAccessible(true);
        return (CalendarDay) m.invoke(dayView);
    }

    /** The trip rows of the list's day rows, in order. */
    private static List<View> tripRows(Activity a) {
        List<View> out = new ArrayList<>();
        ListView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout trips = list.getChildAt(i).findViewById(R.id.list);
            for (int j = 0; j < trips.getChildCount(); j++) {
                // Each day row holds its own inner view with id list, and only children tagged
                // with a Trip count, so recap and other children are skipped.
                if (trips.getChildAt(j).getTag() instanceof Trip) {
                    out.add(trips.getChildAt(j));
                }
            }
        }
        return out;
    }

    /** The shown trip row of the trip, or null. */
    private static View tripRow(Activity a, long tripId) {
        // Returns the last row whose tag carries the trip id, or null if no shown row does.
        View row = null;
        for (View r : tripRows(a)) {
            if (((Trip) r.getTag()).getTripId() == tripId) {
                row = r;
            }
        }
        return row;
    }

    /** Whether a shown daily recap still waits for its figures. */
    private static boolean recapsPending(Activity a) {
        ListView list = a.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView fuel = list.getChildAt(i).findViewById(R.id.day_summary_fuel_value);
            // A recap counts as pending while its fuel text still ends with "not available".
            if (fuel.getText().toString().endsWith("not available")) {
                return true;
            }
        }
        return false;
    }

    private static int addressesShown(Activity a) {
        int n = 0;
        for (View row : tripRows(a)) {
            // Each fully loaded trip row adds two, one for the start label and one for the stop
            // label.
            n += (row.findViewById(R.id.address_label_start).isShown() ? 1 : 0) + (row.findViewById(R.id.address_label_stop).isShown() ? 1 : 0);
        }
        return n;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String month(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("MMMM", Locale.getDefault()));
    }

    // --- the backend's data

    private static JsonObject data() {
        // The backend must have been stored under "backend.instance" in the system properties
        // before this runs, which is the case once setUp has started the host.
        return ((BackendServer) System.getProperties().get("backend.instance")).data();
    }

    private static List<JsonObject> trips() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("trips")) {
            if ("701".equals(e.getAsJsonObject().get("vehicleId").getAsString())) {
                l.add(e.getAsJsonObject());
            }
        }
        // The ISO-8601 start strings are compared as text, which puts them in time order when they
        // share one format and zone suffix.
        l.sort((a, b) -> a.get("start").getAsString().compareTo(b.get("start").getAsString()));
        return l;
    }

    private static JsonObject trip(long id) {
        for (JsonObject t : trips()) {
            if (t.get("tripId").getAsLong() == id) {
                return t;
            }
        }
        // A missing id fails the test with this message rather than with a NullPointerException
        // later on.
        throw new AssertionError("no trip " + id);
    }

    private static LocalDate day(JsonObject t) {
        // The date is taken in the system zone, so a trip starting near midnight UTC can belong to
        // a different local day.
        return Instant.parse(t.get("start").getAsString()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalDate dayOf(long id) {
        return day(trip(id));
    }

    /** The days with trips of the month of {@code month}. */
    private static Set<LocalDate> tripDays(LocalDate month) {
        Set<LocalDate> s = new TreeSet<>();
        for (JsonObject t : trips()) {
            if (day(t).getMonth() == month.getMonth()) {
                s.add(day(t));
            }
        }
        return s;
    }

    private static List<JsonObject> tripsOn(LocalDate day) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject t : trips()) {
            if (day(t).equals(day)) {
                l.add(t);
            }
        }
        return l;
    }

    private static double km(JsonObject t) {
        double km = 0;
        JsonArray p = t.getAsJsonArray("points");
        // Adds up consecutive segments, so a trip with one point or none has 0 km.
        for (int i = 1; i < p.size(); i++) {
            km += km(p.get(i - 1).getAsJsonArray(), p.get(i).getAsJsonArray());
        }
        return km;
    }

    private static double maxSpeed(JsonObject t) {
        double max = 0;
        JsonArray p = t.getAsJsonArray("points");
        for (int i = 1; i < p.size(); i++) {
            // The third point element is seconds since start, so the difference between two
            // points, divided by 3600, is that segment's hours.
            double hours = (p.get(i).getAsJsonArray().get(2).getAsDouble() - p.get(i - 1).getAsJsonArray().get(2).getAsDouble()) / 3600.0;
            max = Math.max(max, km(p.get(i - 1).getAsJsonArray(), p.get(i).getAsJsonArray()) / hours);
        }
        return max;
    }

    private static double km(JsonArray a, JsonArray b) {
        double lat1 = a.get(0).getAsDouble(), lon1 = a.get(1).getAsDouble(), lat2 = b.get(0).getAsDouble(), lon2 = b.get(1).getAsDouble();
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // This is the haversine distance on a sphere of 6371 km radius; for example, points 0.01°
        // of latitude apart are about 1.11 km apart.
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static double r2(double v) {
        // Rounds half up to two decimals; for example 3.14159 × 100 = 314.159, which rounds to 314
        // and gives 3.14.
        return Math.round(v * 100) / 100.0;
    }

    /** "street, city" of the first point of the data at that place, or null. */
    private static String address(double lat, double lng) {
        for (JsonElement t : data().getAsJsonArray("trips")) {
            for (JsonElement p : t.getAsJsonObject().getAsJsonArray("points")) {
                JsonArray a = p.getAsJsonArray();
                // Coordinates must match exactly as doubles, and the first match across the trips
                // of every vehicle wins. A point needs a fourth element to count, and the fifth is
                // appended after ", " when present, so [lat, lng, secs, "A", "B"] gives "A, B".
                if (a.get(0).getAsDouble() == lat && a.get(1).getAsDouble() == lng && a.size() > 3) {
                    return a.get(3).getAsString() + (a.size() > 4 ? ", " + a.get(4).getAsString() : "");
                }
            }
        }
        return null;
    }

    private static String address(JsonElement point) {
        return address(point.getAsJsonArray().get(0).getAsDouble(), point.getAsJsonArray().get(1).getAsDouble());
    }

    /** The device's geocoder, answering from the backend's data. */
    @Implements(Geocoder.class)
    public static class DataGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> l = new ArrayList<>();
            String line = address(latitude, longitude);
            if (line != null) {
                Address a = new Address(Locale.getDefault());
                a.setAddressLine(0, line);
                l.add(a);
            }
            return l;
        }
    }
}
