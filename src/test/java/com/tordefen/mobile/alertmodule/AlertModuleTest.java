/*
 * Drives the alert activity's four tabs, each a fragment found by its tag, whose rows sit in a
 * view with the id modes_list. Tests edit the JSON returned by AppHost.backend().data(), either
 * before opening the screen or before pressing the reload menu item. They then compare, in order,
 * the row titles that titles reads back. open logs in, opens the module from the main menu and
 * waits for the vehicle alarm fragment. The dashboard test instead builds the module's widget view
 * directly and calls updateWidgetView after changing the data.
 */
package com.tordefen.mobile.alertmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.UIWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;


/** The alert module opened from the main menu, against the backend stand-in (driver1, vehicle 701). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlertModuleTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void emergencyAlertsFollowTheContractPrivilegesAndReload() throws Exception {
        // The sub-fleet loses the e-call privilege: the PE_CALL alert must not be listed.
        for (JsonElement m : data().getAsJsonArray("fleets").get(0).getAsJsonObject().getAsJsonArray("subFleets").get(0).getAsJsonObject().getAsJsonArray("modules"))
            if ("ECALL_REPORT".equals(m.getAsJsonObject().get("name").getAsString())) m.getAsJsonObject().addProperty("enabled", false);
        // The module list was edited before open, so the contracts loaded at login already have
        // ECALL_REPORT disabled.
        AlertActivity_ a = open();
        // Equality rather than containment, so any extra row, such as the e-call one, makes the
        // wait fail.
        AppHost.waitFor(() -> titles(a, "alert_fragment").equals(Arrays.asList("Crash", "Theft")));
        AlertItem first = (AlertItem) list(a, "alert_fragment").getChildAt(0);
        assertEquals("j", first.modeIcon.getText().toString());
        // The regex checks only the shape "Date x - Time y" with no spaces inside either value, so
        // it does not depend on the chosen date and time formats.
        assertTrue(first.modeDecription.getText().toString().matches("Date \\S+ - Time \\S+"));
        // The plate sits in the app framework's toolbar, which is why its id comes from that
        // module's R class.
        assertEquals("FT123AB", ((TextView) a.findViewById(com.tordefen.mobile.appframework.R.id.apptoolbar_plate)).getText().toString());
        AppHost.screenshot(a, "alert-emergency");

        // The new THEFT alert on vehicle 701 is dated a minute ago; after reload the expected
        // order puts it first, ahead of the two entries already listed.
        addAlert("alerts", "alertType", "THEFT", "startDate");
        shadowOf(a).clickMenuItem(R.id.specialmodes_reload_button);
        AppHost.waitFor(() -> titles(a, "alert_fragment").equals(Arrays.asList("Theft", "Crash", "Theft")));
    }

    @Test
    public void boxStatusListsTheLatestAnomalyOfEachCategoryAndReloads() throws Exception {
        AlertActivity_ a = open();
        tab(a, 1);
        // The expected titles show the categories with only the first letter capitalised and the
        // underscores kept.
        AppHost.waitFor(() -> titles(a, "box_status_fragment").equals(Arrays.asList("Gps_Signal_Lost", "Power_Disconnected")));

        // The category is written upper case, ENGINE_IMMOBILIZER, and the title expected after
        // reload is Engine_Immobilizer.
        addAlert("boxAnomalies", "category", "ENGINE_IMMOBILIZER", "openTimestamp");
        shadowOf(a).clickMenuItem(R.id.specialmodes_reload_button);
        AppHost.waitFor(() -> titles(a, "box_status_fragment").equals(Arrays.asList("Engine_Immobilizer", "Gps_Signal_Lost", "Power_Disconnected")));
    }

    @Test
    public void maintenanceFiltersByDateAndStatusAndResets() throws Exception {
        AlertActivity_ a = open();
        tab(a, 2);
        // The full list in the order the tab shows it; the reset at the end must bring back this
        // same order.
        List<String> all = Arrays.asList("Tyre_Change - Ordinary", "Annual_Service - Ordinary", "Body_Repair - Extraordinary", "Oil_Change - Ordinary");
        AppHost.waitFor(() -> titles(a, "maintenance_fragment").equals(all));
        // Pressing the filter menu item must make filter_layout visible before any of its rows can
        // be tapped.
        shadowOf(a).clickMenuItem(R.id.missions_filter_button);
        View filters = a.findViewById(R.id.filter_layout);
        assertEquals(View.VISIBLE, filters.getVisibility());

        // Date from: today, picked on the calendar.
        pickToday(a, filters.findViewById(R.id.dateFrom_item));
        // With Date from set to today, the test expects only these two entries to remain.
        AppHost.waitFor(() -> titles(a, "maintenance_fragment").equals(Arrays.asList("Tyre_Change - Ordinary", "Annual_Service - Ordinary")));
        // The expected text is built from the current day in year-month-day form, so it matches
        // whatever day the test runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), value(filters.findViewById(R.id.dateFrom_item)));

        // Status: oncoming, picked from the list.
        filters.findViewById(R.id.status_item).performClick();
        FilterFragment_ picker = picker(a);
        ListView options = picker.getView().findViewById(R.id.options_list);
        // Position 1 picks the second option of the status list, which must be the one shown
        // afterwards as Oncoming.
        options.performItemClick(null, 1, 1);
        AppHost.screenshot(a, "alert-maintenance-filter");
        // The choice applies only after save, which is why the list is checked after this click.
        picker.getView().findViewById(R.id.button_save).performClick();
        AppHost.waitFor(() -> titles(a, "maintenance_fragment").equals(Arrays.asList("Annual_Service - Ordinary")));
        assertEquals("Oncoming", value(filters.findViewById(R.id.status_item)));

        // Date to: today as well, so nothing is left and the "no data" row shows.
        pickToday(a, filters.findViewById(R.id.dateTo_item));
        // The empty state is detected by the noDatFound_layout being a child of the list itself;
        // titles skips that row, so the next line expects zero titles.
        AppHost.waitFor(() -> list(a, "maintenance_fragment").indexOfChild(a.findViewById(R.id.noDatFound_layout)) >= 0);
        assertEquals(0, titles(a, "maintenance_fragment").size());

        // Reset: every filter cleared, the whole list again.
        a.findViewById(R.id.btFilterReset).performClick();
        AppHost.waitFor(() -> titles(a, "maintenance_fragment").equals(all));
        // not_set is read from resources, so the check follows the test's locale.
        assertEquals(a.getString(R.string.not_set), value(filters.findViewById(R.id.status_item)));
    }

    @Test
    public void vehicleAlarmsShowTheTextOfEachAlarmCode() throws Exception {
        AlertActivity_ a = open();
        // Tab index 3 is the vehicle alarm tab.
        tab(a, 3);
        AppHost.waitFor(() -> titles(a, "vehicle_alarm_fragment").equals(Arrays.asList("Tyre pressure low", "Engine water temperature high")));
        // The first alarm row's icon text is expected to be 4.
        assertEquals("4", ((AlertItem) list(a, "vehicle_alarm_fragment").getChildAt(0)).modeIcon.getText().toString());
    }

    @Test
    public void dashboardTileTellsWhetherTheContractHasAlerts() throws Exception {
        Activity main = AppHost.loginToMain();
        UIWidget widget = CobraAppLib_.getInstance_(main).getModuleWithName("AlertModule").getWidget();
        // The tile view is built once at 200 by 200, and the same TextView reference is then
        // checked after each updateWidgetView call.
        View tile = widget.getView(main, 200, 200);
        TextView info = tile.findViewById(R.id.txtInfo);
        assertEquals(main.getString(R.string.alert_widget_Alerts), info.getText().toString());

        // The alerts are closed on the server; after the contracts reload the tile says so.
        data().add("alerts", new JsonArray());
        // The contract reload runs on a separate thread and is joined before the tile is updated,
        // so the tile reads the reloaded contracts.
        Thread t = new Thread(() -> {
            try {
                CobraAppLib_.getInstance_(main).getServerLib().loadUserContracts(true, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        widget.updateWidgetView(main);
        assertEquals(main.getString(R.string.alert_widget_NoAlerts), info.getText().toString());

        // A user left without contracts gets an empty tile.
        CobraAppLib_.getInstance_(main).getServerLib().getUser().setContracts(new ArrayList<>());
        // The user's contracts are emptied in memory without a reload, and this update alone is
        // expected to hide the info text.
        widget.updateWidgetView(main);
        assertEquals(View.GONE, info.getVisibility());
    }

    /**
     * Every test edits the object returned here and expects later loads to see those edits.
     */
    private static JsonObject data() {
        return AppHost.backend().data();
    }

    /** Adds an entry of vehicle 701 to a list of the backend data, dated a minute ago. */
    private static void addAlert(String list, String typeKey, String type, String dateKey) {
        JsonObject o = new JsonObject();
        o.addProperty("vehicleId", "701");
        o.addProperty(typeKey, type);
        // Instant.toString gives an ISO-8601 UTC string ending in Z, one minute before now.
        o.addProperty(dateKey, Instant.now().minusSeconds(60).toString());
        // Gson's getAsJsonArray returns the array held in the object, so the add changes the data
        // in place.
        data().getAsJsonArray(list).add(o);
    }

    private static AlertActivity_ open() throws Exception {
        Activity main = AppHost.loginToMain();
        AlertActivity_ a = (AlertActivity_) AppHost.openFromMenu(main, "AlertModule");
        // Waiting for the vehicle alarm fragment by tag makes sure it is attached before a test
        // selects a tab or reads a list.
        AppHost.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("vehicle_alarm_fragment") != null);
        return a;
    }

    /**
     * As the tests use it: index 1 is box status, 2 maintenance and 3 vehicle alarms.
     */
    private static void tab(AlertActivity_ a, int index) {
        ((TabLayout) a.findViewById(R.id.alert_tabs)).getTabAt(index).select();
    }

    private static ViewGroup list(AlertActivity_ a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        // Every tab's fragment uses the same modes_list id, so only the tag picks the list; if
        // that fragment is not attached yet, f is null and getView fails.
        return f.getView().findViewById(R.id.modes_list);
    }

    /** The titles of the rows the list shows. */
    private static List<String> titles(AlertActivity_ a, String tag) {
        List<String> l = new ArrayList<>();
        ViewGroup g = list(a, tag);
        // Rows of any other kind, such as the no-data layout, are skipped, so a list holding only
        // that row yields an empty result.
        for (int i = 0; i < g.getChildCount(); i++) {
            View row = g.getChildAt(i);
            if (row instanceof AlertItem)
                l.add(((AlertItem) row).modeTitle.getText().toString());
            else if (row instanceof MaintenanceListItem)
                l.add(((TextView) row.findViewById(R.id.event_name)).getText().toString());
        }
        return l;
    }

    private static String value(View filterItem) {
        return ((TextView) filterItem.findViewById(R.id.current_value)).getText().toString();
    }

    private static FilterFragment_ picker(AlertActivity_ a) throws Exception {
        // Both the fragment and its view must exist, since callers look up views inside it
        // straight away.
        AppHost.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("filter_fragment") != null
                && a.getSupportFragmentManager().findFragmentByTag("filter_fragment").getView() != null);
        return (FilterFragment_) a.getSupportFragmentManager().findFragmentByTag("filter_fragment");
    }

    /** Opens the date picker of the filter row, taps today on the calendar and saves. */
    private static void pickToday(AlertActivity_ a, View filterItem) throws Exception {
        filterItem.performClick();
        FilterFragment_ picker = picker(a);
        View[] day = new View[1];
        // The calendar lookup is repeated inside the wait until today's cell is found, and the
        // cell is kept in the array for the click.
        AppHost.waitFor(() -> (day[0] = AppHost.calendarToday(picker.getView().findViewById(R.id.calendar))) != null);
        day[0].performClick();
        picker.getView().findViewById(R.id.button_save).performClick();
        // Waiting until the picker is gone lets the next filter row open a new picker under the
        // same tag.
        AppHost.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("filter_fragment") == null);
    }
}
