package com.draberel.antiradarbasemodule.logic.audio_service.tick_duration_function;

/**
 * Interval grows with distance: 1600 ms up to 200 m, 3000 ms from 750 m, linear in between. Both
 * bounds are inclusive.
 */
public class DecreasingTickDurationFunction extends TickDurationFunction {

    // interval 3 s at >= 750 m
    // interval linear from 1.6 s to 3 s between 200 m and 750 m
    // interval 1.6 s at <= 200 m
    public DecreasingTickDurationFunction() {
    }

    @Override
    public long tickDurationForDistance(double distance) {
        if (distance >= 750) {
            return 3 * 1000;
        } else {
            if (distance <= 200) {
                return (long) (1.6 * 1000);
            } else {
                // interval (1.6...3)
                final double minimumInterval = 1.6 * 1000;
                final double nearDistance = 200;
                final double farDistance = 750;
                // Example: 475 m gives 1600 + (275 / 550) * 1400 = 2300 ms. The formula meets the
                // fixed values at 200 m (1600) and 750 m (3000).
                return (long) (minimumInterval + ((distance - nearDistance) / (farDistance - nearDistance)) * (3 * 1000 - minimumInterval));
            }
        }
    }
}
