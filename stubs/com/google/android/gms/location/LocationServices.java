// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

import android.content.Context;

/** Entry point to the location service's clients. */
public class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) { return new GeofencingClient(); }
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }
}
