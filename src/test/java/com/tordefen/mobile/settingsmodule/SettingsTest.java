package com.tordefen.mobile.settingsmodule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tordefen.mobile.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void smoke() throws Exception {
        Activity main = AppHost.loginToMain();
        Activity settings = AppHost.openFromMenu(main, "SettingsModule");
        assertEquals(SettingsActivity_.class, settings.getClass());
        AppHost.waitFor(() -> true);
        AppHost.screenshot(settings, "settings");
    }
}
