/*
 * Checks the dashboard shown after logging into the main screen as driver1: the car card's title,
 * plate and address, the alert and driver-recognition tiles, and how tiles react to posts on
 * EventBus 2. setUp dates the vehicle's last fix now, logs in and waits until the address is
 * filled, so every test starts from a loaded dashboard. Tests then change the backend's JSON data,
 * reload through the server library, post a ModuleDataUpdatedEvent and check the tile text or the
 * activity started next. tile() finds a card in the grid by its title text.
 */
package com.tordefen.mobile.dashboardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;

/**
 * The dashboard inside the main screen after login as driver1, against the backend stand-in. Tiles come from the
 * modules in the build: these tests use the alert module's tile (the vehicle has alerts on the server) and the
 * driver-recognition module's tile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class DashboardTest {

    /**
     * The main activity from AppHost.loginToMain, set anew before each test.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // the car's own fix dated now, after every trip's end, so the card shows its address at any time of day
        AppHost.backend().data().getAsJsonArray("vehicles").get(0).getAsJsonObject().getAsJsonObject("lastPosition").addProperty("gpsDate", Instant.now().toString());
        main = AppHost.loginToMain();
        // The wait ends only once the address view exists and holds text.
        AppHost.waitFor(() -> main.findViewById(R.id.txtCarAddress) != null && text(main.findViewById(R.id.txtCarAddress)).length() > 0);
    }

    @Test
    public void showsCarCardAndModuleTilesAndATileOpensItsModule() throws Exception {
        // Title and plate come from the first vehicle in the backend's data.
        assertEquals("Fiat Doblò Cargo", text(main.findViewById(R.id.txtCarTitle)));
        assertEquals("FT123AB", text(main.findViewById(R.id.txtCarSubTitle)));
        assertTrue(text(main.findViewById(R.id.txtCarAddress)).startsWith("Via Melchiorre Gioia 8"));
        // With alerts stored on the server, the alert tile's info line reads alert_widget_Alerts.
        View alerts = tile(R.string.alert_widget_title);
        assertEquals(main.getString(R.string.alert_widget_Alerts), text(alerts.findViewById(R.id.txtInfo)));
        AppHost.screenshot(main, "dashboard");

        // Clicking the tile's view stub asks for AlertActivity_; the Intent is read from the
        // activity's shadow, so the module is not launched.
        alerts.findViewById(R.id.db_widget_viewStub).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tordefen.mobile.alertmodule.AlertActivity_", started.getComponent().getClassName());
    }

    @Test
    public void moduleUpdateOnEventBus2RefreshesItsTile() throws Exception {
        View alerts = tile(R.string.alert_widget_title);
        // Replacing alerts with an empty array, then reloading and posting, must change the same
        // tile view's text to NoAlerts without looking it up again.
        AppHost.backend().data().add("alerts", new JsonArray());
        // what a module does once its data changed: reload the contracts, then post on EventBus 2
        CobraAppLib_.getInstance_(main).getServerLib().loadUserContracts(true, true);
        de.greenrobot.event.EventBus.getDefault().post(new ModuleDataUpdatedEvent("AlertModule"));
        assertEquals(main.getString(R.string.alert_widget_NoAlerts), text(alerts.findViewById(R.id.txtInfo)));
    }

    @Test
    public void moduleUpdateWithTheContractUnderTheftRestartsTheApp() throws Exception {
        // Marks the first vehicle's device as under theft in the backend.
        AppHost.backend().data().getAsJsonArray("vehicles").get(0).getAsJsonObject().getAsJsonObject("device").addProperty("isUnderTheft", true);
        // the fleet contract load reads no device data: the server library's contract details call marks the theft
        CobraServerLibrary lib = CobraAppLib_.getInstance_(main).getServerLib();
        // The current contract is the one at the index stored in the app prefs.
        lib.loadContractDetails(lib.getUser(), lib.getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex()));
        de.greenrobot.event.EventBus.getDefault().post(new ModuleDataUpdatedEvent("AlertModule"));
        // The refresh sees the theft and restarts the app: SplashActivity_ is started and main is
        // finishing.
        assertEquals(SplashActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void driverRecognitionLightAndLocationRequestFollowItsEvents() throws Exception {
        // a phone ready for Bluetooth LE but for the coarse location permission
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // ivCarAuthenticated is read as a TextView whose text colour is checked: 0xffe60000 while
        // the recognition tile shows its tokens text.
        TextView led = main.findViewById(R.id.ivCarAuthenticated);
        View recognition = tile(R.string.driverrecognition_title_widget);
        AppHost.waitFor(() -> text(recognition.findViewById(R.id.txtInfo)).equals(main.getString(R.string.driverrecognition_widget_tokens)));
        assertEquals(View.VISIBLE, led.getVisibility());
        assertEquals(0xffe60000, led.getCurrentTextColor());

        recognition.findViewById(R.id.imgView).performClick();
        // With coarse location still missing, the first click asks for it.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, the second click shows a MaterialDialog; pressing its
        // positive button must turn the light's colour to 0xffa8b400.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        recognition.findViewById(R.id.imgView).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.waitFor(() -> led.getCurrentTextColor() == 0xffa8b400);
    }

    private static String text(View v) {
        // Every view passed here must be a TextView, or the cast throws.
        return ((TextView) v).getText().toString();
    }

    private View tile(int title) {
        // Scans the grid's cards in order and returns the first whose title matches; with no match
        // it throws an AssertionError naming the title.
        ViewGroup grid = main.findViewById(R.id.gridContainer);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (main.getString(title).equals(text(card.findViewById(R.id.db_widget_title)))) {
                return card;
            }
        }
        throw new AssertionError("no tile " + main.getString(title));
    }
}
