/*
 * Runs the app's start under Robolectric with native graphics, after AppHost.start in each test's
 * setup. One test writes a plain-text password into the "app_prefs" file and only then calls the
 * Application's onCreate, so that call sees the old value. It then checks the module list, the
 * server library's state and where the password ended up. The other test launches the splash
 * activity and follows what it starts to the login activity, taking a screenshot at each step.
 */
package com.tordefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.cobradevelapp.CobraDevelApp_;
import com.tordefen.mobile.loginmodule.LoginActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's start as Android runs it: the launcher opens the splash screen, which goes on to the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void applicationStartConfiguresModulesServerAndMigratesPassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class the manifest names, so onCreate below would run
        // a different start if this were not CobraDevelApp_.
        assertEquals(CobraDevelApp_.class, app.getClass());
        // A password left in plain text by an older version is moved into the secure store when the app starts.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString(Prefs.PREF_PASSWORD, "old-secret").commit();
        // Robolectric has already run onCreate once when it built the application; this second
        // call is the one that meets the plain-text password written just above.
        app.onCreate();

        CobraAppLib lib = CobraAppLib_.getInstance_(app);
        // The number of modules the app configuration reports as available; adding or removing a
        // module there changes this 10.
        assertEquals(10, lib.getAppConfig().getAvailableModules().size());
        assertTrue(lib.getServerLib().isConfigured());
        assertFalse(lib.getServerLib().isDemoMode());
        // the server library reaches the backend its resources name
        assertEquals("driver1", lib.getServerLib().loginUser("driver1", "secret1", false).getUser());
        // The move is checked three ways: the key is gone from the plain file, Prefs still returns
        // the value, and the secure file's raw entries never contain the plain text.
        assertFalse(app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).contains(Prefs.PREF_PASSWORD));
        assertEquals("old-secret", Prefs.getAppPrefs().getPassword());
        assertFalse(app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getAll().toString().contains("old-secret"));
    }

    @Test
    public void launcherReachesLoginScreen() throws Exception {
        // The splash gets a bare ACTION_MAIN intent with no extras.
        Activity splash = AppHost.launch(SplashActivity_.class, new Intent(Intent.ACTION_MAIN));
        AppHost.screenshot(splash, "1-splash");
        // AppHost.next returns the activity the splash started; the asserts require the login
        // activity and require the splash to be finishing.
        Activity login = AppHost.next(splash);
        assertNotNull(login);
        assertEquals(LoginActivity_.class, login.getClass());
        assertTrue(splash.isFinishing());
        // The login panel's visibility is waited for rather than asserted at once, and the
        // screenshot follows, so the picture shows the panel.
        AppHost.waitFor(() -> login.findViewById(com.tordefen.mobile.loginmodule.R.id.loginPanel).getVisibility() == View.VISIBLE);
        AppHost.screenshot(login, "2-login");
        assertEquals(View.VISIBLE, login.findViewById(com.tordefen.mobile.loginmodule.R.id.btLogin).getVisibility());
    }
}
