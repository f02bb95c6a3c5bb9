/*
 * Tests the account screen after a real login as driver1. setUp goes through AppHost to the main
 * screen, opens the AccountModule menu entry and waits until the contract list shows one row.
 * Tests act through the toolbar's options menu (reload, change password, logout) with the menu
 * helper, then read rows, toasts, dialogs and the backend's JSON data. The data, user and vehicle
 * helpers fetch that JSON from the BackendServer stored in the "backend.instance" system property;
 * changing it between calls is how a test makes the server answer differently.
 */
package com.tordefen.mobile.accountmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import backend.BackendServer;

/** The account screen, opened from the main menu, against the backend stand-in (driver1, vehicle 701). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /**
     * The screen setUp opens; every helper reads its views through this field.
     */
    private AccountActivity_ account;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        Activity main = AppHost.loginToMain();
        account = (AccountActivity_) AppHost.openFromMenu(main, "AccountModule");
        // The wait ends once exactly one row is shown; any other count makes waitFor fail after
        // ten seconds.
        AppHost.waitFor(() -> rows().getChildCount() == 1);
    }

    @Test
    public void contractListShowsTheVehicleWithItsTelemetry() throws Exception {
        // Rows are CarListItem views; info() keys each value by its shown label, so the keys are
        // the English label texts.
        CarListItem row = (CarListItem) rows().getChildAt(0);
        assertEquals("Fiat Doblò Cargo", text(row, R.id.car_name));
        assertEquals("FT123AB", text(row, R.id.plate_number));
        Map<String, String> info = info(row);
        assertEquals("FT123AB", info.get("Plate number"));
        assertEquals("ZFA26300006123456", info.get("VIN"));
        assertEquals("BX-000701", info.get("Box serial"));
        assertEquals("Active", info.get("Box status"));
        assertEquals("12.6 V", info.get("Battery"));
        assertEquals("31.5 L.", info.get("Fuel level"));
        // Total fuel and odometer are only checked for their unit suffix, not for a value.
        assertTrue(info.get("Total fuel consumption").endsWith(" L."));
        assertTrue(info.get("Odometer").endsWith(" km"));
        // The toolbar shows the same plate as the row.
        assertEquals("FT123AB", ((TextView) account.findViewById(com.tordefen.mobile.appframework.R.id.apptoolbar_plate)).getText().toString());

        // Tapping the row expands its contract details; waitFor(() -> true) then runs the looper
        // one more step so the screenshot shows the settled layout.
        row.performClick();
        AppHost.waitFor(() -> row.findViewById(R.id.contract_info_main_container).getVisibility() == View.VISIBLE);
        AppHost.waitFor(() -> true);
        AppHost.screenshot(account, "account-contracts");
    }

    @Test
    public void reloadShowsWhatTheServerNowHolds() throws Exception {
        // Only the backend's data changes here; the row keeps the old plate and voltage until the
        // reload item fetches again.
        vehicle().addProperty("platenumber", "AB987CD");
        vehicle().getAsJsonObject("telemetry").addProperty("batteryVoltage", 11.8);
        menu(R.id.reload_button);
        AppHost.waitFor(() -> "AB987CD".equals(text(rows().getChildAt(0), R.id.plate_number)));
        // A voltage of 11.8 is shown as "11.8 V".
        assertEquals("11.8 V", info((CarListItem) rows().getChildAt(0)).get("Battery"));
    }

    @Test
    public void changePasswordRefusesBadInputWithItsMessage() throws Exception {
        // Opens the password_fragment that type() and confirm() fill in.
        menu(R.id.change_password_button);
        // "abc" has three characters, below the five the message asks for.
        assertEquals("Please provide a password of at least 5 characters.", confirm("secret1", "abc", "abc"));
        assertEquals("The new passwords do not match.", confirm("secret1", "newpass1", "newpass2"));
        assertEquals("Please fill in the current and the new password.", confirm("", "newpass1", "newpass1"));
        // The server refuses a wrong current password; its message is shown.
        assertEquals("The old password is wrong", confirm("wrong", "newpass1", "newpass1"));
        // After four refused attempts the server still holds the old password.
        assertEquals("secret1", user().get("password").getAsString());
    }

    @Test
    public void goodPasswordChangeIsMadeOnTheServerAndStored() throws Exception {
        menu(R.id.change_password_button);
        // A valid change closes the fragment, shows a toast and updates both the server and the
        // stored password.
        type("secret1", "newpass1", "newpass1");
        AppHost.waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("password_fragment") == null);
        assertEquals("The password has been changed.", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", user().get("password").getAsString());
        assertEquals("newpass1", Prefs.getAppPrefs().getPassword());
        // The old password no longer logs in: loginUser throws CobraNetworkException.
        assertThrows(CobraNetworkException.class, () -> CobraServerLibrary.getInstance().loginUser("driver1", "secret1", false));
    }

    @Test
    public void aPasswordChangeThatEndsWhileTheUserIsAwayIsShownOnReturn() throws Exception {
        menu(R.id.change_password_button);
        // BackendServer's private "store" field is reached by reflection so the test can hold its
        // monitor.
        Field store = BackendServer.class.getDeclaredField("store");
        store.setAccessible(true);
        // The server answers only once the user has left the app with the progress dialog shown.
        synchronized (store.get(AppHost.backend())) {
            // While the test holds the store's monitor, it types, waits for the progress dialog
            // and leaves the app; the server answers after the block ends.
            type("secret1", "newpass1", "newpass1");
            AppHost.waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("progressDialog") != null);
            AppHost.leave(account);
        }
        // The answer is handled while the screen is stopped, which removes the progress dialog.
        AppHost.waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        // After restart and resume the fragment must close and the success toast appear.
        AppHost.comeBack(account);
        AppHost.waitFor(() -> account.getSupportFragmentManager().findFragmentByTag("password_fragment") == null);
        assertEquals("The password has been changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoutGoesBackToTheSplashScreenWithTheUsersDataCleared() throws Exception {
        assertEquals("driver1", Prefs.getAppPrefs().getUsername());
        // Logout records the splash intent, finishes the account screen and clears the stored user
        // and the library's contracts.
        menu(R.id.logout_button);
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(account).getNextStartedActivity()) != null);
        assertEquals(SplashActivity_.class.getName(), started[0].getComponent().getClassName());
        assertTrue(account.isFinishing());
        assertNull(Prefs.getAppPrefs().getUsername());
        assertTrue(CobraServerLibrary.getInstance().getUser().getContracts().isEmpty());
    }

    private LinearLayout rows() {
        return (LinearLayout) account.findViewById(R.id.car_list_container);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row's label/value pairs. */
    private static Map<String, String> info(CarListItem row) {
        Map<String, String> m = new LinkedHashMap<>();
        ViewGroup box = (ViewGroup) row.findViewById(R.id.contract_info_container);
        for (int i = 0; i < box.getChildCount(); i++)
            m.put(text(box.getChildAt(i), R.id.info_item_field), text(box.getChildAt(i), R.id.info_item_value));
        return m;
    }

    /** Runs an item of the toolbar's options menu. */
    private void menu(int id) throws Exception {
        // The wait lets the toolbar menu get its items first; the later waitFor(() -> true) runs
        // the looper once so work posted by the action starts.
        AppHost.waitFor(() -> account.account_logintoolbar.getToolbar().getMenu().findItem(id) != null);
        account.account_logintoolbar.getToolbar().getMenu().performIdentifierAction(id, 0);
        AppHost.waitFor(() -> true);
    }

    private void type(String old, String pass, String again) {
        // The fields are found inside the open password_fragment; with no such fragment, getView
        // is called on null and throws.
        View panel = account.getSupportFragmentManager().findFragmentByTag("password_fragment").getView();
        ((TextView) panel.findViewById(R.id.old_password)).setText(old);
        ((TextView) panel.findViewById(R.id.new_password)).setText(pass);
        ((TextView) panel.findViewById(R.id.confirm_password)).setText(again);
        panel.findViewById(R.id.confirm_button).performClick();
    }

    /** Confirms the change and returns the message of the alert it leads to. */
    private String confirm(String old, String pass, String again) throws Exception {
        // Reset drops earlier dialogs, so getLatestDialog cannot return a previous alert.
        ShadowDialog.reset();
        type(old, pass, again);
        MaterialDialog[] d = new MaterialDialog[1];
        // A dialog with a progress bar is the wait dialog, so the wait skips it and takes the
        // first shown alert with content.
        AppHost.waitFor(() -> (d[0] = (MaterialDialog) ShadowDialog.getLatestDialog()) != null && d[0].getContentView() != null
                && d[0].isShowing() && d[0].getProgressBar() == null);
        // Dismissed before returning so the next confirm starts with no alert open.
        d[0].dismiss();
        return d[0].getContentView().getText().toString();
    }

    private static JsonObject data() {
        // The BackendServer that AppHost.start stored in the system property.
        return ((BackendServer) System.getProperties().get("backend.instance")).data();
    }

    private static JsonObject user() {
        // The first entry of the users array, driver1 in these tests.
        return data().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private static JsonObject vehicle() {
        // The first entry of the vehicles array, the one shown in the single row.
        return data().getAsJsonArray("vehicles").get(0).getAsJsonObject();
    }
}
