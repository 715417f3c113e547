/*
 * Checks Danger's flag bitmask, how a regular danger picks its current speed limit from its
 * periods, and how a period that crosses midnight matches dates. Every danger here is a static
 * camera built by the camera helper with its own limit. The at helper builds a local date on a
 * chosen weekday of one fixed week, and indexOfPeriodForDate returns the matching period's index
 * or −1.
 */
package com.draberel.antiradarbasemodule.logic.danger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draberel.antiradarbasemodule.logic.location.Coord;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

/** A danger's flags, its periods and the speed limit the warnings use. */
public class DangerTest {
    /**
     * Calendar's day numbers run from Sunday = 1 to Saturday = 7, so this set holds every day of
     * the week.
     */
    private static final HashSet<Integer> ALL_DAYS = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7));

    @Test
    public void flagsFollowTheBitmaskAndNotAFlagIsIgnored() {
        Danger danger = camera(60);
        danger.setFlag(DangerFlag.NotAFlag);
        // NotAFlag sets no bit, and with no flag singleFlag reports NotAFlag.
        assertEquals(0, danger.getFlags());
        assertEquals(DangerFlag.NotAFlag, danger.singleFlag());

        danger.setFlag(DangerFlag.CrosswalkControl);
        // CrosswalkControl is bit 4, value 16.
        assertEquals(1 << 4, danger.getFlags());
        assertTrue(danger.hasFlag(DangerFlag.CrosswalkControl));
        assertFalse(danger.hasFlag(DangerFlag.Parking));
        assertEquals(DangerFlag.CrosswalkControl, danger.singleFlag());
        assertFalse(danger.hasMultipleFlags());

        danger.setFlag(DangerFlag.Parking);
        assertTrue(danger.hasMultipleFlags());
        // With two flags singleFlag also answers NotAFlag, the same as with none.
        assertEquals(DangerFlag.NotAFlag, danger.singleFlag());

        danger.setFlags(-1);
        // Even with all 32 bits set (−1), NotAFlag is not reported as held.
        assertFalse(danger.hasFlag(DangerFlag.NotAFlag));
    }

    @Test
    public void aRegularDangerTakesTheLimitOfItsActivePeriod() {
        Danger danger = camera(60);
        danger.setRegular(true);
        // A period from minute 0 to minute 0 does not apply at the time the test runs, so the
        // danger's own 60 stays.
        danger.getPeriods().add(DangerPeriod.createPeriod(ALL_DAYS, 0, 0, 30));
        assertEquals(60, danger.currentSpeedLimit());
        // 0 to 24 × 60 = 1440 minutes covers the whole day on every day, so its limit of 40
        // applies.
        danger.getPeriods().add(DangerPeriod.createPeriod(ALL_DAYS, 0, 24 * 60, 40));
        assertEquals(40, danger.currentSpeedLimit());

        // Once the danger is not regular, its periods are ignored and the base limit of 60
        // returns.
        danger.setRegular(false);
        assertEquals(60, danger.currentSpeedLimit());
    }

    @Test
    public void anOvernightPeriodRunsIntoTheNextDay() {
        Danger danger = camera(60);
        danger.setRegular(true);
        // Starts at 22 × 60 = 1320 and ends at 6 × 60 = 360; because the end is before the start,
        // the period runs from Monday 22:00 into Tuesday 06:00.
        danger.getPeriods().add(DangerPeriod.createPeriod(Collections.singleton(Calendar.MONDAY), 22 * 60, 6 * 60, 40));

        assertEquals(0, danger.indexOfPeriodForDate(at(Calendar.MONDAY, 23, 30)));
        assertEquals(0, danger.indexOfPeriodForDate(at(Calendar.TUESDAY, 3, 0)));
        // Tuesday 07:00 is past the 06:00 end; Monday 21:59 is one minute before the start.
        assertEquals(-1, danger.indexOfPeriodForDate(at(Calendar.TUESDAY, 7, 0)));
        assertEquals(-1, danger.indexOfPeriodForDate(at(Calendar.MONDAY, 21, 59)));
        // The early hours of Monday belong to Sunday's night.
        assertEquals(-1, danger.indexOfPeriodForDate(at(Calendar.MONDAY, 3, 0)));
    }

    private static Danger camera(int speedLimit) {
        Danger danger = new Danger(DangerType.StaticCamera, new Coord(55.75, 37.61), DangerDirectionType.All, 0);
        danger.setSpeedLimit(speedLimit);
        return danger;
    }

    private static Date at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The day of the month given here is a Sunday, so adding day − SUNDAY moves to the wanted
        // weekday; MONDAY, for example, is one day later.
        calendar.set(2024, Calendar.JANUARY, 7 + day - Calendar.SUNDAY, hour, minute, 0);
        // Checks that the date built really falls on the requested weekday in the current
        // calendar.
        assertEquals(day, calendar.get(Calendar.DAY_OF_WEEK));
        return calendar.getTime();
    }
}
