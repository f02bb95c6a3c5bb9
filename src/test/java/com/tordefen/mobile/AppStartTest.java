package com.tordefen.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.loginmodule.LoginActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    public void launcherReachesLoginScreen() throws Exception {
        Activity splash = AppHost.launch(SplashActivity_.class, new Intent(Intent.ACTION_MAIN));
        AppHost.screenshot(splash, "1-splash");
        Activity login = AppHost.next(splash);
        assertNotNull(login);
        assertEquals(LoginActivity_.class, login.getClass());
        assertTrue(splash.isFinishing());
        AppHost.waitFor(() -> login.findViewById(com.tordefen.mobile.loginmodule.R.id.loginPanel).getVisibility() == View.VISIBLE);
        AppHost.screenshot(login, "2-login");
        assertEquals(View.VISIBLE, login.findViewById(com.tordefen.mobile.loginmodule.R.id.btLogin).getVisibility());
    }
}
