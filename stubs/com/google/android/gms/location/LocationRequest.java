// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

/** How often the service sends locations. */
public final class LocationRequest {
    public final int priority;
    public final long intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis;

    private LocationRequest(Builder b) {
        priority = b.priority; intervalMillis = b.intervalMillis;
        minUpdateIntervalMillis = b.minUpdateIntervalMillis; maxUpdateDelayMillis = b.maxUpdateDelayMillis;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis, maxUpdateDelayMillis;

        /**
         * No argument is checked in this stub, whereas Play services rejects a negative interval
         * or delay with IllegalArgumentException.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
            minUpdateIntervalMillis = intervalMillis;
        }
        public Builder setMinUpdateIntervalMillis(long millis) { minUpdateIntervalMillis = millis; return this; }
        public Builder setMaxUpdateDelayMillis(long millis) { maxUpdateDelayMillis = millis; return this; }
        public LocationRequest build() { return new LocationRequest(this); }
    }
}
