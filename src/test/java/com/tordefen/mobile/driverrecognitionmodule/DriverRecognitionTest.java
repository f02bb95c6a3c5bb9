/*
 * Tests the driver recognition module for driver1 after a real login. setUp gives the app a new
 * local broadcast manager, restarts app and backend, logs in and makes the Robolectric device look
 * ready for Bluetooth LE; single tests then turn Bluetooth off or deny a permission. Tile tests
 * build the module's widget view with openTile and read its info text, icon clicks and dialogs,
 * while manager() fetches the module's IDriverRecognition and the backend's users array shows what
 * it posted. Push tests feed a RemoteMessage straight into the messaging service and check prefs,
 * dialogs and notifications, with the app in front or stopped.
 */
package com.tordefen.mobile.driverrecognitionmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.accountmodule.AccountActivity_;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.custominterfaces.IDriverRecognition;
import com.tordefen.mobile.appframework.events.DriverRecognitionPermissionsRequirement;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.services.MCFFirebaseMessageReceiver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import testprotectedmode.android.mobile.it.rainbit.driverrecognition.R;

/** Driver recognition for driver1 against the backend stand-in: the module's tile as the dashboard builds it, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class DriverRecognitionTest {

    /**
     * Fragment tag of the alert a missing-authentication push leads to, on the main screen or on
     * the splash opened from the notification.
     */
    private static final String PUSH_ALERT = "REQUESTCODE_TRIP_WITHOUT_AUTHORIZATION";

    private Application app;
    private Activity main;
    private CobraUIModule module;
    private UIWidget widget;
    private View tile;

    @Before
    public void setUp() throws Exception {
        // A new process has no local broadcast receivers left from the screens of an earlier test.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Done before AppHost.start, so anything registered while the app is recreated goes to the
        // new manager.
        broadcasts.set(null, null);
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        main = AppHost.loginToMain();
        // A phone ready for Bluetooth LE: feature present, Bluetooth on, GPS on, permissions granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The device is made ready only after the login, and each test may undo one part of it.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetooth(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void initialisingPostsTheDeviceIdToTheBackend() throws Exception {
        openTile();
        AppHost.waitFor(() -> user().has("drDeviceId"));
        // The device id the manager holds must equal the one stored on driver1 in the backend.
        String deviceId = manager().getDeviceId();
        assertEquals(deviceId, user().get("drDeviceId").getAsString());
        // The initializer named by the driver_recognition_initializer resource: the integration trust center.
        assertTrue(deviceId.startsWith("integration-"));
        // The cast reaches a BlueIDManager method not on the interface; no device id send may
        // still be pending.
        assertFalse(((BlueIDManager) manager()).isDeviceIdSendinPending());
    }

    @Test
    public void synchronisingReportsTheTokensAndTheTileShowsThem() throws Exception {
        openTile();
        // Waits both for tickets in the backend and for the tile to show its tokens text.
        AppHost.waitFor(() -> user().has("drTickets") && info().equals(text(R.string.driverrecognition_widget_tokens)));
        String deviceId = manager().getDeviceId();
        JsonArray tickets = user().getAsJsonArray("drTickets");
        assertTrue(tickets.size() > 0);
        for (JsonElement t : tickets) {
            JsonObject ticket = t.getAsJsonObject();
            assertEquals(deviceId, ticket.get("deviceId").getAsString());
            assertEquals("vehicle-unit", ticket.get("securedObjectId").getAsString());
            // Each ticket is tied to this device: its id is "ticket-vfa1-" followed by the device
            // id, for the secured object "vehicle-unit".
            assertEquals("ticket-vfa1-" + deviceId, ticket.get("ticketId").getAsString());
        }
        // The tile's last update label is the manager's last token update formatted by
        // Utils.formatTime.
        assertEquals(Utils.formatTime(manager().getLastTokenUpdate()), ((TextView) tile.findViewById(R.id.driverrecognition_last_update)).getText().toString());
    }

    @Test
    public void tappingTheIconAuthenticatesTheTrip() throws Exception {
        openTile();
        AppHost.waitFor(() -> info().equals(text(R.string.driverrecognition_widget_tokens)));
        tile.findViewById(R.id.imgView).performClick();
        // Tapping the icon opens a confirmation dialog, which is taken from ShadowDialog.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.driverrecognition_widget_dialog_authentication_content), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits until the trip is authenticated and a new dialog has replaced the confirmation.
        AppHost.waitFor(() -> Prefs.getAppPrefs().isCurrentTripAuthenticated() && ShadowDialog.getLatestDialog() != confirm);
        assertEquals(text(R.string.driverrecognition_widget_dialog_confirm_authentication_content), content(ShadowDialog.getLatestDialog()));
        assertEquals(text(R.string.driverrecognition_widget_authenticated), info());
    }

    @Test
    public void tappingTheIconWithBluetoothOffOrNoLocationPermissionDoesNotAuthenticate() throws Exception {
        openTile();
        AppHost.waitFor(() -> info().equals(text(R.string.driverrecognition_widget_tokens)));

        // With Bluetooth off, the tap shows the not-enabled warning instead of the confirmation.
        bluetooth(false);
        tile.findViewById(R.id.imgView).performClick();
        assertEquals(text(R.string.driverrecognition_widget_dialog_blietooth_warning_bt_not_enabled), content(ShadowDialog.getLatestDialog()));

        bluetooth(true);
        // Bluetooth is back on, so the only missing condition is the location permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Recorder recorder = new Recorder();
        // AppHost.start drops the default EventBus before each test, so this registration ends
        // with the test.
        EventBus.getDefault().register(recorder);
        Dialog before = ShadowDialog.getLatestDialog();
        tile.findViewById(R.id.imgView).performClick();
        // The tap posts one permission request event for the host and opens no dialog: the latest
        // dialog is still the earlier one.
        assertEquals(1, recorder.permissionRequests.size());
        assertSame(before, ShadowDialog.getLatestDialog());
        // Without the permission no authentication starts.
        assertFalse(manager().isAuthenticating());
    }

    @Test
    public void accountLogoutLogsOutOfDriverRecognition() throws Exception {
        openTile();
        AppHost.waitFor(() -> info().equals(text(R.string.driverrecognition_widget_tokens)));
        AccountActivity_ account = (AccountActivity_) AppHost.openFromMenu(main, "AccountModule");
        AppHost.waitFor(() -> account.account_logintoolbar.getToolbar().getMenu().findItem(com.tordefen.mobile.accountmodule.R.id.logout_button) != null);
        // Logs out through the account screen's toolbar, as a user would.
        account.account_logintoolbar.getToolbar().getMenu().performIdentifierAction(com.tordefen.mobile.accountmodule.R.id.logout_button, 0);
        AppHost.waitFor(() -> shadowOf(account).getNextStartedActivity() != null);
        // After logout the manager is neither initialized nor holding secured objects.
        assertFalse(manager().isInitialized());
        assertFalse(manager().hasSecuredObjects());
        // The tile is redrawn by hand, since no dashboard redraws it here; it then shows the
        // no-tokens text.
        widget.updateWidgetView(main);
        assertEquals(text(R.string.driverrecognition_widget_no_tokens), info());
    }

    @Test
    public void pushWhileTheAppIsInFrontEndsTheAuthenticatedTripAndAlertsTheScreen() throws Exception {
        // Setting the flag first makes its clearing by the push visible.
        Prefs.getAppPrefs().setCurrentTripAuthenticated(true);
        // With the main screen resumed, dr_no_auth clears the flag and shows the alert on that
        // screen.
        push("dr_no_auth");
        assertFalse(Prefs.getAppPrefs().isCurrentTripAuthenticated());
        assertEquals(text(com.tordefen.mobile.cobraserverlibrary.R.string.push_message_missing_authentication_content),
                AppHost.dialog((FragmentActivity) main, PUSH_ALERT));

        Prefs.getAppPrefs().setCurrentTripAuthenticated(true);
        push("dr_logout");
        assertFalse(Prefs.getAppPrefs().isCurrentTripAuthenticated());
        // dr_logout clears the flag too, and neither push posted a notification while the app was
        // in front.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushWhileTheAppIsInBackgroundPostsANotificationThatOpensTheApp() throws Exception {
        // The user leaves the app: every screen of it is paused and stopped.
        for (Activity a : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))) {
            AppHost.leave(a);
        }
        push("dr_no_auth");
        List<Notification> posted = notifications();
        // With every screen stopped, the same push posts one notification instead of a dialog.
        assertEquals(1, posted.size());
        assertEquals(text(com.tordefen.mobile.cobraserverlibrary.R.string.push_message_missing_authentication_title),
                shadowOf(posted.get(0)).getContentTitle().toString());

        // The notification's intent opens SplashActivity_; launching it shows the same alert
        // there.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity_.class.getName(), tap.getComponent().getClassName());
        SplashActivity_ splash = AppHost.launch(SplashActivity_.class, tap);
        assertEquals(text(com.tordefen.mobile.cobraserverlibrary.R.string.push_message_missing_authentication_content), AppHost.dialog(splash, PUSH_ALERT));
    }

    /** Builds the module's tile as the dashboard does: the widget, then its view. */
    private void openTile() throws Exception {
        // Looks the module up by name, then builds its widget and a 300×300 tile view, as the
        // dashboard does.
        module = CobraAppLib_.getInstance_(main).getModuleWithName("DriverRecognitionModule");
        widget = module.getWidget();
        tile = widget.getView(main, 300, 300);
    }

    private IDriverRecognition manager() {
        // Fetched anew on each call from the module, with the application context and the same
        // CobraAppLib_ instance.
        return module.getDriverRecognitionManager(main.getApplicationContext(), CobraAppLib_.getInstance_(main));
    }

    private void push(String type) {
        Bundle data = new Bundle();
        data.putString("from", "fleet-backend");
        // evt_code picks the push type; "from" names the sender.
        data.putString("evt_code", type);
        // setupService creates the messaging service, and the message is handed straight to
        // onMessageReceived without any real push delivery.
        Robolectric.setupService(MCFFirebaseMessageReceiver.class).onMessageReceived(new RemoteMessage(data));
    }

    private List<Notification> notifications() {
        // Every notification posted so far in this test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void bluetooth(boolean on) {
        // Turns the shadow Bluetooth adapter on or off.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(on);
    }

    private String info() {
        return ((TextView) tile.findViewById(R.id.txtInfo)).getText().toString();
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static String content(Dialog dialog) {
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    private JsonObject user() {
        for (JsonElement u : AppHost.backend().data().getAsJsonArray("users"))
            if ("driver1".equals(u.getAsJsonObject().get("user").getAsString())) return u.getAsJsonObject();
        throw new AssertionError("no driver1");
    }

    /** Takes the events the tile posts for its host. */
    public static class Recorder {
        /**
         * Filled by on() for each event posted while the recorder is registered.
         */
        final List<DriverRecognitionPermissionsRequirement> permissionRequests = new ArrayList<>();

        @Subscribe
        public void on(DriverRecognitionPermissionsRequirement event) {
            permissionRequests.add(event);
        }
    }
}
