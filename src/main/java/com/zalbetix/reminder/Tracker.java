package com.zalbetix.reminder;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chemin de secours de la surveillance : une localisation périodique par
 * intervalle. ~5 min loin de tout, ~1 min quand on approche d'un lieu d'un
 * rappel.
 */
public class Tracker extends BroadcastReceiver {
    static final String ACTION = "com.zalbetix.reminder.LOCATION";
    private static final long FAR_MS = 5 * 60_000L;   // s'éloigne / rien à proximité
    private static final long NEAR_MS = 60_000L;      // approche d'un lieu surveillé

    /**
     * Request code 2 keeps this distinct from the zones intent (code 1). It is mutable on API 31+
     * so the fused provider can add the location extras.
     */
    static PendingIntent intent(Context c) {
        Intent i = new Intent(c, Tracker.class).setAction(ACTION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(c, 2, i, flags);
    }

    static void start(Context ctx, boolean near) {
        Context c = ctx.getApplicationContext();
        // Not started without permission or without any place rule.
        if (!Zones.canWatch(c) || !RuleEngine.anyLocationTask(c)) return;
        long every = near ? NEAR_MS : FAR_MS;
        // Ne recrée la demande que si l'intervalle change ou si le suivi est arrêté. Un redémarrage
        // ou un arrêt forcé efface la demande et son intent, pas l'indicateur : l'intent en fait foi.
        boolean alive = PendingIntent.getBroadcast(c, 2, new Intent(c, Tracker.class).setAction(ACTION),
                PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)) != null;
        if (alive && Store.prefs(c).getLong("tracker_every", -1) == every
                && Store.prefs(c).getBoolean("tracker_on", false)) return;
        // The minimum interval is half the period: 30 s when near, 150 s when far.
        LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, every)
                .setMinUpdateIntervalMillis(every / 2)
                .setMaxUpdateDelayMillis(every) // regroupe les relevés entre deux réveils CPU
                .build();
        // The interval and "on" flag are only stored on success, so a failed request is tried
        // again on the next call.
        LocationServices.getFusedLocationProviderClient(c).requestLocationUpdates(req, intent(c))
                .addOnSuccessListener(v -> Store.prefs(c).edit()
                        .putLong("tracker_every", every).putBoolean("tracker_on", true)
                        .putBoolean("active", true).apply());
    }

    static void stop(Context ctx) {
        Context c = ctx.getApplicationContext();
        LocationServices.getFusedLocationProviderClient(c).removeLocationUpdates(intent(c));
        // Clearing "tracker_on" makes the next start re-request even at the same interval.
        Store.prefs(c).edit().putBoolean("tracker_on", false).apply();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!LocationResult.hasResult(intent)) return;
        LocationResult r = LocationResult.extractResult(intent);
        if (r == null) return;
        Context c = ctx.getApplicationContext();
        Location last = null;
        // Each batched point goes through in order, so an entry or exit between two points of a
        // batch is not lost.
        for (Location l : r.getLocations()) {
            RuleEngine.onPosition(c, l.getLatitude(), l.getLongitude());
            last = l;
        }
        // Ajuste la fréquence selon la proximité (marge de 1,5 km autour
        // des lieux, ou zone d'approche + 3 km pour les rappels avant arrivée).
        if (last != null) start(c, nearSomething(c, last));
    }

    /**
     * The margin for approach rules is km × 1000 + 3000 (5 km gives 8000 m); for others it is 1500
     * m. Being inside the place circle does not count, so the far rate resumes after arrival.
     */
    static boolean nearSomething(Context c, Location l) {
        JSONArray places = RuleEngine.places(c);
        JSONArray tasks = RuleEngine.tasks(c);
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t == null || t.optBoolean("done") || t.optBoolean("deleted")) continue;
            JSONObject r = t.optJSONObject("rule");
            if (r == null || "time".equals(r.optString("type"))) continue;
            JSONObject p = Zones.find(places, r.optString("place"));
            if (p == null) continue;
            double margin = "approach".equals(r.optString("type"))
                    ? r.optDouble("km", 5) * 1000.0 + 3000 : 1500;
            float d = RuleEngine.dist(p, l.getLatitude(), l.getLongitude());
            if (d <= margin && d > p.optDouble("radius", 200)) return true; // en approche, pas encore dedans
        }
        return false;
    }
}
