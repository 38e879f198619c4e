// Stand-in for the Play services location service (geofencing and fused location), written from this app's callers.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The fences to add, and which transitions fire at once if the device is already in them. */
public final class GeofencingRequest {
    public final int initialTrigger;
    public final List<Geofence> geofences;

    private GeofencingRequest(int initialTrigger, List<Geofence> geofences) {
        this.initialTrigger = initialTrigger;
        this.geofences = geofences;
    }

    public static final class Builder {
        private int initialTrigger;
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder setInitialTrigger(int trigger) { initialTrigger = trigger; return this; }
        public Builder addGeofences(List<Geofence> fences) { geofences.addAll(fences); return this; }
        public GeofencingRequest build() { return new GeofencingRequest(initialTrigger, new ArrayList<>(geofences)); }
    }
}
