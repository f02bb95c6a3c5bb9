/*
 * Opens the car finder from the main menu and checks its map. The car marker sits at the vehicle's
 * last fix with the geocoded address as its snippet, and a user marker appears when the location
 * manager holds a last known GPS fix. The tests also cover the centring buttons, the map type
 * toggle, and directions shown in the app or handed to the maps app by intent. setUp writes the
 * car's fix into the backend data, grants fine location and logs in; open sets the user's fix
 * before starting the screen. ShadowStreetGeocoder answers every Geocoder lookup from the
 * ADDRESSES table.
 */
package com.tordefen.mobile.carfindermodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The car finder opened from the main menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CarFinderTest.ShadowStreetGeocoder.class)
public class CarFinderTest {

    private static final LatLng CAR = new LatLng(45.4850, 9.2030);
    private static final LatLng USER = new LatLng(45.4640, 9.1900);
    private static final LatLng MOVED = new LatLng(45.4780, 9.2250);
    private static final String CAR_ADDRESS = "Via Melchiorre Gioia 8, 20124 Milano";
    private static final String USER_ADDRESS = "Piazza Sant'Agostino 1, 20123 Milano";
    private static final String MOVED_ADDRESS = "Viale Molise 10, 20137 Milano";
    /**
     * The keys are the three points' coordinates with four decimals, the exact form
     * ShadowStreetGeocoder builds for its lookups.
     */
    private static final Map<String, String> ADDRESSES = new HashMap<>();

    static {
        ADDRESSES.put("45.4850,9.2030", CAR_ADDRESS);
        ADDRESSES.put("45.4640,9.1900", USER_ADDRESS);
        ADDRESSES.put("45.4780,9.2250", MOVED_ADDRESS);
    }

    private Instant carDate;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Truncating to whole seconds keeps fractions of a second out of the date written to the
        // backend.
        carDate = Instant.now().truncatedTo(ChronoUnit.SECONDS); // after every trip's end, so this fix is the last
        setCarFix(CAR, carDate);
        // Permission is granted before login and before the screen opens, so the activity can read
        // the last known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = AppHost.loginToMain();
    }

    @Test
    public void carMarkerWithAddressAndDate_reloadFetchesAgainAndCentres() throws Exception {
        CarFinderActivity cf = open(null);
        // The marker may appear before its address is resolved, so the wait is on the trimmed
        // snippet.
        AppHost.waitFor(() -> cf.carMarker != null && CAR_ADDRESS.equals(snippet(cf.carMarker.getSnippet())));
        assertEquals(CAR.latitude, cf.carMarker.getPosition().latitude, 1e-9);
        assertEquals(CAR.longitude, cf.carMarker.getPosition().longitude, 1e-9);
        assertEquals("Your car", cf.carMarker.getTitle());
        assertEquals(Utils.getLastUpdateString(Date.from(carDate)), text(cf, R.id.apptoolbar_lastupdate));
        // On opening, the camera is centred on the car.
        assertEquals(CAR.latitude, cf.map.getCameraPosition().target.latitude, 1e-9);

        Instant movedDate = carDate.plus(2, ChronoUnit.MINUTES);
        // The car is moved in the data and the camera is pointed at the user's spot first, so the
        // reload's effect on both the marker and the camera shows.
        setCarFix(MOVED, movedDate);
        cf.map.moveCamera(CameraUpdateFactory.newLatLng(USER));
        cf.findViewById(R.id.button_reload).performClick();
        AppHost.waitFor(() -> MOVED_ADDRESS.equals(snippet(cf.carMarker.getSnippet())));
        assertEquals(MOVED.latitude, cf.carMarker.getPosition().latitude, 1e-9);
        // There is still one marker: the reload moves the car marker instead of adding one.
        assertEquals(1, cf.map.getMarkers().size());
        assertEquals(MOVED.longitude, cf.map.getCameraPosition().target.longitude, 1e-9);
        // The reload also sets zoom 16 while centring on the new fix.
        assertEquals(16f, cf.map.getCameraPosition().zoom, 0);
        assertEquals(Utils.getLastUpdateString(Date.from(movedDate)), text(cf, R.id.apptoolbar_lastupdate));
    }

    @Test
    public void userPosition_centreOnCarOrUser_satelliteAndNormal() throws Exception {
        CarFinderActivity cf = open(USER);
        // Both markers and both addresses are waited for, since each is resolved separately.
        AppHost.waitFor(() -> cf.userMarker != null && cf.carMarker != null && CAR_ADDRESS.equals(snippet(cf.carMarker.getSnippet()))
                && USER_ADDRESS.equals(snippet(cf.userMarker.getSnippet())));
        assertEquals("You are here", cf.userMarker.getTitle());
        assertEquals(USER.latitude, cf.userMarker.getPosition().latitude, 1e-9);
        assertEquals(2, cf.map.getMarkers().size());
        AppHost.screenshot(cf, "carfinder_markers");

        // button_center only reveals the container; the man and car buttons then move the camera
        // at once, checked without a wait.
        cf.findViewById(R.id.button_center).performClick();
        assertEquals(View.VISIBLE, cf.findViewById(R.id.buttons_center_container).getVisibility());
        cf.findViewById(R.id.button_center_man).performClick();
        assertEquals(USER.longitude, cf.map.getCameraPosition().target.longitude, 1e-9);
        cf.findViewById(R.id.button_center_car).performClick();
        assertEquals(CAR.longitude, cf.map.getCameraPosition().target.longitude, 1e-9);

        // Each press toggles between satellite and normal, starting from normal.
        cf.findViewById(R.id.button_change_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, cf.map.getMapType());
        cf.findViewById(R.id.button_change_type).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, cf.map.getMapType());
    }

    @Test
    public void inAppDirections_routeStepsDistanceDuration_andModeSwitch() throws Exception {
        CarFinderActivity cf = open(USER);
        AppHost.waitFor(() -> cf.userMarker != null && cf.carMarker != null);
        cf.findViewById(R.id.button_directions).performClick();
        cf.findViewById(R.id.button_directions_car).performClick();
        // In-app directions are the NEGATIVE answer of ask_directions_dialog; POSITIVE hands off
        // to the maps app, as the intent test shows.
        answer(cf, "ask_directions_dialog", DialogAction.NEGATIVE);
        AppHost.waitFor(() -> cf.findViewById(R.id.directions_view).getVisibility() == View.VISIBLE);

        // The expected figures come from the same directions XML the app requests, not from fixed
        // numbers.
        String xml = directionsXml("driving");
        Polyline route = cf.map.getPolylines().get(0);
        assertEquals(USER.latitude, route.getPoints().get(0).latitude, 1e-9);
        assertEquals(CAR.latitude, route.getPoints().get(route.getPoints().size() - 1).latitude, 1e-9);
        // More than two points means the route follows the steps rather than a straight line from
        // the user to the car.
        assertTrue(route.getPoints().size() > 2);
        assertEquals(2, cf.map.getMarkers().size());
        // The leg's distance in metres is integer-divided by 1000 and followed by two spaces and
        // Km; for example, 2850 becomes "2  Km".
        assertEquals(last(xml, "<distance>\\s*<value>(\\d+)</value>") / 1000 + "  Km", text(cf, R.id.label_directions_estimate));
        assertTrue(text(cf, R.id.label_directions_time).startsWith(lastText(xml, "<duration>\\s*<value>\\d+</value>\\s*<text>([^<]+)</text>") + " - "));
        assertEquals("Head northeast", text(cf, R.id.direction_name));
        // On the first step the back button is INVISIBLE, so it keeps its space.
        assertEquals(View.INVISIBLE, cf.findViewById(R.id.direction_back).getVisibility());

        cf.findViewById(R.id.direction_next).performClick();
        assertEquals("Continue northeast", text(cf, R.id.direction_name));
        // After next, the camera target is a third of the way from USER to CAR: 45.4640 + (45.4850
        // − 45.4640) / 3 = 45.4710, at zoom 18.
        assertEquals(USER.latitude + (CAR.latitude - USER.latitude) / 3, cf.map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(18f, cf.map.getCameraPosition().zoom, 0);

        // Pressing the car mode button switches to walking: the walk button becomes visible, the
        // time starts with the walking duration, and the steps restart at the first one.
        cf.findViewById(R.id.button_directions_mode_car).performClick();
        String walking = lastText(directionsXml("walking"), "<duration>\\s*<value>\\d+</value>\\s*<text>([^<]+)</text>");
        AppHost.waitFor(() -> cf.findViewById(R.id.button_directions_mode_walk).getVisibility() == View.VISIBLE
                && text(cf, R.id.label_directions_time).startsWith(walking + " - "));
        assertEquals("Head northeast", text(cf, R.id.direction_name));
    }

    @Test
    public void directionsInTheMapsApp_byIntent() throws Exception {
        CarFinderActivity cf = open(USER);
        AppHost.waitFor(() -> cf.userMarker != null && cf.carMarker != null);
        cf.findViewById(R.id.button_directions).performClick();
        cf.findViewById(R.id.button_directions_foot).performClick();
        answer(cf, "ask_directions_dialog", DialogAction.POSITIVE);

        Intent maps = shadowOf(cf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
        // dirflg=w asks for walking, matching the foot button; the coordinates use Java's default
        // double text, so 45.4640 appears as 45.464.
        assertEquals("http://maps.google.com/maps?saddr=" + USER.latitude + "," + USER.longitude
                + "&daddr=" + CAR.latitude + "," + CAR.longitude + "&dirflg=w", maps.getDataString());
    }

    @Test
    public void noUserPosition_directionsShowTheMessage() throws Exception {
        CarFinderActivity cf = open(null);
        AppHost.waitFor(() -> cf.carMarker != null);
        cf.findViewById(R.id.button_directions).performClick();
        cf.findViewById(R.id.button_directions_car).performClick();
        // With no user position, choosing directions shows the message in the dialog tagged
        // "dialog" instead of the directions view.
        assertEquals(cf.getString(R.string.user_position_unknown_operation_not_available), AppHost.dialog(cf, "dialog"));
        assertEquals(View.GONE, cf.findViewById(R.id.directions_view).getVisibility());
    }

    /** The vehicle's last fix as the backend holds it. */
    private static void setCarFix(LatLng p, Instant date) {
        for (JsonElement e : AppHost.backend().data().getAsJsonArray("vehicles")) {
            JsonObject v = e.getAsJsonObject();
            // JsonObject.add replaces any existing lastPosition, so only the new fix remains.
            if ("701".equals(v.get("vehicleId").getAsString())) {
                JsonObject fix = new JsonObject();
                fix.addProperty("latitude", p.latitude);
                fix.addProperty("longitude", p.longitude);
                fix.addProperty("gpsDate", date.toString());
                v.add("lastPosition", fix);
            }
        }
    }

    /** Opens the car finder from the main menu, the device's location manager knowing the user at {@code user} (or nowhere). */
    private CarFinderActivity open(LatLng user) throws Exception {
        // With null no location is set, so the screen has no user position.
        if (user != null) {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(user.latitude);
            loc.setLongitude(user.longitude);
            loc.setAccuracy(10f);
            shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
        }
        return (CarFinderActivity) AppHost.openFromMenu(main, "CarFinderModule");
    }

    /** The device's geocoder: the street address of each place these tests use. */
    @Implements(Geocoder.class)
    public static class ShadowStreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Locale.ROOT keeps a point as the decimal separator, so 45.485 is formatted as
            // "45.4850" and matches a key; any other point gets an empty list.
            String line = ADDRESSES.get(String.format(Locale.ROOT, "%.4f,%.4f", latitude, longitude));
            if (line == null) return Collections.emptyList();
            Address a = new Address(Locale.ITALY);
            a.setAddressLine(0, line);
            return Collections.singletonList(a);
        }
    }

    private static MaterialDialog dialog(CarFinderActivity cf, String tag) throws Exception {
        AppHost.waitFor(() -> cf.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The fragment's dialog is cast to MaterialDialog to reach its action buttons.
        return (MaterialDialog) ((CobraDialogFragment) cf.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void answer(CarFinderActivity cf, String tag, DialogAction which) throws Exception {
        dialog(cf, tag).getActionButton(which).performClick();
    }

    private static String snippet(String s) {
        return s == null ? null : s.trim();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The directions the backend stand-in gives from USER to CAR. */
    private static String directionsXml(String mode) throws Exception {
        // The same directions request the app makes, with the same origin, destination and mode.
        URL url = new URL("http://127.0.0.1:8089/directions/xml?origin=" + USER.latitude + "," + USER.longitude
                + "&destination=" + CAR.latitude + "," + CAR.longitude + "&mode=" + mode);
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes next() return the whole response as one token.
            return s.useDelimiter("\\A").next();
        }
    }

    /** The last match of the pattern, i.e. the leg's figure (it follows the steps'). */
    private static int last(String xml, String regex) {
        return Integer.parseInt(lastText(xml, regex));
    }

    private static String lastText(String xml, String regex) {
        Matcher m = Pattern.compile(regex).matcher(xml);
        String found = null;
        while (m.find()) found = m.group(1);
        return found;
    }
}
