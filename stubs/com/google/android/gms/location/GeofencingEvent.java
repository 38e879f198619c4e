// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

/** A fence event, read from the extras that the service fills into the registered PendingIntent. */
public final class GeofencingEvent {
    /** The Location that triggered the event. */
    public static final String EXTRA_TRIGGERING_LOCATION = "gms.location.geofence.triggering_location";
    /** An error code, sent instead of a location when the service can't watch. */
    public static final String EXTRA_ERROR_CODE = "gms.location.geofence.error_code";

    private final Location location;
    private final int errorCode;

    private GeofencingEvent(Location location, int errorCode) {
        this.location = location;
        this.errorCode = errorCode;
    }

    /** Null when the intent is no fence event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(EXTRA_TRIGGERING_LOCATION) || intent.hasExtra(EXTRA_ERROR_CODE))) return null;
        return new GeofencingEvent(intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION, Location.class),
                intent.getIntExtra(EXTRA_ERROR_CODE, -1));
    }

    public boolean hasError() { return errorCode != -1; }
    public Location getTriggeringLocation() { return location; }
}
