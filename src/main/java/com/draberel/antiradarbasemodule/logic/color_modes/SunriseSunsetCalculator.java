package com.draberel.antiradarbasemodule.logic.color_modes;

import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.Date;

/**
 * The ColorModeSwitcher object uses this interface to
 * determine sunriseTime and sunsetTime values for the specified date.
 *
 */
public interface SunriseSunsetCalculator {

    /**
     *
     * @param date current date
     * @param location coordinate
     * @return A value from 0 to 1 indicating the relative time (percentage) of the sunrise and sunset
     */
    SunriseSunsetCalculationResult calculateForDate(Date date, Coord location);

}
