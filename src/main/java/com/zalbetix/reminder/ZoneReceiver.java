/*
 * Turns a geofence broadcast into a RuleEngine.onPosition call using the triggering position, then
 * switches Tracker to its one-minute interval.
 */
package com.zalbetix.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.GeofencingEvent;

public class ZoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        GeofencingEvent ev = GeofencingEvent.fromIntent(intent);
        // An error or an intent without a geofence event is dropped, and the tracker switch is
        // skipped too.
        if (ev == null || ev.hasError()) return;
        Location l = ev.getTriggeringLocation();
        if (l != null) {
            RuleEngine.onPosition(ctx.getApplicationContext(),
                    l.getLatitude(),
                    l.getLongitude());
        }
        // Un lieu surveillé est proche : passer en suivi proche
        // (point toutes les minutes).
        Tracker.start(ctx.getApplicationContext(), true);
    }
}
