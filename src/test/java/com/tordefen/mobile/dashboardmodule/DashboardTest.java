package com.tordefen.mobile.dashboardmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.tordefen.mobile.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The dashboard inside the main screen after login, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class DashboardTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void showsCarCardAndTiles() throws Exception {
        Activity main = AppHost.loginToMain();
        DashboardFragment dashboard = (DashboardFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dashboard_fragment");
        assertNotNull(dashboard);
        AppHost.waitFor(() -> ((TextView) main.findViewById(R.id.txtCarAddress)).length() > 0);
        assertEquals("Fiat Doblò Cargo", ((TextView) main.findViewById(R.id.txtCarTitle)).getText().toString());
        assertEquals("FT123AB", ((TextView) main.findViewById(R.id.txtCarSubTitle)).getText().toString());
        System.out.println("ADDR " + ((TextView) main.findViewById(R.id.txtCarAddress)).getText() + " / " + ((TextView) main.findViewById(R.id.txtCarPosDate)).getText());
        AppHost.screenshot(main, "dashboard");
    }
}
