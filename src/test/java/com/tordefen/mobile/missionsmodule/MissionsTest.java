/*
 * Drives the missions screen end to end under Robolectric: each test logs in through AppHost,
 * opens the missions module from the main menu with fine location granted, and then works on the
 * live views. The helpers look up the list fragment tagged missions_fragment on every call, so
 * they always read the rows as currently laid out. AppHost.waitFor polls a condition, which is how
 * the tests wait for pages, filters and map updates. The POI and map tests build on each other:
 * openMap calls openPois, which taps the second mission, and then openMap feeds a simulated GPS
 * fix before the markers are checked.
 */
package com.tordefen.mobile.missionsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Missions opened from the main menu, against the backend stand-in (driver1: six missions). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MissionsTest {

    /** driver1's missions, latest execution day first, as the backend pages them. */
    private static final List<String> ALL = Arrays.asList("Monza round", "Deliveries north", "Bergamo pick-up", "City centre", "Sesto delivery", "West side");
    /**
     * Position of the simulated GPS fix that openMap sends; the user marker and the first point of
     * the route are expected here.
     */
    private static final LatLng USER = new LatLng(45.4640, 9.1900);
    /**
     * Expected position of the first point of interest; the car marker, the camera target and the
     * end of the route all match it.
     */
    private static final LatLng SHOP_ISOLA = new LatLng(45.4880, 9.1890);

    /**
     * Screen under test, opened anew by every setUp; all helpers read their views through it.
     */
    private MissionsActivity_ missions;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Granted before the module opens, because the map tests depend on a location fix reaching
        // the map screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        missions = (MissionsActivity_) AppHost.openFromMenu(AppHost.loginToMain(), "MissionsModule");
    }

    @Test
    public void listShowsFiveMissionsAPageAndLoadsTheNext() throws Exception {
        // The first page holds five of the six missions, so waiting for exactly this sublist
        // checks both the order and the page size.
        AppHost.waitFor(() -> titles().equals(ALL.subList(0, 5)));
        MissionsItem first = item(0);
        assertEquals("Two customers in Monza", first.modeDecription.getText().toString());
        // Expected date is two days after today in UTC, parsed back to a Date at midnight and
        // formatted by the app's own Utils.formatDate, so the check follows whatever date format
        // the app applies.
        assertEquals(Utils.formatDate(new SimpleDateFormat("yyyy-MM-dd").parse(LocalDate.now(ZoneOffset.UTC).plusDays(2).toString())), first.txtExecutionDate.getText().toString());
        assertEquals("0%", first.txtPercent.getText().toString());
        assertEquals(missions.getString(R.string.missions_missions_state_noniniziata), first.txtStatus.getText().toString());
        assertEquals("2", first.txtPoi.getText().toString());
        // The fourth row is City centre; its percentage differs from the first row's, so progress
        // is set per mission.
        assertEquals("75%", item(3).txtPercent.getText().toString());
        // A further page exists, so the list ends in a load-more row.
        assertTrue(shown(R.id.loadmore_layout));
        AppHost.screenshot(missions, "missions_list");

        missions.findViewById(R.id.txtLoadMore).performClick();
        // The next page adds the sixth mission after the first five instead of replacing them.
        AppHost.waitFor(() -> titles().equals(ALL));
        // After the last page the list has neither the load-more row nor the empty-state row.
        assertTrue(!shown(R.id.loadmore_layout) && !shown(R.id.noDatFound_layout));
    }

    @Test
    public void filterPanelReloadsWithStatusThenDateThatMatchesNothing() throws Exception {
        AppHost.waitFor(() -> titles().equals(ALL.subList(0, 5)));
        shadowOf(missions).clickMenuItem(R.id.missions_filter_button);
        View filters = missions.findViewById(R.id.filter_layout);
        assertEquals(View.VISIBLE, filters.getVisibility());

        // Status: completed, from the picker's list.
        filters.findViewById(R.id.status_item).performClick();
        // A filter row opens a picker fragment; picker() waits until its view exists, because
        // clicks on it would otherwise reach a null view.
        FilterFragment_ picker = picker();
        assertEquals(View.VISIBLE, missions.findViewById(R.id.darkener).getVisibility());
        ((ListView) picker.getView().findViewById(R.id.options_list)).performItemClick(null, 3, 3);
        picker.getView().findViewById(R.id.button_save).performClick();
        // Saving the status reloads the list with only the three completed missions, in the same
        // latest-first order.
        AppHost.waitFor(() -> titles().equals(Arrays.asList("Bergamo pick-up", "Sesto delivery", "West side")));
        assertEquals(missions.getString(R.string.missions_missions_state_completa), value(filters.findViewById(R.id.status_item)));
        // Three results fit on one page, so no load-more row follows them.
        assertTrue(!shown(R.id.loadmore_layout));

        // Date from today: no completed mission is that recent.
        filters.findViewById(R.id.dateFrom_item).performClick();
        // The date row opens its picker under the same fragment tag, this time holding a calendar.
        FilterFragment_ calendarPicker = picker();
        // A one-slot array lets the waiting lambda keep the cell it finds, since a lambda cannot
        // assign a local variable.
        View[] day = new View[1];
        // calendarToday returns null until today's cell is laid out, so the wait repeats until the
        // cell can be tapped.
        AppHost.waitFor(() -> (day[0] = AppHost.calendarToday(calendarPicker.getView().findViewById(R.id.calendar))) != null);
        day[0].performClick();
        calendarPicker.getView().findViewById(R.id.button_save).performClick();
        // Status completed combined with a start date of today matches nothing, so only the
        // empty-state row remains.
        AppHost.waitFor(() -> shown(R.id.noDatFound_layout));
        assertEquals(0, titles().size());
        // The date row shows the chosen day as an ISO yyyy-MM-dd string, matching today in UTC.
        assertEquals(LocalDate.now(ZoneOffset.UTC).toString(), value(filters.findViewById(R.id.dateFrom_item)));

        // Reset clears both filters at once: the unfiltered first page comes back and the rows
        // show the not-set label.
        missions.findViewById(R.id.btFilterReset).performClick();
        AppHost.waitFor(() -> titles().equals(ALL.subList(0, 5)));
        assertEquals(missions.getString(R.string.not_set), value(filters.findViewById(R.id.status_item)));
    }

    @Test
    public void aMissionOpensItsPois() throws Exception {
        PoisActivity_ pois = openPois();
        assertEquals("Deliveries north", ((TextView) pois.findViewById(R.id.txtMission)).getText().toString());
        assertEquals("3", ((TextView) pois.findViewById(R.id.txtPoisNumber)).getText().toString());
        ViewGroup list = (ViewGroup) pois.findViewById(R.id.modes_list);
        List<String> rows = new ArrayList<>();
        // Each row is flattened to title, address and status, so one assertion checks the order
        // and the content of all three; only the first POI carries a status.
        for (int i = 0; i < list.getChildCount(); i++) {
            PoisItem p = (PoisItem) list.getChildAt(i);
            rows.add(p.modeTitle.getText() + " | " + p.modeDescription.getText() + " | " + p.txtStatus.getText());
        }
        assertEquals(Arrays.asList("Shop Isola | Via Borsieri 12 | completed", "Shop Niguarda | Viale Suzzani 5 | ", "Shop Bicocca | Viale Sarca 200 | "), rows);
    }

    @Test
    public void aPoiOpensOnTheMapWithTheCarAndTheUser() throws Exception {
        PoisMapActivity_ map = openMap();
        // The car marker sits at the POI, not at the user's fix.
        assertEquals("Your Car", map.carMarker.getTitle());
        assertEquals(SHOP_ISOLA.latitude, map.carMarker.getPosition().latitude, 1e-9);
        assertEquals(SHOP_ISOLA.longitude, map.carMarker.getPosition().longitude, 1e-9);
        assertEquals("You are here", map.userMarker.getTitle());
        assertEquals(USER.latitude, map.userMarker.getPosition().latitude, 1e-9);
        // Only the car and user markers are on the map, and the camera is centred on the POI
        // rather than on the user.
        assertEquals(2, map.map.getMarkers().size());
        assertEquals(SHOP_ISOLA.latitude, map.map.getCameraPosition().target.latitude, 1e-9);
        // The toolbar title takes the name of the opened POI.
        assertEquals("Shop Isola", ((TextView) map.findViewById(com.tordefen.mobile.appframework.R.id.apptoolbar_title)).getText().toString());
    }

    @Test
    public void directionsToThePoiInTheApp() throws Exception {
        PoisMapActivity_ map = openMap();
        map.findViewById(R.id.button_directions).performClick();
        // Asking for directions first shows a dialog; the test picks its negative action, after
        // which the in-app directions view must appear.
        AppHost.waitFor(() -> map.getSupportFragmentManager().findFragmentByTag("ask_directions_dialog") != null);
        ((MaterialDialog) ((CobraDialogFragment) map.getSupportFragmentManager().findFragmentByTag("ask_directions_dialog")).getDialog())
                .getActionButton(DialogAction.NEGATIVE).performClick();
        AppHost.waitFor(() -> map.findViewById(R.id.directions_view).getVisibility() == View.VISIBLE);

        // The route is the first polyline and runs from the user's fix to the POI; drawing it adds
        // no marker.
        Polyline route = map.map.getPolylines().get(0);
        assertEquals(USER.latitude, route.getPoints().get(0).latitude, 1e-9);
        assertEquals(SHOP_ISOLA.latitude, route.getPoints().get(route.getPoints().size() - 1).latitude, 1e-9);
        assertEquals(2, map.map.getMarkers().size());
        // The estimate text has two spaces between the value and the unit.
        assertEquals("2  Km", ((TextView) map.findViewById(R.id.label_directions_estimate)).getText().toString());
        assertEquals("Head north", ((TextView) map.findViewById(R.id.direction_name)).getText().toString());
        // Next moves to the following instruction of the route.
        map.findViewById(R.id.direction_next).performClick();
        assertEquals("Continue north", ((TextView) map.findViewById(R.id.direction_name)).getText().toString());
    }

    /** Taps "Deliveries north" in the list and waits for its points of interest. */
    private PoisActivity_ openPois() throws Exception {
        // The first page must be loaded before the tap, because item() can only index rows that
        // already exist.
        AppHost.waitFor(() -> titles().size() == 5);
        // Index 1 of the first page is Deliveries north.
        item(1).performClick();
        PoisActivity_ pois = (PoisActivity_) AppHost.next(missions);
        // The three POI rows load after the screen opens, so the count is awaited before any
        // assertion reads them.
        AppHost.waitFor(() -> ((ViewGroup) pois.findViewById(R.id.modes_list)).getChildCount() == 3);
        return pois;
    }

    /** Opens the first point of interest on the map, the device then finding the user at USER, and waits for both markers. */
    private PoisMapActivity_ openMap() throws Exception {
        PoisActivity_ pois = openPois();
        ((ViewGroup) pois.findViewById(R.id.modes_list)).getChildAt(0).performClick();
        PoisMapActivity_ map = (PoisMapActivity_) AppHost.next(pois);
        // The fix is sent only after the map screen exists, through Robolectric's LocationManager
        // shadow, so the screen receives it as a GPS update.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(USER.latitude);
        loc.setLongitude(USER.longitude);
        loc.setAccuracy(10f);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        // Both markers are placed later than the screen opens; a null marker means it is not
        // placed yet.
        AppHost.waitFor(() -> map.carMarker != null && map.userMarker != null);
        return map;
    }

    private ViewGroup list() {
        // Looked up again on every call, so after a reload or a filter the helpers read the list
        // that is currently shown.
        return missions.getSupportFragmentManager().findFragmentByTag("missions_fragment").getView().findViewById(R.id.modes_list);
    }

    /**
     * Counts only MissionsItem rows, so footer rows such as load-more or empty-state do not shift
     * the index; an index past the mission rows throws IndexOutOfBoundsException.
     */
    private MissionsItem item(int index) {
        List<MissionsItem> items = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            if (list().getChildAt(i) instanceof MissionsItem) items.add((MissionsItem) list().getChildAt(i));
        return items.get(index);
    }

    /** The mission names the list shows. */
    private List<String> titles() {
        // Gives an empty list when only footer rows are present, as after a filter that matches
        // nothing.
        List<String> l = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            if (list().getChildAt(i) instanceof MissionsItem) l.add(((MissionsItem) list().getChildAt(i)).modeTitle.getText().toString());
        return l;
    }

    /** Whether the row is in the list. */
    private boolean shown(int id) {
        // findViewById can return a nested view, so indexOfChild keeps only direct rows; a missing
        // id gives null, whose index is -1.
        return list().indexOfChild(list().findViewById(id)) >= 0;
    }

    private static String value(View filterItem) {
        // Each filter row shows its current choice in a child with the id current_value.
        return ((TextView) filterItem.findViewById(R.id.current_value)).getText().toString();
    }

    private FilterFragment_ picker() throws Exception {
        // Both checks are needed, because the fragment can be added before its view has been
        // created.
        AppHost.waitFor(() -> missions.getSupportFragmentManager().findFragmentByTag("filter_fragment") != null
                && missions.getSupportFragmentManager().findFragmentByTag("filter_fragment").getView() != null);
        return (FilterFragment_) missions.getSupportFragmentManager().findFragmentByTag("filter_fragment");
    }
}
