// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

/** The locations of one update, oldest first, read from the extras that the service fills into the PendingIntent. */
public final class LocationResult {
    /** An ArrayList of Location. */
    public static final String EXTRA_LOCATIONS = "gms.location.result.locations";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) { this.locations = locations; }

    public static boolean hasResult(Intent intent) { return intent != null && intent.hasExtra(EXTRA_LOCATIONS); }

    /** Null when the intent holds no result. */
    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        List<Location> l = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS, Location.class);
        return l == null ? null : new LocationResult(l);
    }

    public List<Location> getLocations() { return locations; }
}
