package com.tordefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Trip;
import com.tordefen.mobile.navigationmodule.MainActivity_;
import com.tordefen.mobile.tripreportmodule.TripDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The login screen's demo button: the server library reads the demo user, its vehicle DE123MO and
 * the vehicle's data from the app's assets, and the main screen and every module screen show them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class DemoModeTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void demoButtonOpensTheMainScreenWithTheDemoVehicle() throws Exception {
        Activity main = demoMain();
        assertEquals(MainActivity_.class, main.getClass());
        assertTrue(CobraServerLibrary.getInstance().isDemoMode());
        assertEquals("demo", CobraServerLibrary.getInstance().getUser().getUser());
        // A demo login stores no user name, so the next start does not log in again by itself.
        assertNull(Prefs.getAppPrefs().getUsername());
        // The dashboard: the vehicle, where it was last seen, and the tiles of the modules.
        AppHost.waitFor(() -> texts(main).containsAll(Arrays.asList("Fiat Panda", "DE123MO", "Piazza Castello 1, Torino",
                "The vehicle has alerts", "Privacy mode off", "23/02/2016", "Driver recognition")));
        AppHost.screenshot(main, "demo-main");
    }

    @Test
    public void everyModuleScreenShowsDemoData() throws Exception {
        Activity main = demoMain();
        // The asset times are read as UTC. Formatting the expected text with the app's own Utils
        // keeps the check true in any default time zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));

        shows(main, "AccountModule", "DE123MO", "Fiat Panda", "ZFA31200000005646", "BX-005646");
        shows(main, "AlertModule", "Crash", "Theft", "Gps_Signal_Lost", "Power_Disconnected", "Annual_Service - Ordinary", "Tyre pressure low");
        shows(main, "SettingsModule", "DE123MO", "Fiat Panda");
        shows(main, "CarFinderModule", "DE123MO", Utils.getLastUpdateString(utc.parse("2016-02-23T18:40")));
        shows(main, "MissionsModule", "Deliveries centre", "50%", "Depot pick-up", "100%");
        shows(main, "DrivingBehaviourModule", "DE123MO", "78/100", "64/100", "82/100");
        Activity modes = shows(main, "SpecialModesModule", "DE123MO");
        assertFalse(((SwitchCompat) modes.findViewById(com.tordefen.mobile.specialmodesmodule.R.id.privacymode_switch)).isChecked());

        // The trip report lists the demo day's trips; a trip opens with its route.
        Activity report = shows(main, "TripReportModule", "23", "4.1 km", "7.6 km", "5.4 km");
        // With snapping off, the polyline holds the trip's own points, and the point count and
        // latitudes below depend on that.
        Prefs.getAppPrefs().setBoolean(TripDetailActivity.SNAP_TO_ROADS, false).save();
        // 101 is the id tagged on a demo trip's row. tripRow gives null when no row carries it,
        // and the click then fails.
        tripRow(report.getWindow().getDecorView(), 101).performClick();
        Activity detail = AppHost.next(report);
        // A one-element array, because the lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) detail.getFragmentManager().findFragmentById(com.tordefen.mobile.tripreportmodule.R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.waitFor(() -> map[0] != null && !map[0].getPolylines().isEmpty());
        List<LatLng> route = map[0].getPolylines().get(0).getPoints();
        assertEquals(4, route.size());
        // The points come newest first: from the stop back to the start.
        assertEquals(45.0760, route.get(0).latitude, 1e-9);
        assertEquals(45.0677, route.get(3).latitude, 1e-9);
        assertTrue(texts(detail).containsAll(Arrays.asList("4.1 km", "4.2 km")));
    }

    /** From the launcher: the login screen, the demo button, the main screen it opens. */
    private static Activity demoMain() throws Exception {
        Activity login = AppHost.loginScreen();
        login.findViewById(com.tordefen.mobile.loginmodule.R.id.btDemo).performClick();
        // Robolectric only records the started intent. The test builds the main screen itself from
        // that intent.
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        return AppHost.launch(MainActivity_.class, started[0]);
    }

    /** Opens the module from the main menu and waits until its screen shows all the texts. */
    private static Activity shows(Activity main, String module, String... expected) throws Exception {
        Activity a = AppHost.openFromMenu(main, module);
        try {
            AppHost.waitFor(() -> texts(a).containsAll(Arrays.asList(expected)));
        } catch (AssertionError e) {
            // Rethrown with the texts actually found, so a failure shows what the screen held.
            throw new AssertionError(module + " shows " + texts(a), e);
        }
        return a;
    }

    /** The texts of the screen's text views. */
    private static List<String> texts(Activity a) {
        List<String> l = new ArrayList<>();
        collect(a.getWindow().getDecorView(), l);
        return l;
    }

    /**
     * Hidden and gone views are collected too, so the checks prove presence, not visibility.
     */
    private static void collect(View v, List<String> l) {
        if (v instanceof TextView) {
            l.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), l);
            }
        }
    }

    /** The row of the trip list that holds the trip. */
    private static View tripRow(View v, long tripId) {
        if (v.getTag() instanceof Trip && ((Trip) v.getTag()).getTripId() == tripId) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View row = tripRow(((ViewGroup) v).getChildAt(i), tripId);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
