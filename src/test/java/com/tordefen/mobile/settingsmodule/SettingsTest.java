/*
 * Exercises the settings screen under Robolectric; each test logs in and opens the settings module
 * from the main menu. Choices go through the panel fragment tagged setting_fragment by way of
 * choose, and the tests then check the row labels, the stored SharedPreferences and the effect on
 * screens opened later. Server state is read and edited as the JSON object returned by
 * AppHost.backend().data(), so a test can change what the server returns before an action and
 * check what the app sent after it. AppHost.waitFor polls conditions such as the panel or the
 * progress dialog going away.
 */
package com.tordefen.mobile.settingsmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Scanner;

/** The settings screen opened from the main menu, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Kept so the settings module can be opened again from the same main screen after a test
     * finishes the first one.
     */
    private Activity main;
    /**
     * Replaced when a test opens the module again, so panel, menu and the other lookups act on the
     * newest screen.
     */
    private SettingsActivity_ settings;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        main = AppHost.loginToMain();
        settings = (SettingsActivity_) AppHost.openFromMenu(main, "SettingsModule");
    }

    @Test
    public void languageUnitsTimeAndDateAreSavedAndFormatTheDates() throws Exception {
        AppHost.screenshot(settings, "settings");
        choose(R.id.language_item, "it");
        // A new language is announced first; the panel closes on OK.
        CobraDialogFragment info = (CobraDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("change_lang_info");
        ((MaterialDialog) info.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The language panel closes only after the info dialog is confirmed, and choose looks the
        // panel up by the same tag, so the next choose must wait for it to go.
        AppHost.waitFor(() -> settings.getSupportFragmentManager().findFragmentByTag("setting_fragment") == null);
        choose(R.id.distance_and_speed_item, "mi, mph");
        choose(R.id.time_item, "12h");
        choose(R.id.date_item, "yyyy-MM-dd");

        assertEquals("Italiano", value(settings, R.id.language_item));
        // The stored value mi, mph is shown as the localised imperial label rather than as the raw
        // value.
        assertEquals(settings.getString(R.string.settings_units_imperial_label), value(settings, R.id.distance_and_speed_item));
        assertEquals("12h", value(settings, R.id.time_item));
        assertEquals("yyyy-MM-dd", value(settings, R.id.date_item));
        // Each choice is stored as its raw option value under its own key in the app's preferences
        // file.
        android.content.SharedPreferences saved = settings.getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE);
        assertEquals("it", saved.getString(Prefs.PREF_APP_LANG, null));
        assertEquals("mi, mph", saved.getString(Prefs.PREF_DISTANCE_UNITS, null));
        assertEquals("12h", saved.getString(Prefs.PREF_TIME_FORMAT, null));
        assertEquals("yyyy-MM-dd", saved.getString(Prefs.PREF_DATE_FORMAT, null));

        // Opened again, the toolbar's last update is written with the chosen date and time formats,
        // and the Google terms page is asked for in the chosen language.
        settings.finish();
        SettingsActivity_ again = (SettingsActivity_) AppHost.openFromMenu(main, "SettingsModule");
        Contract contract = again.getCurrentContract();
        String lastUpdate = ((TextView) again.findViewById(com.tordefen.mobile.appframework.R.id.apptoolbar_lastupdate)).getText().toString();
        // Checked with endsWith because other text comes before the timestamp; the pattern joins
        // the chosen date format with hh:mm a, the pattern for the 12h choice.
        assertTrue(lastUpdate, lastUpdate.endsWith(new SimpleDateFormat("yyyy-MM-dd hh:mm a").format(contract.lastUpdateDate)));
        // The app-wide date formatter now follows the chosen pattern as well.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(contract.lastUpdateDate), CobraAppLib_.getInstance_(again).formatDate(contract.lastUpdateDate));
        again.findViewById(R.id.google_terms).performClick();
        Activity google = AppHost.next(again);
        // The chosen language code is placed in the path of the terms page.
        assertEquals("https://www.google.com/intl/it/policies/terms", shadowOf((WebView) google.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void pushSwitchTurnsTheContractOffAndOnOnTheServer() throws Exception {
        // findViewById returns the first switch in the contracts list, which these assertions tie
        // to driver1's push registration.
        SwitchCompat push = (SwitchCompat) settings.findViewById(R.id.contracts_list).findViewById(R.id.item_switch);
        assertTrue(push.isChecked());
        // Before any tap, the switch and the server both show push as enabled.
        assertTrue(pushEnabledOnServer());

        push.performClick();
        // Passes only once the server shows the registration disabled and the progress dialog has
        // closed, so the request has finished before the screen is reopened.
        AppHost.waitFor(() -> !pushEnabledOnServer() && progressGone(settings));

        // Opened again, the switch shows the contract off.
        settings.finish();
        settings = (SettingsActivity_) AppHost.openFromMenu(main, "SettingsModule");
        SwitchCompat again = (SwitchCompat) settings.findViewById(R.id.contracts_list).findViewById(R.id.item_switch);
        assertFalse(again.isChecked());

        again.performClick();
        // Turning the switch back on restores the enabled state on the server.
        AppHost.waitFor(() -> pushEnabledOnServer() && progressGone(settings));
    }

    @Test
    public void termsPageShowsTheServersLastTermsThenTheStoredVersion() throws Exception {
        settings.findViewById(R.id.mycobra_terms).performClick();
        Activity terms = AppHost.next(settings);
        WebView web = (WebView) terms.findViewById(R.id.webTerms);
        // The terms screen asks the server before it loads anything, so the test waits until a URL
        // has been loaded.
        AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // driver1 accepted versions 1 and 2; the newest is shown and kept.
        assertEquals("http://127.0.0.1:8089/terms?version=2&language=en", shadowOf(web).getLastLoadedUrl());
        // The shown version is stored in the preferences, where a later visit reads it.
        assertEquals("2", Prefs.getAppPrefs().getLastTermOfUseAvailable());
        // Fetches the same URL again to check what the server returns for it; the \A delimiter
        // reads the whole stream as a single token.
        try (Scanner page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("Version 2 (en), current"));
        }

        // A stored version is shown without asking the server.
        Prefs.getAppPrefs().setLastTermOfUseAvailable("1");
        // With a stored version the URL is loaded at once, so unlike the first visit no wait is
        // needed.
        settings.findViewById(R.id.mycobra_terms).performClick();
        Activity stored = AppHost.next(settings);
        assertEquals("http://127.0.0.1:8089/terms?version=1&language=en", shadowOf((WebView) stored.findViewById(R.id.webTerms)).getLastLoadedUrl());

        settings.findViewById(R.id.google_terms).performClick();
        Activity google = AppHost.next(settings);
        // With the app language still English, the Google terms page is asked for in en.
        assertEquals("https://www.google.com/intl/en/policies/terms", shadowOf((WebView) google.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void termsPageFallsBackToTheLocalTextWhenTheServerHasNoRequiredTerms() throws Exception {
        // Once every version is marked as not requiring agreement, the server has no required
        // terms left to show.
        for (JsonElement v : data().getAsJsonObject("terms").getAsJsonArray("versions")) {
            v.getAsJsonObject().addProperty("agreeToTermsRequired", "no");
        }
        settings.findViewById(R.id.mycobra_terms).performClick();
        WebView web = (WebView) AppHost.next(settings).findViewById(R.id.webTerms);
        // The fallback loads local text through loadDataWithBaseURL, so the wait is on that call
        // instead of on a URL.
        AppHost.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<html><head></head><body>Terms of use<br><br>"));
        // In the fallback case no terms version is stored.
        assertEquals("", Prefs.getAppPrefs().getLastTermOfUseAvailable());
    }

    @Test
    public void aboutShowsTheVersionAndReloadFetchesTheContractsAgain() throws Exception {
        menu(R.id.info_button);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog shows the app's version string in its textView2 child.
        assertEquals("VERSION 1.0 B1", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
        about.dismiss();

        // The server now has another plate for the vehicle; reload brings it in.
        vehicle("701").addProperty("platenumber", "ZZ999ZZ");
        // Kept to spot the reload by identity: the reload replaces the current contract object
        // rather than updating it.
        Contract before = settings.getCurrentContract();
        menu(R.id.reload_button);
        AppHost.waitFor(() -> settings.getCurrentContract() != before && progressGone(settings));
        assertEquals("ZZ999ZZ", settings.getCurrentContract().asset.plateNumber);
        // The toolbar timestamp is rebuilt from the new contract's lastUpdateDate using the app's
        // own formatter.
        assertEquals(com.tordefen.mobile.appframework.Utils.getLastUpdateString(settings.getCurrentContract().lastUpdateDate),
                ((TextView) settings.findViewById(com.tordefen.mobile.appframework.R.id.apptoolbar_lastupdate)).getText().toString());
    }

    @Test
    public void aSecondPanelClosesOnCancel() throws Exception {
        settings.findViewById(R.id.language_item).performClick();
        AppHost.waitFor(() -> panel() != null && panel().getView() != null);
        Fragment first = panel();
        settings.findViewById(R.id.time_item).performClick();
        // Tapping a second row while a panel is open shows a different panel under the same tag;
        // waiting for a new instance proves that the first one was replaced.
        AppHost.waitFor(() -> panel() != first && panel() != null && panel().getView() != null);
        // Cancel closes the panel without saving a choice.
        panel().getView().findViewById(R.id.button_cancel).performClick();
        AppHost.waitFor(() -> panel() == null);
    }

    /** Taps the row, picks the option with that value in the panel and saves. */
    private void choose(int row, String value) throws Exception {
        settings.findViewById(row).performClick();
        AppHost.waitFor(() -> panel() != null && panel().getView() != null);
        ListView options = (ListView) panel().getView().findViewById(R.id.options_list);
        // Every option whose value matches is clicked; when none matches, save runs with the
        // panel's current selection.
        for (int i = 0; i < options.getCount(); i++) {
            // The adapter items are Option objects whose getValue holds the raw stored value, not
            // the label on screen.
            if (value.equals(((Option) options.getItemAtPosition(i)).getValue())) {
                options.performItemClick(null, i, i);
            }
        }
        panel().getView().findViewById(R.id.button_save).performClick();
        AppHost.waitFor(() -> true);
    }

    private Fragment panel() {
        return settings.getSupportFragmentManager().findFragmentByTag("setting_fragment");
    }

    private void menu(int id) throws Exception {
        // performIdentifierAction returns false when no menu item has that id, so the assertion
        // catches a missing toolbar action.
        assertTrue(settings.settings_logintoolbar.getToolbar().getMenu().performIdentifierAction(id, 0));
        AppHost.waitFor(() -> true);
    }

    private static String value(Activity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.current_value)).getText().toString();
    }

    private static boolean progressGone(FragmentActivity a) {
        // A request in progress shows a fragment tagged progress_dialog; its absence means the
        // request has ended.
        return a.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null;
    }

    private static JsonObject data() {
        return AppHost.backend().data();
    }

    private static JsonObject vehicle(String id) {
        // Returns the first vehicle with that vehicleId, or fails the test when no vehicle has it.
        for (JsonElement v : data().getAsJsonArray("vehicles")) {
            if (id.equals(v.getAsJsonObject().get("vehicleId").getAsString())) {
                return v.getAsJsonObject();
            }
        }
        throw new AssertionError("no vehicle " + id);
    }

    /** Whether driver1's push registration with the app's token is enabled on the server. */
    private static boolean pushEnabledOnServer() {
        // Searches the users for driver1 and then driver1's push entries for the app's token; a
        // missing user or token fails the test instead of reading as disabled.
        for (JsonElement u : data().getAsJsonArray("users")) {
            if ("driver1".equals(u.getAsJsonObject().get("user").getAsString())) {
                for (JsonElement p : u.getAsJsonObject().getAsJsonArray("push")) {
                    if ("local-instance-token".equals(p.getAsJsonObject().get("token").getAsString())) {
                        return p.getAsJsonObject().get("enabled").getAsBoolean();
                    }
                }
            }
        }
        throw new AssertionError("no push registration of driver1");
    }
}
