/*
 * Tests the driving behaviour screen and its dashboard card for driver 501. setUp writes the same
 * five KPI scores into every trip of driver 501 in the backend's data before login, so the rows,
 * dots, bars and dates on screen follow from those numbers and from the latest trip's start. Most
 * tests open the screen from the main menu through open(), which waits for four rows and no
 * progress dialog, then check text, dots counted in pixels, bar widths and dialogs. scores() can
 * rewrite the figures mid-test before a reload, and data() reaches the backend through a system
 * property.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordefen.mobile.AppHost;
import com.tordefen.mobile.appframework.CobraAppLib_;
import com.tordefen.mobile.appframework.ui.UIWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import backend.BackendServer;

/** The driving behaviour screen, opened from the main menu, and its dashboard card, against the backend stand-in (driver1, driver 501). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrivingBehaviourTest {

    /**
     * Set before each test by AppHost.loginToMain.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Every trip of driver 501 gets the same KPI scores, so its behaviour figures are these.
        scores(85, 50, 20, 60, 100);
        // Login comes after the scores are written, so the first load already sees them.
        main = AppHost.loginToMain();
    }

    @Test
    public void overallTabShowsOneRowPerKpiWithScoreDotsAndLevel() throws Exception {
        DrivingBehaviourActivity_ db = open();
        LinearLayout rows = (LinearLayout) db.findViewById(R.id.kpiContainer);
        // Four rows for five scores: the ac01 value 60 has no row on this tab, and the rows show
        // 85, 50, 20 and 100.
        String[][] expected = {
                {"Speed", "85/100", "Within the limits"},
                {"Road type", "50/100", "Mixed roads"},
                {"Acceleration and braking", "20/100", "Harsh"},
                {"Idle time", "100/100", "Little idling"}};
        // Done dots per row follow the score: 85 gives 5, 50 gives 3, 20 gives 1 and 100 gives 5.
        int[] dots = {5, 3, 1, 5};
        for (int i = 0; i < 4; i++) {
            View row = rows.getChildAt(i);
            assertEquals(expected[i][0], text(row, R.id.kpi_name));
            assertEquals(expected[i][1], text(row, R.id.kpi_text));
            assertEquals(expected[i][2], text(row, R.id.kpi_tag));
            assertEquals(dots[i], doneDots(row.findViewById(R.id.kpi_dots)));
        }
        assertEquals("FT123AB", text(db, com.tordefen.mobile.appframework.R.id.apptoolbar_plate));
        // The date is the UTC day of driver 501's latest trip, in the app's format.
        assertEquals("Last updated: " + lastTripDay(), text(db, com.tordefen.mobile.appframework.R.id.apptoolbar_lastupdate));
        // The no-data label stays hidden once scores have loaded.
        assertEquals(View.GONE, db.findViewById(R.id.txtNoData).getVisibility());
        AppHost.screenshot(db, "drivingbehaviour-overall");
    }

    @Test
    public void communityTabShowsTheDriversScoresAgainstTheSubFleetsAsTextAndBars() throws Exception {
        DrivingBehaviourActivity_ db = open();
        ViewGroup tabs = (ViewGroup) db.findViewById(R.id.slidingTabLayout);
        // The second tab is COMMUNITY; clicking it fills the score texts, and the wait ends once
        // speed shows 85/100.
        assertEquals("COMMUNITY", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        AppHost.waitFor(() -> "85/100".equals(text(db, R.id.txtScoreSpeed)));
        // The vehicle's sub-fleet (34) is the group the driver is set against.
        JsonObject group = data().getAsJsonArray("fleets").get(0).getAsJsonObject().getAsJsonArray("subFleets").get(0).getAsJsonObject()
                .getAsJsonObject("behaviour");
        int[] mine = {85, 50, 20, 60, 100};
        // The keys line up with the rows of ids: gl01 is speed, gl02 road type, gl03 acceleration,
        // ac01 linear acceleration and id01 idle time.
        String[] keys = {"gl01", "gl02", "gl03", "ac01", "id01"};
        // Each row holds the driver's score text, the group's score text, the driver's bar and the
        // group's bar.
        int[][] ids = {{R.id.txtScoreSpeed, R.id.txtScoreSpeed_2, R.id.txtSpeed, R.id.txtSpeed_2},
                {R.id.txtScoreRoadType, R.id.txtScoreRoadType_2, R.id.txtRoadType, R.id.txtRoadType_2},
                {R.id.txtScoreAcc, R.id.txtScoreAcc_2, R.id.txtAcc, R.id.txtAcc_2},
                {R.id.txtScoreLinearAcc, R.id.txtScoreLinearAcc_2, R.id.txtLinearAcc, R.id.txtLinearAcc_2},
                {R.id.txtScoreIdleTime, R.id.txtScoreIdleTime_2, R.id.txtIdleTime, R.id.txtIdleTime_2}};
        // The bars grow over 700 ms as the screen is drawn.
        draw(db);
        // Idling the main looper for a second outlasts the 700 ms growth, and drawing again leaves
        // the final widths in the bars' layout params.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(db);
        for (int i = 0; i < 5; i++) {
            int avg = group.get(keys[i]).getAsInt();
            assertEquals(mine[i] + "/100", text(db, ids[i][0]));
            assertEquals(avg + "/100", text(db, ids[i][1]));
            // A bar is 1.5 dp per point, truncated before the pixel conversion: a score of 85
            // gives (int) 127.5 = 127 dp.
            assertEquals(dp(db, (int) (mine[i] * 1.5)), db.findViewById(ids[i][2]).getLayoutParams().width);
            assertEquals(dp(db, (int) (avg * 1.5)), db.findViewById(ids[i][3]).getLayoutParams().width);
        }
        // The rating label carries trailing spaces, so the whole string is compared.
        assertEquals("Score   ", text(db, R.id.txtRatingSpeed));
    }

    @Test
    public void reloadShowsTheServersNewScoresAndInfoExplainsThem() throws Exception {
        DrivingBehaviourActivity_ db = open();
        // Speed drops to 40 after the first load; only the reload can bring it to the screen.
        scores(40, 50, 20, 60, 100);
        menu(db, R.id.reload_button);
        // The pager's new adapter brings the tab's view back anew, so its rows are looked up again.
        AppHost.waitFor(() -> ((ViewGroup) db.findViewById(R.id.kpiContainer)).getChildCount() == 4
                && "40/100".equals(text(((ViewGroup) db.findViewById(R.id.kpiContainer)).getChildAt(0), R.id.kpi_text)));
        View speed = ((ViewGroup) db.findViewById(R.id.kpiContainer)).getChildAt(0);
        // A speed of 40 gives the tag Sometimes too fast and 2 done dots.
        assertEquals("Sometimes too fast", text(speed, R.id.kpi_tag));
        assertEquals(2, doneDots(speed.findViewById(R.id.kpi_dots)));
        // The community tab still fills when chosen after the tabs were bound to the pager again.
        ((ViewGroup) db.findViewById(R.id.slidingTabLayout)).getChildAt(1).performClick();
        AppHost.waitFor(() -> "40/100".equals(text(db, R.id.txtScoreSpeed)));

        // Clearing the last dialog makes dialogText wait for the info dialog instead of returning
        // an older one.
        ShadowDialog.reset();
        menu(db, R.id.info_button);
        assertEquals(db.getString(R.string.overall_info_text), dialogText());
    }

    @Test
    public void failedLoadShowsTheAlertAndTheNoDataLabels() throws Exception {
        // Every request now fails: the server refuses the app's API key.
        data().addProperty("apikey", "another-key");
        ShadowDialog.reset();
        // The screen is opened here without open(), whose wait for four rows would never end.
        DrivingBehaviourActivity_ db = (DrivingBehaviourActivity_) AppHost.openFromMenu(main, "DrivingBehaviourModule");
        // The alert's content is the status code returned for the refused key.
        assertEquals("401", dialogText());
        AppHost.waitFor(() -> db.findViewById(R.id.txtNoData) != null && db.findViewById(R.id.txtNoData).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, db.findViewById(R.id.lb_no_data_available).getVisibility());
        assertEquals(0, ((ViewGroup) db.findViewById(R.id.kpiContainer)).getChildCount());
    }

    @Test
    public void dashboardCardShowsTheDateOfTheLastScores() throws Exception {
        // The card is built straight from the module's widget at 300 by 300, outside the dashboard
        // grid.
        UIWidget widget = CobraAppLib_.getInstance_(main).getModuleWithName("DrivingBehaviourModule").getWidget();
        View card = widget.getView(main, 300, 300);
        // The card shows --/--/---- until its date arrives.
        AppHost.waitFor(() -> !"--/--/----".equals(text(card, R.id.drivingW_last_update)));
        assertEquals(lastTripDay(), text(card, R.id.drivingW_last_update));
        assertEquals("My score", text(card, R.id.txtInfo));
        // The score container stays hidden on the card.
        assertEquals(View.GONE, card.findViewById(R.id.drivingW_score_container).getVisibility());
    }

    /** Opens the screen from the main menu and waits for the overall tab's rows. */
    private DrivingBehaviourActivity_ open() throws Exception {
        DrivingBehaviourActivity_ db = (DrivingBehaviourActivity_) AppHost.openFromMenu(main, "DrivingBehaviourModule");
        // The rows and the absence of the progress dialog are both needed before the screen counts
        // as loaded.
        AppHost.waitFor(() -> db.findViewById(R.id.kpiContainer) != null && ((ViewGroup) db.findViewById(R.id.kpiContainer)).getChildCount() == 4
                && db.getSupportFragmentManager().findFragmentByTag("progress_dialog") == null);
        return db;
    }

    /** Runs an item of the toolbar's options menu. */
    private static void menu(DrivingBehaviourActivity_ db, int id) throws Exception {
        // The menu item may not exist yet right after the screen opens, so the wait precedes the
        // action.
        AppHost.waitFor(() -> db.db_logintoolbar.getToolbar().getMenu().findItem(id) != null);
        db.db_logintoolbar.getToolbar().getMenu().performIdentifierAction(id, 0);
        AppHost.waitFor(() -> true);
    }

    /** The content of the alert shown next. */
    private static String dialogText() throws Exception {
        // The one-element array lets the lambda keep the dialog it found; the wait passes over
        // dialogs that are hidden, have no content view yet or show a progress bar.
        MaterialDialog[] d = new MaterialDialog[1];
        AppHost.waitFor(() -> (d[0] = (MaterialDialog) ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
                && d[0].getContentView() != null && d[0].getProgressBar() == null);
        return d[0].getContentView().getText().toString();
    }

    /** How many of the dots are drawn in the done colour (the app's primary colour), along their middle line. */
    private static int doneDots(View dots) {
        // Renders the view into a bitmap and scans its middle row; each run of pixels equal to the
        // primary colour counts once, so five separate dots give 5 however many pixels each spans.
        Bitmap bm = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bm));
        int done = CobraAppLib_.getInstance_(null).getAppConfig().getPrimaryColor();
        int n = 0;
        boolean in = false;
        for (int x = 0; x < bm.getWidth(); x++) {
            boolean d = bm.getPixel(x, bm.getHeight() / 2) == done;
            if (d && !in) n++;
            in = d;
        }
        return n;
    }

    private static void draw(Activity a) {
        View root = a.getWindow().getDecorView();
        // Only the drawing matters, since it lays out and animates the views; the bitmap itself is
        // thrown away.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static int dp(Activity a, int dp) {
        // Converts dp to pixels with the screen's display metrics; the cast truncates any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, a.getResources().getDisplayMetrics());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Sets the KPI scores of every trip of driver 501. */
    private static void scores(int gl01, int gl02, int gl03, int ac01, int id01) {
        for (JsonElement t : data().getAsJsonArray("trips")) {
            JsonObject trip = t.getAsJsonObject();
            // Only driver 501's trips change; other drivers' scores stay as stored.
            if ("501".equals(trip.get("driverId").getAsString())) {
                JsonObject s = trip.getAsJsonObject("scores");
                s.addProperty("gl01", gl01);
                s.addProperty("gl02", gl02);
                s.addProperty("gl03", gl03);
                s.addProperty("ac01", ac01);
                s.addProperty("id01", id01);
            }
        }
    }

    /** The day (UTC) of driver 501's latest trip, as the app shows dates. */
    private static String lastTripDay() {
        // Starting at EPOCH lets any trip's start replace it; with no trip for driver 501 the
        // epoch's own day comes back.
        Instant last = Instant.EPOCH;
        for (JsonElement t : data().getAsJsonArray("trips")) {
            JsonObject trip = t.getAsJsonObject();
            Instant start = Instant.parse(trip.get("start").getAsString());
            if ("501".equals(trip.get("driverId").getAsString()) && start.isAfter(last)) last = start;
        }
        // Formats in UTC with the pattern the app shows, day/month/year.
        return DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneOffset.UTC).format(last);
    }

    private static JsonObject data() {
        // The backend instance is read from the system property backend.instance and cast to
        // BackendServer.
        return ((BackendServer) System.getProperties().get("backend.instance")).data();
    }
}
