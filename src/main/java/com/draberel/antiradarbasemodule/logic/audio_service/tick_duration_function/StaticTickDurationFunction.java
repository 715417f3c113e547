/*
 * Returns the interval given in milliseconds to the constructor, whatever the distance.
 */
package com.draberel.antiradarbasemodule.logic.audio_service.tick_duration_function;

public class StaticTickDurationFunction extends TickDurationFunction {

    private long tickInterval = 2000;

    public StaticTickDurationFunction(long milliseconds) {
        tickInterval = milliseconds;
    }

    @Override
    public long tickDurationForDistance(double distance) {
        return tickInterval;
    }
}
