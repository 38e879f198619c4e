// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

/** Accuracy against battery for a location request. */
public final class Priority {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    private Priority() {}
}
