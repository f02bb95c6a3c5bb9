/*
 * Shows one trip passed in the intent. initViews fills the labels from the Trip and its
 * telemetrics and asks the map fragment for its map. onMapReady places the start and end markers
 * and starts one of two background loaders. Each loader fetches the trip events from the server,
 * hands the points to a UI-thread draw method, then fetches the KPIs and refreshes the score. kpis
 * is written on a worker thread and read by updateKpiView and showKpiInfo. Drawing does nothing
 * until map is set.
 */
package com.tordefen.mobile.tripreportmodule;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.models.Telemetrics;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.cobraserverlibrary.models.TripEvent;
import com.tordefen.mobile.tripreportmodule.helpers.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One trip: its route on the map (the recorded points, or the points snapped to the roads when the
 * "SNAP_TO_ROADS" setting is on), start and stop, duration, distances, speeds, rpm and engine
 * temperatures, privacy, and the trip score with its KPIs.
 */
@EActivity(resName = "activity_tripdetail")
public class TripDetailActivity extends CobraBaseActivity implements OnMapReadyCallback {

    private static final String TAG = TripDetailActivity.class.getSimpleName();
    /**
     * This is a preference key. onMapReady treats a missing value as true, so snapping stays on
     * unless the setting turns it off.
     */
    public static final String SNAP_TO_ROADS = "SNAP_TO_ROADS";

    @ViewById
    Toolbar toolbar;
    @ViewById
    RelativeLayout footer_header;
    @ViewById
    FloatingActionButton button_car;
    @ViewById
    TextView trip_date, duration_value, privacy_value, distance_value_gps, average_rpm_value, max_rpm_value,
            average_temp_value, max_temp_value, distance_value_odo, average_speed_value, max_speed_value,
            start_address, start_time, stop_address, stop_time;
    @ViewById
    TextView duration_label, privacy_label, distance_label_gps, distance_label_odo, average_rpm_label, max_rpm_label,
            average_temp_label, max_temp_label, average_speed_label, max_speed_label;
    @ViewById
    ImageView privacy_icon, average_speed_icon, flag_icon, map_icon_gps, map_icon_odo, average_temp_icon, max_temp_icon,
            average_rpm_icon, max_rpm_icon, max_speed_icon, pin_icon, clock_icon;
    @ViewById
    TextView kpi_label, kpi_score, kpi_image, kpi_info;
    @ViewById
    View kpi_header, overall_icon;

    /**
     * Read from the intent in initViews. Every later method assumes it is non-null.
     */
    protected Trip trip;
    /**
     * Null until onMapReady runs. drawPolyline skips drawing while it is null.
     */
    protected GoogleMap map;
    /** The trip's KPIs as the server gives them: {code, score, maxScore, scoreDesc}; null until loaded. */
    protected JSONArray kpis;

    @AfterViews
    void initViews() {
        // Without a Trip under this key, the first use of trip below throws NullPointerException.
        trip = (Trip) getIntent().getSerializableExtra(TripReportActivity.TRIPSREPORT_INTENT_KEY);

        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected turns into finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.trip_report_title);
        footer_header.setBackgroundColor(appConfig().getPrimaryColor());

        // Each icon is a font glyph drawn at size 18 in the primary colour by setIcon.
        setIcon(pin_icon, "P");
        setIcon(flag_icon, "l");
        setIcon(clock_icon, "Q");
        setIcon(privacy_icon, "U");
        setIcon(map_icon_gps, "q");
        setIcon(map_icon_odo, "Q");
        setIcon(average_speed_icon, "i");
        setIcon(max_speed_icon, "i");
        setIcon(average_rpm_icon, "O");
        setIcon(max_rpm_icon, "O");
        setIcon(average_temp_icon, "S");
        setIcon(max_temp_icon, "S");
        // The car button uses the same glyph drawing, but at size 20.
        button_car.setImageDrawable(Utils.createIconDrawable(this, "n", 20, appConfig().getPrimaryColor()));
        // kpi_image is a TextView that shows a glyph from the icon font, tinted with the primary
        // colour.
        kpi_image.setTypeface(appLib.getFleetAppIconsFont());
        kpi_image.setText("c");
        kpi_image.setTextColor(appConfig().getPrimaryColor());

        trip_date.setText(Utils.formatDate(trip.getStartDate()));
        start_time.setText(Utils.formatTime(trip.getStartDate(), false));
        stop_time.setText(Utils.formatTime(trip.getStopDate(), false));
        start_address.setText(trip.getStartAddress());
        stop_address.setText(trip.getStopAddress());

        // Counts whole minutes and drops the seconds. For example, 5,430,000 ms gives 90 minutes,
        // which the next line shows as 1 hour and 30 minutes.
        long minutes = (trip.getStopDate().getTime() - trip.getStartDate().getTime()) / 60000;
        duration_value.setText(getString(R.string.tripreport_duration_format, minutes / 60, minutes % 60));
        distance_value_gps.setText(distance(trip.getDistance()));
        // privacymode picks the on or off text.
        privacy_value.setText(trip.privacymode ? R.string.tripreport_privacy_on : R.string.tripreport_privacy_off);

        showTelemetrics(trip.getTelemetrics());
        // kpis is still null at this point, so the score shows as not available until loadKpis
        // refreshes it.
        updateKpiView();

        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so that drawPolyline, called after the background load, has a map to draw on.
        map = googleMap;
        LatLng start = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
        MapUtils.placeMarker(this, map, MapUtils.MARKER_TYPE.START, start);
        MapUtils.placeMarker(this, map, MapUtils.MARKER_TYPE.END, new LatLng(trip.getStopLatitude(), trip.getStopLongitude()));
        // Zoom 13 on the start point gives a first view. drawPolyline later refits the camera to
        // the whole route.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 13));
        // Both loaders are @Background, so onMapReady returns at once while the server fetch runs
        // off the UI thread.
        if (Prefs.getAppPrefs().getBoolean(SNAP_TO_ROADS, true)) {
            loadTripRoadsSnapped();
        } else {
            loadTripRoads();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the up arrow enabled in initViews, and it simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @UiThread
    public void showTelemetrics(Telemetrics telemetrics) {
        // A missing Telemetrics is replaced by a new empty one, so the getters below are called on
        // an object rather than on null.
        if (telemetrics == null) {
            telemetrics = new Telemetrics();
        }
        // One setting drives every unit. With miles, speeds go from km/h to mph and temperatures
        // from Celsius to Fahrenheit, while rpm is never converted.
        boolean miles = Prefs.UNITS_MILES.equals(Prefs.getAppPrefs().getDistanceUnits());
        String speedUnits = miles ? "mph" : "km/h";
        String tempUnits = miles ? "°F" : "°C";
        // A null odometer distance shows the not-available text. Otherwise it is formatted like
        // the GPS distance.
        distance_value_odo.setText(telemetrics.getTotalOdoDistance() == null ? getString(R.string.tripreport_value_not_available)
                : distance(telemetrics.getTotalOdoDistance()));
        // value() rounds to whole units, so an average of 87.6 km/h shows as "88 km/h".
        average_speed_value.setText(value(miles ? Utils.convertKmToMiles(telemetrics.getAverageCanSpeed()) : telemetrics.getAverageCanSpeed(), speedUnits));
        max_speed_value.setText(value(miles ? Utils.convertKmToMiles(telemetrics.getMaximumCanSpeed()) : telemetrics.getMaximumCanSpeed(), speedUnits));
        average_rpm_value.setText(value(telemetrics.getAverageRpm(), "rpm"));
        max_rpm_value.setText(value(telemetrics.getMaximumRpm(), "rpm"));
        average_temp_value.setText(value(miles ? Utils.convertCelsiusToFahrenheit(telemetrics.getAverageEngineTemp()) : telemetrics.getAverageEngineTemp(), tempUnits));
        max_temp_value.setText(value(miles ? Utils.convertCelsiusToFahrenheit(telemetrics.getMaximumEngineTemp()) : telemetrics.getMaximumEngineTemp(), tempUnits));
    }

    /**
     * Shows the trip score: the KPIs' scores summed against their maximums, as a value out of 100,
     * with the bar coloured by it (70 and more good, above 30 average, else poor).
     */
    @UiThread
    public void updateKpiView() {
        // All KPIs are summed before dividing, so each KPI weighs by its maxScore rather than
        // counting equally.
        int score = 0;
        int maxScore = 0;
        if (kpis != null) {
            for (int i = 0; i < kpis.length(); i++) {
                score += kpis.optJSONObject(i).optInt("score");
                maxScore += kpis.optJSONObject(i).optInt("maxScore");
            }
        }
        // This covers kpis being null, an empty array, or maximums that add up to zero, and it
        // also prevents dividing by zero below.
        if (maxScore == 0) {
            kpi_score.setText(R.string.tripreport_value_not_available);
            overall_icon.setBackgroundColor(getResources().getColor(R.color.text_secondary));
            return;
        }
        // Example: scores of 7 of 10 and 12 of 20 sum to 19 of 30. Then 100 × 19 / 30 = 63.3,
        // which rounds to 63 and shows as "63/100" in the average colour. Exactly 30 counts as
        // poor and exactly 70 as good.
        int overall = Math.round(100f * score / maxScore);
        kpi_score.setText(overall + "/100");
        overall_icon.setBackgroundColor(getResources().getColor(overall >= 70 ? R.color.tripreport_score_good
                : overall > 30 ? R.color.tripreport_score_average : R.color.tripreport_score_poor));
    }

    /**
     * Lists each KPI of the trip with its score and rating.
     */
    @Click(resName = "kpi_info")
    void showKpiInfo(View v) {
        // This text is shown as is when kpis is null or empty.
        String message = getString(R.string.tripreport_kpi_not_available);
        if (kpis != null && kpis.length() > 0) {
            // Names are taken from the string array by position. A KPI past the end of the array
            // falls back to its "code" field.
            String[] names = getResources().getStringArray(R.array.tripreport_kpi_names);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < kpis.length(); i++) {
                JSONObject kpi = kpis.optJSONObject(i);
                // A newline goes before every line except the first, so the message has no leading
                // or trailing blank line.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(getString(R.string.tripreport_kpi_line, i < names.length ? names[i] : kpi.optString("code"),
                        kpi.optInt("score"), kpi.optInt("maxScore"), kpi.optString("scoreDesc")));
            }
            message = sb.toString();
        }
        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.tripreport_kpi_title), message, true, getString(R.string.bt_ok))
                .show(getSupportFragmentManager(), "kpi_info");
    }

    /**
     * The recorded points of the trip, as "lat|lng", then its KPIs.
     */
    @Background
    public void loadTripRoads() {
        // Each point becomes "lat|lng" from the doubles' string form, which is the format
        // drawPolyline splits on.
        ArrayList<String> polyline = new ArrayList<>();
        // loadTripEvents returns an empty list on any server failure. In that case nothing is
        // drawn, but the KPIs still load.
        for (TripEvent event : loadTripEvents()) {
            polyline.add(event.getLatitude() + "|" + event.getLongitude());
        }
        // drawRoadsLines is @UiThread, so the map is touched on the UI thread while this worker
        // goes on to loadKpis.
        drawRoadsLines(polyline);
        loadKpis();
    }

    /**
     * The trip's points snapped to the roads, then its KPIs. When snapping gives nothing (no
     * answer from the roads service), the recorded points are drawn instead.
     */
    @Background
    public void loadTripRoadsSnapped() {
        // drawPolyline expects these as "lat|lng" strings, like the ones built in loadTripRoads.
        ArrayList<String> polyline = new MapUtils().getPolylineFromTrips(this, loadTripEvents());
        if (polyline.isEmpty()) {
            // loadTripRoads fetches the events from the server a second time and loads the KPIs
            // itself. The return right after is what keeps the KPIs from loading twice.
            loadTripRoads();
            return;
        }
        drawRoadsLinesSnapped(polyline);
        loadKpis();
    }

    @UiThread
    public void drawRoadsLines(ArrayList<String> polyline) {
        drawPolyline(polyline);
    }

    /**
     * Both UI-thread entry points share drawPolyline, so raw and snapped routes are drawn alike.
     */
    @UiThread
    public void drawRoadsLinesSnapped(ArrayList<String> polyline) {
        drawPolyline(polyline);
    }

    /**
     * Draws the "lat|lng[|...]" points as one line and fits the camera to them.
     */
    private void drawPolyline(ArrayList<String> polyline) {
        // With no map yet or no points, nothing is drawn and the camera stays on the start point.
        if (map == null || polyline.isEmpty()) {
            return;
        }
        PolylineOptions line = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (String point : polyline) {
            // The bar is escaped because split takes a regular expression. Only the first two
            // parts are read.
            String[] p = point.split("\\|");
            LatLng latLng = new LatLng(Double.parseDouble(p[0]), Double.parseDouble(p[1]));
            line.add(latLng);
            bounds.include(latLng);
        }
        map.addPolyline(line);
        // Fits every point in view with 40 px of padding, replacing the zoom-13 view set in
        // onMapReady.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 40));
    }

    private List<TripEvent> loadTripEvents() {
        try {
            // Queries by the current contract's deviceId, the trip start date and the trip id
            // narrowed to int.
            return appLib.getServerLib().getTripFleetDetails(getCurrentContract().deviceId, trip.getStartDate(), (int) trip.getTripId());
        } catch (Exception e) {
            // Any failure is logged and turned into an empty list, so callers never get an
            // exception from here.
            Log.e(TAG, e.getLocalizedMessage(), e);
            return new ArrayList<>();
        }
    }

    private void loadKpis() {
        try {
            // On failure, kpis keeps its earlier value (null on the first load), and the score
            // stays not available.
            kpis = appLib.getServerLib().getTripsKpiByDate(trip.getStartDate(), trip.getStopDate(), (int) trip.getTripId());
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        // Called on the worker thread. Because updateKpiView is @UiThread, the view update itself
        // runs on the UI thread.
        updateKpiView();
    }

    private void setIcon(ImageView view, String glyph) {
        view.setImageDrawable(Utils.createIconDrawable(this, glyph, 18, appConfig().getPrimaryColor()));
    }

    /** A distance in km, shown in km or miles as the units setting says. */
    private String distance(double km) {
        // Example: 12.34 km shows as "12.3 km", or as the converted miles value to one decimal
        // when miles are set. The default locale decides the decimal separator.
        if (Prefs.UNITS_MILES.equals(Prefs.getAppPrefs().getDistanceUnits())) {
            return String.format(Locale.getDefault(), "%.1f mi", Utils.convertKmToMiles((float) km));
        }
        return String.format(Locale.getDefault(), "%.1f km", km);
    }

    private String value(Float value, String units) {
        // A null reading shows the not-available text instead of a number.
        if (value == null) {
            return getString(R.string.tripreport_value_not_available);
        }
        return String.format(Locale.getDefault(), "%.0f %s", value, units);
    }
}
