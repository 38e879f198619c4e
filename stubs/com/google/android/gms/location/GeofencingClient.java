// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Registers fences with the service, which sends their events to the given PendingIntent. */
public class GeofencingClient {
    /** What the service keeps: the fences of each registered PendingIntent. */
    public static final Map<PendingIntent, List<Geofence>> FENCES = new HashMap<>();

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        FENCES.put(pendingIntent, request.geofences);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        FENCES.remove(pendingIntent);
        return Tasks.forResult(null);
    }
}
