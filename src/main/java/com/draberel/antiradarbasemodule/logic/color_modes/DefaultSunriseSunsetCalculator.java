/*
 * Computes sunrise and sunset for a date and coordinate with a standard solar position
 * approximation built from the day of year, the sun's mean anomaly, true longitude, right
 * ascension and declination, for a configurable zenith angle. hoursForValue returns each event in
 * universal hours. calculateForDate shifts both by the device's current time zone offset and
 * divides by 24, giving fractions of the local day.
 */
package com.draberel.antiradarbasemodule.logic.color_modes;

import com.draberel.antiradarbasemodule.logic.common.tools.Functions;
import com.draberel.antiradarbasemodule.logic.location.Coord;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DefaultSunriseSunsetCalculator implements SunriseSunsetCalculator {

    /**
     * Zenith angles in degrees for official, civil, nautical and astronomical twilight; the
     * official one is the default.
     */
    public static final double SUNRISE_SUNSET_OFFICIAL_ZENITH     = 90.83333333333333;
    public static final double SUNRISE_SUNSET_CIVIL_ZENITH        = 96;
    public static final double SUNRISE_SUNSET_NAUTICAL_ZENITH     = 102;
    public static final double SUNRISE_SUNSET_ASTRONOMICAL_ZENITH = 108;

    private double zenith = SUNRISE_SUNSET_OFFICIAL_ZENITH;

    @Override
    public SunriseSunsetCalculationResult calculateForDate(Date date, Coord location) {

        SunriseSunsetCalculationResult result;

        int dofy = dayOfYearFromDate(date);
        double sunriseUniversalTime = hoursForValue(SunriseSunsetValue.Sunrise, dofy,
                location, zenith);
        double sunsetUniversalTime = hoursForValue(SunriseSunsetValue.Sunset, dofy,
                location, zenith);

        // Timezone
        // Важно. Округление
        double offsetSeconds = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
        // Example: a zone at UTC+3 gives 10800000 ms, 10800 s and an offset of 3 hours, so a
        // universal sunrise of 3.0 becomes 6.0 local, or 0.25 of the day.
        double offset = offsetSeconds / 3600.0;

        sunriseUniversalTime += offset;
        sunsetUniversalTime += offset;

        result = new SunriseSunsetCalculationResult((float)(sunriseUniversalTime/24.0),
                (float)(sunsetUniversalTime/24.0));

        return result;
    }

    public enum SunriseSunsetValue {
        Sunrise, Sunset
    }


    // -----------------------
    // Modify Properties
    // -----------------------

    /**
     * The zenith parameter affects the time for determining sunriseTime and sunsetTime.
     *
     */
    public double getZenith() {
        return zenith;
    }
    public void setZenith(double zenith) {
        this.zenith = zenith;
    }


    // ---------------------
    // Private
    // ---------------------

    private int dayOfYearFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // the formula expects months numbered 1..12
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);

        // Day of year with integer division: month 3, day 1 gives 91 - 2 + 1 - 30 = 60 in a year
        // not divisible by 4, and 91 - 1 + 1 - 30 = 61 in one that is.
        return (month * 275/9) - ((month+9)/12) * (((year-4*(year/4)+2)/3) + 1) + day - 30;
    }

    private double hoursForValue(SunriseSunsetValue value, int dayOfYear, Coord location,
                                 double zenith) {

        // Fifteen degrees of longitude per hour, so 37.5 degrees east is 2.5 hours.
        double longitudeInHours = location.getLongitude() / 15;

        double promResult;
        if (value == SunriseSunsetValue.Sunrise) {
            // Rough time of the event as day of year plus a fraction, starting from 6 h local for
            // sunrise and 18 h for sunset.
            promResult = dayOfYear + (6 - longitudeInHours) / 24;
        } else {
            promResult = dayOfYear + (18 - longitudeInHours) / 24;
        }

        double sunMeanAnomaly = (0.9856 * promResult) - 3.289;

        double sunTrueLongitude = sunMeanAnomaly + (1.916 * Math.sin(Math.toRadians(sunMeanAnomaly))) +
                (0.020 * Math.sin(Math.toRadians(2 * sunMeanAnomaly))) + 282.634;

        sunTrueLongitude = Functions.normalize360(sunTrueLongitude);

        double sunRightAscension = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(sunTrueLongitude))));

        sunRightAscension = Functions.normalize360(sunRightAscension);

        // atan only returns angles between -90 and 90 degrees, so the right ascension is moved
        // into the same 90-degree quadrant as the true longitude.
        double lQuadrant = Math.floor( (sunTrueLongitude/90)) * 90;
        double raQuadrant = Math.floor((sunRightAscension/90)) * 90;
        sunRightAscension = sunRightAscension + (lQuadrant - raQuadrant);

        sunRightAscension = sunRightAscension / 15;

        double sunDeclination = 0.39782 * Math.sin(Math.toRadians(sunTrueLongitude));
        double cosSunDeclination = Math.cos(Math.asin(sunDeclination));

        double cosH = (Math.cos(Math.toRadians(zenith)) - (sunDeclination * Math.sin(Math.toRadians(location.getLatitude())))) /
                (cosSunDeclination * Math.cos(Math.toRadians(location.getLatitude())));

        // A cosine outside [-1, 1] means the sun doesn't cross the zenith angle that day, so 24
        // hours is returned in place of an event time.
        if (cosH > 1) {
            return 24.0;
        }

        if (cosH < -1) {
            return 24.0;
        }

        double localHour;
        if (value == SunriseSunsetValue.Sunrise) {
            // Sunrise takes 360 minus the hour angle and sunset the hour angle itself, each turned
            // into hours.
            localHour = (360 - Math.toDegrees(Math.acos(cosH))) / 15;
        } else {
            localHour = Math.toDegrees(Math.acos(cosH)) / 15;
        }

        double localMeanTime = localHour + sunRightAscension - (0.06571 * promResult) - 6.622;

        // Example: a local mean time of -1.5 wraps to 22.5 before the longitude is subtracted.
        double universalTime = adjustHour24(localMeanTime) - longitudeInHours;

        return universalTime;
    }

    private double adjustHour24(double hour) {
        if (hour > 24) {
            return hour - 24;
        } else if (hour < 0) {
            return hour + 24;
        } else {
            return hour;
        }
    }
}
