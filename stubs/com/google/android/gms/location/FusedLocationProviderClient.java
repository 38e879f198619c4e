// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Registers location updates with the service, which sends each result to the given PendingIntent. */
public class FusedLocationProviderClient {
    /** What the service keeps: the request of each registered PendingIntent. */
    public static final Map<PendingIntent, LocationRequest> REQUESTS = new HashMap<>();

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        REQUESTS.put(pendingIntent, request);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        REQUESTS.remove(pendingIntent);
        return Tasks.forResult(null);
    }
}
