/*
 * Checks the privacy-mode switch of the special modes screen and the module's dashboard card
 * against the privacyModeState field of the first backend user. Each test logs in to the main
 * activity, then opens the screen through open, which blocks until the fragment has filled in its
 * description. State changes in one of two ways: by clicking the switch and then reading the
 * backend user, or by writing the backend user and then logging in or reloading. After each change
 * the tests poll with AppHost.waitFor until the UI catches up, then assert.
 */
package com.tordefen.mobile.specialmodesmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The special modes screen opened from the main menu, and its dashboard card, against the backend stand-in (driver1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialModesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void switchingSetsThePrivacyStateOnTheServerAndSwitchAndCardShowIt() throws Exception {
        Activity main = AppHost.loginToMain();
        // The card view is built at 200 by 200 before any change, so the same TextView can be
        // checked again after the switch is used.
        UIWidget widget = CobraAppLib_.getInstance_(main).getModuleWithName("SpecialModesModule").getWidget();
        TextView card = widget.getView(main, 200, 200).findViewById(R.id.txtInfo);
        // The first assertion expects the OFF text, so this test needs the backend user to start
        // without a privacy state that turns privacy on.
        assertEquals(main.getString(R.string.privacymode_OFF), card.getText().toString());

        SpecialModesActivity_ a = open(main);
        SwitchCompat sw = (SwitchCompat) a.findViewById(R.id.privacymode_switch);
        assertFalse(sw.isChecked());
        assertTrue(sw.isEnabled());
        assertEquals(a.getString(R.string.privacymode_description), text(a, R.id.privacymode_description));

        User user = CobraAppLib_.getInstance_(a).getServerLib().getUser();
        // The contract is kept by reference so the wait below can detect, with !=, that a reload
        // replaced the object rather than edited it.
        Contract before = user.getContract(0);
        sw.performClick();
        // The contracts reload after the change has replaced the contract and closed its progress dialog.
        AppHost.waitFor(() -> user.getContract(0) != before && a.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        // By now the click has gone through to the backend, whose user object holds the manual
        // state.
        assertEquals("MANUAL_ON", driver1().get("privacyModeState").getAsString());
        assertTrue(sw.isChecked());
        AppHost.screenshot(a, "specialmodes-privacy-switch");

        // Back on the dashboard, which refreshes its cards on resume.
        widget.updateWidgetView(main);
        // updateWidgetView is called directly because the main activity is never resumed here, and
        // it must rewrite the card TextView that was taken before the change.
        assertEquals(main.getString(R.string.privacymode_ON), card.getText().toString());
    }

    @Test
    public void forcedPrivacyDisablesTheSwitchAndShowsItsDescription() throws Exception {
        // This is written before login, so the very first load of the screen and card already sees
        // the forced state.
        driver1().addProperty("privacyModeState", "FORCED_ON");
        Activity main = AppHost.loginToMain();
        SpecialModesActivity_ a = open(main);
        SwitchCompat sw = (SwitchCompat) a.findViewById(R.id.privacymode_switch);
        // The wait is on the description text because that text only changes once the forced state
        // has been loaded; the switch state is asserted afterwards.
        AppHost.waitFor(() -> a.getString(R.string.privacymode_description_forced).equals(text(a, R.id.privacymode_description)));
        assertFalse(sw.isEnabled());
        assertTrue(sw.isChecked());

        // A new card view is built here so it shows the state loaded at login rather than an
        // earlier one.
        TextView card = CobraAppLib_.getInstance_(main).getModuleWithName("SpecialModesModule").getWidget().getView(main, 200, 200).findViewById(R.id.txtInfo);
        assertEquals(main.getString(R.string.privacymode_FORCED), card.getText().toString());
    }

    @Test
    public void reloadFromTheMenuShowsTheStateTheServerNowHolds() throws Exception {
        SpecialModesActivity_ a = open(AppHost.loginToMain());
        SwitchCompat sw = (SwitchCompat) a.findViewById(R.id.privacymode_switch);
        assertFalse(sw.isChecked());

        // The fleet manager switches privacy on for the driver.
        driver1().addProperty("privacyModeState", "MANUAL_ON");
        // The Robolectric shadow delivers the menu item click without any menu being shown on
        // screen.
        shadowOf(a).clickMenuItem(R.id.specialmodes_reload_button);
        AppHost.waitFor(sw::isChecked);
        // The switch stays enabled because MANUAL_ON, unlike FORCED_ON in the previous test, is
        // not a forced state.
        assertTrue(sw.isEnabled());
    }

    private static JsonObject driver1() {
        // Tests read and write this JSON object directly, both to set the server-side
        // privacyModeState and to check it.
        return AppHost.backend().data().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the screen from the main menu and waits until its fragment has shown the privacy state. */
    private static SpecialModesActivity_ open(Activity main) throws Exception {
        SpecialModesActivity_ a = (SpecialModesActivity_) AppHost.openFromMenu(main, "SpecialModesModule");
        // findViewById returns null until the fragment's layout is attached, and the text is empty
        // until the state has been shown, so both conditions are needed.
        AppHost.waitFor(() -> a.findViewById(R.id.privacymode_description) != null && !text(a, R.id.privacymode_description).isEmpty());
        return a;
    }
}
