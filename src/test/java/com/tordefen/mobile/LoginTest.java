package com.tordefen.mobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tordefen.mobile.navigationmodule.MainActivity_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Login from the app's start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void userAndPasswordOpenTheMainScreen() throws Exception {
        Activity main = AppHost.loginToMain();
        assertEquals(MainActivity_.class, main.getClass());
        AppHost.waitFor(() -> true);
        AppHost.screenshot(main, "3-main");
    }
}
