/*
 * Holds sunrise and sunset as fractions of the day, set once in the constructor; 0.25 stands for
 * 06:00.
 */
package com.draberel.antiradarbasemodule.logic.color_modes;

public class SunriseSunsetCalculationResult {

    private float sunrise;
    private float sunset;

    public SunriseSunsetCalculationResult(float sunrise, float sunset) {
        this.sunrise = sunrise;
        this.sunset = sunset;
    }

    public float getSunrise() {
        return sunrise;
    }

    public float getSunset() {
        return sunset;
    }
}
