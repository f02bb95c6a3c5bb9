/*
 * Drives the login module through its real screens under Robolectric, from the launcher intent to
 * the main screen. Each test starts from a freshly recreated app and backend via AppHost.start,
 * types into the login or forgot-password fields, taps buttons, and then checks dialogs, stored
 * Prefs, started intents and the backend's JSON data. Dialogs are found by their fragment tag
 * ("msg", "login_failed_dialog", "info", "progressDialog"). Robolectric only records the
 * activities a screen asks for, so tests read the recorded intent and launch it themselves.
 * Backend data is changed before the call that must see it, either before the login screen exists
 * or while a screen waits.
 */
package com.tordefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.loginmodule.R;
import com.tordefen.mobile.navigationmodule.MainActivity_;
import com.tordefen.mobile.settingsmodule.SettingsActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The login module's jobs, from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test: it drops the listed static singletons, recreates the application
        // and replaces the backend, so singletons and server data changed by an earlier test do
        // not carry over.
        AppHost.start();
    }

    @Test
    public void userAndPasswordOpenTheMainScreen() throws Exception {
        // loginToMain types driver1/secret1 and launches whatever intent the login screen
        // recorded, so the class check proves the login screen asked for MainActivity_.
        Activity main = AppHost.loginToMain();
        assertEquals(MainActivity_.class, main.getClass());
        // A successful login leaves both credentials in the app prefs;
        // storedCredentialsLogInAtStart shows such a stored pair is enough to log in at the next
        // start.
        assertEquals("driver1", Prefs.getAppPrefs().getUsername());
        assertEquals("secret1", Prefs.getAppPrefs().getPassword());
        // Writes target/screens/3-main.png at 480×800 for a person to look at; nothing asserts on
        // the image.
        AppHost.screenshot(main, "3-main");
    }

    @Test
    public void mainMenuListsTheModulesEntriesAndOpensThem() throws Exception {
        Activity main = AppHost.loginToMain();
        ListView menu = main.findViewById(com.tordefen.mobile.navigationmodule.R.id.main_menu);
        // A set ignores order and repeated entries, so the check below only asks that each of the
        // five modules appears at least once.
        Set<String> modules = new HashSet<>();
        for (int i = 0; i < menu.getCount(); i++) {
            modules.add(((MenuItem) menu.getItemAtPosition(i)).getModuleName());
        }
        assertTrue(modules.containsAll(Arrays.asList("AccountModule", "AlertModule", "SettingsModule", "CarFinderModule", "TripReportModule")));
        assertFalse(modules.contains("LoginModule"));
        // openFromMenu clicks the first entry of SettingsModule and launches the intent that click
        // recorded.
        assertEquals(SettingsActivity_.class, AppHost.openFromMenu(main, "SettingsModule").getClass());
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
        // The cast is needed because AppHost.dialog looks dialogs up through the support fragment
        // manager.
        FragmentActivity login = (FragmentActivity) AppHost.loginScreen();
        AppHost.typeLogin(login, "driver1", "");
        // The empty password gets the app's own string resource under tag "msg"; the wrong
        // password below gets a message under "login_failed_dialog", so that one is only checked
        // for a phrase it contains.
        assertEquals(login.getString(R.string.provide_user_pwd), AppHost.dialog(login, "msg"));
        AppHost.typeLogin(login, "driver1", "wrong");
        assertTrue(AppHost.dialog(login, "login_failed_dialog").contains("Wrong user name or password"));
        // Neither refusal may start an activity; getNextStartedActivity gives null when nothing
        // was asked for.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedCredentialsLogInAtStart() throws Exception {
        // Credentials are stored before the splash starts and nothing is typed, so any login that
        // follows must come from the stored pair.
        Prefs.getAppPrefs().setUsername("driver1");
        Prefs.getAppPrefs().setPassword("secret1");
        // next() launches the login screen the splash asked for; unlike loginScreen, the test does
        // not wait for the login panel to show.
        Activity login = AppHost.next(AppHost.launch(SplashActivity_.class, new Intent(Intent.ACTION_MAIN)));
        Intent[] started = new Intent[1];
        // The array cell keeps the intent the lambda polled, since getNextStartedActivity removes
        // it and a second call would return null.
        AppHost.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity_.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void newTermsAreShownThenRefusedOrAccepted() throws Exception {
        Activity login = AppHost.loginScreen();
        // For newuser the login does not start the main screen at once; the terms layout is shown
        // first.
        AppHost.typeLogin(login, "newuser", "secret2");
        View terms = login.findViewById(R.id.login_termsLayout);
        AppHost.waitFor(() -> terms.getVisibility() == View.VISIBLE);
        // The WebView's last loaded URL shows the terms come from the backend's port with version
        // 2 and language en.
        String url = shadowOf((WebView) login.findViewById(R.id.webTerms)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8089/terms?version=2&language=en", url);

        login.findViewById(R.id.btRefuseTerms).performClick();
        // Refusing clears the stored password straight after the click, before any waiting; the
        // panel then returns.
        assertNull(Prefs.getAppPrefs().getPassword());
        AppHost.waitFor(() -> login.findViewById(R.id.loginPanel).getVisibility() == View.VISIBLE);

        // The same user can log in again after refusing, and the terms are shown once more.
        AppHost.typeLogin(login, "newuser", "secret2");
        AppHost.waitFor(() -> terms.getVisibility() == View.VISIBLE);
        // Accepting ends like a plain login: the login screen asks for MainActivity_ and the
        // password is now stored.
        login.findViewById(R.id.btAcceptTerms).performClick();
        Intent[] started = new Intent[1];
        AppHost.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity_.class.getName(), started[0].getComponent().getClassName());
        assertEquals("secret2", Prefs.getAppPrefs().getPassword());
        // the main screen shows the fleet's module tiles, as after a plain login
        Activity main = AppHost.launch(MainActivity_.class, started[0]);
        // The wait passes only once the grid container exists and holds at least one tile.
        AppHost.waitFor(() -> main.findViewById(R.id.gridContainer) != null && ((ViewGroup) main.findViewById(R.id.gridContainer)).getChildCount() > 0);
    }

    @Test
    public void aFailedTermsAcceptanceIsShownAndTheTermsStay() throws Exception {
        FragmentActivity login = (FragmentActivity) AppHost.loginScreen();
        AppHost.typeLogin(login, "newuser", "secret2");
        View terms = login.findViewById(R.id.login_termsLayout);
        AppHost.waitFor(() -> terms.getVisibility() == View.VISIBLE);
        // The server refuses every call from now on.
        AppHost.backend().data().addProperty("apikey", "another-key");
        // With the apikey changed, the acceptance call fails; the test waits for the failure
        // dialog and then for the progress dialog to go, so the checks below see the state after
        // the failure is handled.
        login.findViewById(R.id.btAcceptTerms).performClick();
        AppHost.dialog(login, "login_failed_dialog");
        AppHost.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        // The terms stay visible so the user can try again, and no activity is started.
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aUserWhoIsNotADriverIsRefused() throws Exception {
        // The first user in the backend's users array is marked as no driver before the login
        // screen exists, so the login gets the failure dialog although the password is right.
        AppHost.backend().data().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("driver", false);
        FragmentActivity login = (FragmentActivity) AppHost.loginScreen();
        AppHost.typeLogin(login, "driver1", "secret1");
        AppHost.dialog(login, "login_failed_dialog");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordAsksTheQuestionsThenChecksTheAnswers() throws Exception {
        FragmentActivity login = (FragmentActivity) AppHost.loginScreen();
        // Forgot-password opens a panel with its own username field and ask button.
        login.findViewById(R.id.btForgotPassword).performClick();
        ((TextView) login.findViewById(R.id.txtUsernameForgotPassword)).setText("driver1");
        login.findViewById(R.id.btAskEmailForgotPassword).performClick();
        // lbQuestion1 only exists once the questions have arrived, so the wait polls findViewById
        // for a non-null view.
        AppHost.waitFor(() -> login.findViewById(R.id.lbQuestion1) != null);
        assertEquals("What was the name of your first pet?", ((TextView) login.findViewById(R.id.lbQuestion1)).getText().toString());

        ((TextView) login.findViewById(R.id.txtAnswer1)).setText("cat");
        ((TextView) login.findViewById(R.id.txtAnswer2)).setText("milano");
        // Wrong answers are answered with the wrong_answers string under tag "msg".
        login.findViewById(R.id.btRequestPassword).performClick();
        assertEquals(login.getString(R.string.wrong_answers), AppHost.dialog(login, "msg"));

        // The old "msg" fragment is removed synchronously with commitNow, so the next lookup of
        // "msg" cannot return the first dialog's text.
        login.getSupportFragmentManager().beginTransaction().remove(login.getSupportFragmentManager().findFragmentByTag("msg")).commitNow();
        ((TextView) login.findViewById(R.id.txtAnswer1)).setText("rex");
        // A keyboard's autocompletion leaves a space after the answer.
        ((TextView) login.findViewById(R.id.txtAnswer2)).setText("milano ");
        login.findViewById(R.id.btRequestPassword).performClick();
        // The second answer ends in a space and is still accepted.
        assertEquals(login.getString(R.string.password_sent), AppHost.dialog(login, "msg"));
        // The backend keeps sent mail in an "outbox" array; the check only looks for driver1's
        // address anywhere in its JSON text.
        assertTrue(AppHost.backend().data().getAsJsonArray("outbox").toString().contains("driver1@example.com"));
    }

    @Test
    public void aForgottenPasswordAnswerThatComesWhileTheUserIsAwayShowsNoDialog() throws Exception {
        // Here the name goes into the login field and the forgot-password field is left empty, yet
        // the questions must still load for the wait below to pass.
        FragmentActivity login = (FragmentActivity) AppHost.loginScreen();
        ((TextView) login.findViewById(R.id.txtUsername)).setText("driver1");
        login.findViewById(R.id.btForgotPassword).performClick();
        login.findViewById(R.id.btAskEmailForgotPassword).performClick();
        AppHost.waitFor(() -> login.findViewById(R.id.lbQuestion1) != null);
        ((TextView) login.findViewById(R.id.txtAnswer1)).setText("rex");
        ((TextView) login.findViewById(R.id.txtAnswer2)).setText("milano");
        login.findViewById(R.id.btRequestPassword).performClick();
        // The login screen is paused and stopped right after the tap, before the looper has run
        // the request's answer.
        AppHost.leave(login);
        // The wait ends when the mail is recorded and the progress dialog is gone, so the answer
        // has been handled while the screen was stopped.
        AppHost.waitFor(() -> AppHost.backend().data().has("outbox")
                && login.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        // No "msg" dialog may have been added while the screen was stopped.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("msg"));
    }

    @Test
    public void securityQuestionsThatDoNotComeEndTheWaitWithAnError() throws Exception {
        FragmentActivity login = (FragmentActivity) AppHost.loginScreen();
        // The demo server, which the demo button sets up, has no security questions.
        CobraServerLibrary.getInstance().configure(login.getApplicationContext(), true, CobraServerLibrary.ALLOWED_NETWORK_MODE.NETWORK_MODE_ANY, null);
        ((TextView) login.findViewById(R.id.txtUsername)).setText("driver1");
        login.findViewById(R.id.btForgotPassword).performClick();
        login.findViewById(R.id.btAskEmailForgotPassword).performClick();
        // Missing questions end the wait with server_connection_error under tag "info", and the
        // progress dialog must then be removed instead of staying.
        assertEquals(login.getString(R.string.server_connection_error), AppHost.dialog(login, "info"));
        AppHost.waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
    }

    @Test
    public void forgottenUserIsSentByEmail() throws Exception {
        Activity login = AppHost.loginScreen();
        // Forgot-user reuses the forgot-password field and ask button, here with an email address.
        login.findViewById(R.id.btForgotUser).performClick();
        ((TextView) login.findViewById(R.id.txtUsernameForgotPassword)).setText("driver1@example.com");
        login.findViewById(R.id.btAskEmailForgotPassword).performClick();
        // The outbox key exists only once a mail has been recorded; the mail must carry the user
        // name.
        AppHost.waitFor(() -> AppHost.backend().data().has("outbox"));
        assertTrue(AppHost.backend().data().getAsJsonArray("outbox").toString().contains("Your user name is driver1"));
    }
}
