// Stand-in for the JedAI activity SDK's event (the SDK is not served): an activity event of the
// device (event, activity and vehicle type flags), where and when it happened.
package com.fenronor.jedai.common;

import com.fenronor.jedai.common.poi.Point;

public class JedAIEvent {
    final long eventType;
    final long activityType;
    final long vehicleType;
    private final Point location;
    private final long timestamp;

    public JedAIEvent(long eventType, long activityType, long vehicleType, Point location, long timestamp) {
        this.eventType = eventType;
        this.activityType = activityType;
        this.vehicleType = vehicleType;
        this.location = location;
        this.timestamp = timestamp;
    }

    public Point getLocation() {
        return location;
    }

    /** Milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }
}
