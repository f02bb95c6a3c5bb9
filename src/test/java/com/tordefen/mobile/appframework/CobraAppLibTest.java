/*
 * Checks CobraAppLib's module lookup, its locale list and the date, time and unit formats on the
 * application Robolectric builds. lib is taken from that application after AppHost.start in every
 * setUp. The format test checks each value twice, once before and once after saving new
 * preferences.
 */
package com.tordefen.mobile.appframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordefen.mobile.loginmodule.LoginActivity_;
import com.tordefen.mobile.loginmodule.LoginModule;

import com.tordefen.mobile.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/** The app library's rules that every module rests on, in the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public class CobraAppLibTest {

    private CobraAppLib lib;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The instance is fetched after AppHost.start, so it belongs to the running application.
        lib = CobraAppLib_.getInstance_(RuntimeEnvironment.getApplication());
    }

    @Test
    public void modulesAreFoundByNameOnlyWhenAvailable() throws Exception {
        assertTrue(lib.getModuleWithName("LoginModule") instanceof LoginModule);
        assertEquals(LoginActivity_.class, lib.getModuleWithName("LoginModule").getActivityClass());
        // A name that is not among the available modules gives null, and so does a null name.
        assertNull(lib.getModuleWithName("PasscodeModule"));
        assertNull(lib.getModuleWithName(null));
    }

    @Test
    public void supportedLocalesComeFromTheAssetAndFallBackToEnglish() {
        AppLocale[] locales = lib.getSupportedLocales();
        assertEquals(2, locales.length);
        // The code lookup ignores case: upper-case IT finds the Italian entry.
        assertEquals("Italiano", lib.getLocaleByCode("IT").getLabel());
        assertNull(lib.getLocaleByCode("fr"));
        // With French as the default locale, which is not among the two supported ones, the
        // current language falls back to en.
        java.util.Locale.setDefault(java.util.Locale.FRENCH);
        assertEquals("en", lib.getCurrentLanguageCode());
    }

    @Test
    public void datesTimesAndUnitsFollowThePreferences() {
        Calendar c = Calendar.getInstance();
        // Calendar.set leaves the milliseconds as they were, but none of the formats below shows
        // them.
        c.set(2026, Calendar.DECEMBER, 3, 15, 7, 0);
        Date d = c.getTime();
        assertEquals("03/12/2026", lib.formatDate(d));
        assertEquals("15:07", lib.formatTime(d));
        assertEquals("03/12/2026 15:07", Utils.formatDateTime(d, false));
        // The setters chain and take effect on save; afterwards the date prints year first and the
        // hour 15 prints as 03 PM.
        Prefs.getAppPrefs().setDateFormat(Prefs.DATE_FORMAT_YMD).setTimeFormat(Prefs.TIME_FORMAT_12H).setDistanceUnits(Prefs.UNITS_MILES).save();
        assertEquals("2026-12-03", lib.formatDate(d));
        assertEquals("03:07 PM", lib.formatTime(d));
        assertEquals("2026-12-03 03:07 PM", Utils.formatDateTime(d, false));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_units_imperial_label), Prefs.getUnitLabel(Prefs.getAppPrefs().getDistanceUnits()));
    }
}
