// Stand-in for the JedAI activity SDK's event filter (the SDK is not served). Each value is a set
// of type flags; an event passes when it shares a flag with every set that was given.
package com.fenronor.jedai.common;

public class EventConfig {
    private final long eventTypes;
    private final long activityTypes;
    private final long vehicleTypes;

    private EventConfig(Builder builder) {
        eventTypes = builder.eventTypes;
        activityTypes = builder.activityTypes;
        vehicleTypes = builder.vehicleTypes;
    }

    /** Not in the real API: whether the event passes this filter. */
    public boolean matches(JedAIEvent event) {
        return matches(eventTypes, event.eventType) && matches(activityTypes, event.activityType)
                && matches(vehicleTypes, event.vehicleType);
    }

    private static boolean matches(long wanted, long value) {
        return wanted == 0 || (wanted & value) != 0;
    }

    public static class Builder {
        private long eventTypes;
        private long activityTypes;
        private long vehicleTypes;

        public Builder onEventTypes(long types) {
            eventTypes = types;
            return this;
        }

        public Builder hasActivityType(long types) {
            activityTypes = types;
            return this;
        }

        public Builder hasVehicleType(long types) {
            vehicleTypes = types;
            return this;
        }

        public EventConfig build() {
            return new EventConfig(this);
        }
    }
}
