package com.tordefen.mobile.dashboardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.DriverRecognitionPermissionsRequirement;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * The dashboard inside the main screen after login, against the backend stand-in. Its tiles come from the modules
 * that are built; these tests use the alert module's tile (driver1's vehicle has alerts on the server).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class DashboardTest {

    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        main = AppHost.loginToMain();
        AppHost.waitFor(() -> main.findViewById(R.id.txtCarAddress) != null && ((TextView) main.findViewById(R.id.txtCarAddress)).length() > 0);
    }

    @Test
    public void showsCarCardAndModuleTilesAndATileOpensItsModule() throws Exception {
        assertEquals("Fiat Doblò Cargo", text(R.id.txtCarTitle));
        assertEquals("FT123AB", text(R.id.txtCarSubTitle));
        assertTrue(text(R.id.txtCarAddress).startsWith("Via Melchiorre Gioia 8"));
        View alerts = tile(main.getString(R.string.alert_widget_title));
        assertEquals(main.getString(R.string.alert_widget_Alerts), ((TextView) alerts.findViewById(R.id.txtInfo)).getText().toString());
        AppHost.screenshot(main, "dashboard");

        alerts.findViewById(R.id.db_widget_viewStub).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tordefen.mobile.alertmodule.AlertActivity_", started.getComponent().getClassName());
    }

    @Test
    public void moduleUpdateOnEventBus2RefreshesItsTile() throws Exception {
        View alerts = tile(main.getString(R.string.alert_widget_title));
        backend().add("alerts", new JsonArray());
        // what a module does after its data changed: reload the contracts, then post on EventBus 2
        CobraAppLib_.getInstance_(main).getServerLib().loadUserContracts(true, true);
        de.greenrobot.event.EventBus.getDefault().post(new ModuleDataUpdatedEvent("AlertModule"));
        assertEquals(main.getString(R.string.alert_widget_NoAlerts), ((TextView) alerts.findViewById(R.id.txtInfo)).getText().toString());
    }

    @Test
    public void moduleUpdateWithTheContractUnderTheftRestartsTheApp() throws Exception {
        backend().getAsJsonArray("vehicles").get(0).getAsJsonObject().getAsJsonObject("device").addProperty("isUnderTheft", true);
        // the fleet contract load reads no device data: the server library's contract details call marks the theft
        CobraServerLibrary lib = CobraAppLib_.getInstance_(main).getServerLib();
        lib.loadContractDetails(lib.getUser(), lib.getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex()));
        de.greenrobot.event.EventBus.getDefault().post(new ModuleDataUpdatedEvent("AlertModule"));
        assertEquals(SplashActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void driverRecognitionPermissionRequirementAsksForCoarseLocation() throws Exception {
        org.greenrobot.eventbus.EventBus.getDefault().post(new DriverRecognitionPermissionsRequirement());
        AppHost.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void probeLed() throws Exception {
        TextView led = main.findViewById(R.id.ivCarAuthenticated);
        for (int i = 0; i < 30; i++) {
            System.out.println("LED vis=" + led.getVisibility() + " color=" + Integer.toHexString(led.getCurrentTextColor()) + " priv=" + CobraAppLib_.getInstance_(main).getServerLib().getUser().getContract(0).hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.IDENTITY_RECOGNITION));
            AppHost.waitFor(() -> true);
            Thread.sleep(200);
        }
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private View tile(String title) {
        ViewGroup grid = main.findViewById(R.id.gridContainer);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (title.equals(((TextView) card.findViewById(R.id.db_widget_title)).getText().toString())) {
                return card;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    private static JsonObject backend() {
        return ((BackendServer) System.getProperties().get("backend.instance")).data();
    }
}
