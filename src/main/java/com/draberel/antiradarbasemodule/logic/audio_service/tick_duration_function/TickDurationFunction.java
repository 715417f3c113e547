package com.draberel.antiradarbasemodule.logic.audio_service.tick_duration_function;

/**
 * Determines the time interval between audio signals depending on the distance to the object.
 *
 */
public abstract class TickDurationFunction {

    /**
     *
     * @param distance distance to object
     * @return milliseconds between two ticks
     */
    public abstract long tickDurationForDistance(double distance);

}
