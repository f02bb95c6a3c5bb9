package com.tordefen.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.SplashActivity_;
import com.tordefen.mobile.loginmodule.R;
import com.tordefen.mobile.navigationmodule.MainActivity_;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import keystorestandin.AndroidKeyStoreProvider;

/** The host around the app in tests: the device key store, a fresh backend stand-in, screens followed as Android would. */
public final class AppHost {

    private AppHost() {
    }

    /** The classes whose static singletons live as long as the app's process. */
    private static final String[] SINGLETONS = {
            "com.tordefen.mobile.appframework.CobraAppLib_", "com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary",
            "com.ixvoza.securesharedprefs.SecurePreferences", "com.ixvoza.securesharedprefs.CryptoHelper",
            "com.tordefen.mobile.cobradevelapp.StartUpUtils", "com.drivemode.android.typeface.TypefaceHelper",
            "de.greenrobot.event.EventBus", "org.greenrobot.eventbus.EventBus",
            "com.tordefen.mobile.driverrecognitionmodule.BlueIDManager", "com.tordefen.mobile.drivingbehaviourmodule.ScoreLabelingUtils",
            "android.support.v4.content.LocalBroadcastManager"};

    /**
     * Installs the key store, starts the backend stand-in anew, with fresh data, on the port the app's resources name,
     * and starts the app as in a new process: Robolectric keeps static fields from one test to the next, so the app's
     * singletons are dropped and the application is created again.
     */
    public static void start() throws Exception {
        AndroidKeyStoreProvider.install();
        for (String name : SINGLETONS) {
            Class<?> c;
            try {
                c = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    Object fresh = null;
                    if (f.get(null) != null && c == CobraServerLibrary.class) {
                        Constructor<?> k = c.getDeclaredConstructor();
                        k.setAccessible(true);
                        fresh = k.newInstance();
                    }
                    f.set(null, fresh);
                }
            }
        }
        RuntimeEnvironment.getApplication().onCreate();
        Object old = System.getProperties().get("backend.instance");
        if (old != null) {
            old.getClass().getMethod("stop").invoke(old);
        }
        System.getProperties().put("backend.instance", BackendServer.start());
    }

    /** The backend stand-in that {@link #start()} started, to read what it holds. */
    public static BackendServer backend() {
        return (BackendServer) System.getProperties().get("backend.instance");
    }

    /** The text of the dialog shown under the tag, once it is there. */
    public static String dialog(android.support.v4.app.FragmentActivity a, String tag) throws InterruptedException {
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag).getArguments().getString("content");
    }

    /** The user leaves the app from the activity: it is paused and stopped. */
    public static void leave(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
    }

    /** The user comes back to the activity: it is restarted and resumed. */
    public static void comeBack(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    /** Starts an activity the way the launcher does. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that {@code from} asked for, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) {
            return null;
        }
        return launch((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
    }

    /** Runs the main looper, its clock moving on, until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    /** From the launcher: the splash screen, the login screen with its panel shown, as a user meets them. */
    public static Activity loginScreen() throws Exception {
        Activity login = next(launch(SplashActivity_.class, new Intent(Intent.ACTION_MAIN)));
        waitFor(() -> login.findViewById(R.id.loginPanel).getVisibility() == View.VISIBLE);
        return login;
    }

    /** Types the user and password on the login screen and taps the login button. */
    public static void typeLogin(Activity login, String user, String password) {
        ((TextView) login.findViewById(R.id.txtUsername)).setText(user);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btLogin).performClick();
    }

    /** From the launcher through the login screen to the main screen, as driver1 against the backend stand-in. */
    public static Activity loginToMain() throws Exception {
        Activity login = loginScreen();
        typeLogin(login, "driver1", "secret1");
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
        return launch(MainActivity_.class, started[0]);
    }

    /** Taps the main menu's first entry of the module and starts the activity it asks for. */
    public static Activity openFromMenu(Activity main, String moduleName) throws Exception {
        ListView menu = main.findViewById(com.tordefen.mobile.navigationmodule.R.id.main_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (moduleName.equals(((MenuItem) menu.getItemAtPosition(i)).getModuleName())) {
                menu.performItemClick(null, i, i);
                return next(main);
            }
        }
        throw new AssertionError("no menu entry of " + moduleName);
    }

    /** The visible day cell of today in the calendar's view tree. */
    public static View calendarToday(View v) {
        if (v.getClass().getSimpleName().equals("DayView") && v.getVisibility() == View.VISIBLE) {
            try {
                Method m = v.getClass().getMethod("getDate");
                m.setAccessible(true);
                return CalendarDay.today().equals(m.invoke(v)) ? v : null;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = calendarToday(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Draws the activity's window into target/screens/{name}.png. */
    public static void screenshot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        new File("target/screens").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/screens/" + name + ".png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
