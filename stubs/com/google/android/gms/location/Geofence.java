// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

/** A circle that the service watches for entry and exit. */
public final class Geofence {
    public static final long NEVER_EXPIRE = -1L;
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    public final String requestId;
    public final double latitude, longitude;
    public final float radius;
    public final long expirationDuration;
    public final int transitionTypes, notificationResponsiveness;

    private Geofence(Builder b) {
        requestId = b.requestId; latitude = b.latitude; longitude = b.longitude; radius = b.radius;
        expirationDuration = b.expirationDuration; transitionTypes = b.transitionTypes;
        notificationResponsiveness = b.notificationResponsiveness;
    }

    public static final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private long expirationDuration;
        private int transitionTypes, notificationResponsiveness;

        public Builder setRequestId(String id) { requestId = id; return this; }
        /**
         * build() here checks nothing and just copies fields, whereas Play services' build()
         * throws IllegalStateException when the request ID, circular region or transition types
         * are unset.
         */
        public Builder setCircularRegion(double lat, double lng, float radiusMeters) {
            latitude = lat; longitude = lng; radius = radiusMeters; return this;
        }
        public Builder setExpirationDuration(long millis) { expirationDuration = millis; return this; }
        public Builder setTransitionTypes(int types) { transitionTypes = types; return this; }
        public Builder setNotificationResponsiveness(int millis) { notificationResponsiveness = millis; return this; }
        public Geofence build() { return new Geofence(this); }
    }
}
