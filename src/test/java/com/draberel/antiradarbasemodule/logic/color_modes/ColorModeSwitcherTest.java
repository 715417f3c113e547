/*
 * Checks the day and night colour modes in two ways. One test picks night, then day, in the
 * settings screen. After each choice it checks both the switcher's mode and the radar view's
 * background colour. The other test sets the default time zone to Moscow and runs the sunrise and
 * sunset calculator for Moscow on two solstices. Its results, given as fractions of a day, are
 * compared to expected minutes after midnight within four minutes. The default zone is captured
 * when the test instance is created and restored after each test.
 */
package com.draberel.antiradarbasemodule.logic.color_modes;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;

import com.draberel.antiradarbasemodule.R;
import com.draberel.antiradarbasemodule.logic.AntiRadarSystem;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.testing.AppStart;
import com.draberel.antiradarbasemodule.testing.Host;
import com.draberel.antiradarbasemodule.testing.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.draberel.antiradarbasemodule.testing.ProcessPerTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/** Day and night colours: automatic by the sun at the car's place, or as the user sets them. */
@RunWith(ProcessPerTestRunner.class)
public class ColorModeSwitcherTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void radarTakesTheChosenColours() throws Exception {
        // The automatic mode rests on the sunrise and sunset rule below; here the user's choice reaches the radar.
        Host host = AppStart.active();
        // Each pass opens the settings from the More menu, chooses the mode, and goes back twice
        // to reach the radar again.
        for (boolean day : new boolean[] {false, true}) {
            AppStart.more(host, R.id.more_header_settings);
            // In the ColorMode preference the value "0" is day and "1" is night.
            Prefs.choose(host, "ColorMode", day ? "0" : "1");
            host.back();
            host.back();
            assertRadar(host, day);
        }
    }

    private static void assertRadar(Host host, boolean day) {
        assertEquals(day ? ColorModeSwitcher.ColorMode.Day : ColorModeSwitcher.ColorMode.Night, AntiRadarSystem.getInstance().getColorModeSwitcher().getColorMode());
        // The expected colour is read from the top activity's resources. The view's background
        // must be a ColorDrawable, or the cast throws.
        int color = host.top().getResources().getColor(day ? R.color.radar_background : R.color.radar_background_night);
        assertEquals(color, ((ColorDrawable) host.find("viewRadar").getBackground()).getColor());
    }

    @Test
    public void sunriseAndSunsetInMoscowAtTheSolsticesInLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        Coord moscow = new Coord(55.75, 37.62);
        // Published times: 21 June 03:44 and 21:18, 22 December 08:59 and 15:58 (Moscow time).
        assertTimes(moscow, 2024, Calendar.JUNE, 21, 3 * 60 + 44, 21 * 60 + 18);
        assertTimes(moscow, 2024, Calendar.DECEMBER, 22, 8 * 60 + 59, 15 * 60 + 58);
    }

    private static void assertTimes(Coord place, int year, int month, int day, int sunrise, int sunset) {
        Calendar noon = Calendar.getInstance();
        // Calendar.getInstance uses the default zone, Moscow here, so this is local noon of the
        // given day. Milliseconds are left as they were when the instance was made.
        noon.set(year, month, day, 12, 0, 0);
        SunriseSunsetCalculationResult result = new DefaultSunriseSunsetCalculator().calculateForDate(noon.getTime(), place);
        // The result is a fraction of a day; multiplying by 24 × 60 gives minutes after midnight,
        // so 224 minutes corresponds to about 0.1556.
        assertEquals(sunrise, result.getSunrise() * 24 * 60, 4);
        assertEquals(sunset, result.getSunset() * 24 * 60, 4);
    }
}
