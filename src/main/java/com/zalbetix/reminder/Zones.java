/*
 * Turns the stored tasks into Android geofences and starts the periodic tracker as a backup.
 * register reschedules the time alarm, removes the previous geofences, then either stops tracking
 * when permission or location tasks are lacking, or builds an entry-only circle per approach rule
 * plus an entry/exit circle per place used as destination or departure. It then starts the tracker
 * and submits the circles; events arrive through the broadcast intent built here, which is also
 * the handle used to remove them.
 */
package com.zalbetix.reminder;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Positionne les zones de détection (géofences Android) d'après les tâches
 * enregistrées. Tout reste local : Android surveille les cercles lui-même et
 * notre récepteur est appelé avec la position, sans Internet. */
final class Zones {

    /**
     * Needs fine location and, from Android 10 (Q) on, background location; below Q that
     * permission does not exist and counts as granted.
     */
    static boolean canWatch(Context c) {
        boolean fine = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean bg = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        return fine && bg;
    }

    static PendingIntent intent(Context c) {
        Intent i = new Intent(c, ZoneReceiver.class).setAction("com.zalbetix.reminder.ZONE");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        // Request code 1 and a fixed action give the same PendingIntent on every call, which lets
        // removeGeofences match what addGeofences registered; it is mutable from S on because the
        // system adds the event extras.
        return PendingIntent.getBroadcast(c, 1, i, flags);
    }

    /** Recalcule toutes les zones. Renvoie true si la surveillance est
     * réellement active. */
    static boolean register(Context ctx) {
        Context c = ctx.getApplicationContext();
        // Replanifie le réveil des rappels à l'heure.
        Alarms.schedule(c);
        GeofencingClient client = LocationServices.getGeofencingClient(c);
        // Removal runs before the checks, so revoking permission or deleting the last location
        // task also clears old circles.
        client.removeGeofences(intent(c)); // pas de doublons si les zones ont bougé

        if (!canWatch(c) || !RuleEngine.anyLocationTask(c)) {
            Tracker.stop(c);
            Store.prefs(c).edit().putBoolean("active", false).apply();
            return false;
        }

        JSONArray places = RuleEngine.places(c);
        JSONArray tasks = RuleEngine.tasks(c);
        Set<String> usedPlaces = new HashSet<>();
        // Approach circles stop at 90 in the loop below, leaving room for place circles, which
        // stop at 99 in total.
        List<Geofence> fences = new ArrayList<>();

        // Zones d'approche d'abord ; la limite d'Android est 100 zones par
        // application.
        for (int i = 0; i < tasks.length() && fences.size() < 90; i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t == null || t.optBoolean("done") || t.optBoolean("deleted")) continue;
            JSONObject r = t.optJSONObject("rule");
            if (r == null || "time".equals(r.optString("type"))) continue;
            // The destination is collected even for arrive and leave rules, which get no circle of
            // their own here, and the from place too, so its exit time gets recorded.
            usedPlaces.add(r.optString("place"));
            if (!r.optString("from", "").isEmpty()) usedPlaces.add(r.optString("from"));
            if ("approach".equals(r.optString("type"))) {
                JSONObject p = find(places, r.optString("place"));
                if (p == null) continue;
                // Request id "r:" plus the task id; radius is the rule's km, default 5, so km 2
                // gives a 2000 m circle.
                fences.add(new Geofence.Builder()
                        .setRequestId("r:" + t.optString("id"))
                        .setCircularRegion(p.optDouble("lat"), p.optDouble("lng"),
                                (float) (r.optDouble("km", 5) * 1000.0))
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                        .setNotificationResponsiveness(30000) // 30 s max de latence
                        .build());
            }
        }
        // Cercles des lieux (entrée et sortie)
        for (String pid : usedPlaces) {
            // usedPlaces is a set, so each place gets one circle however many rules name it.
            JSONObject p = find(places, pid);
            if (p == null || fences.size() >= 99) continue;
            // Radius is raised to at least 100 m: a 50 m place gets a 100 m circle.
            fences.add(new Geofence.Builder()
                    .setRequestId("p:" + pid)
                    .setCircularRegion(p.optDouble("lat"), p.optDouble("lng"),
                            (float) Math.max(100, p.optDouble("radius", 200)))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                            | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setNotificationResponsiveness(30000)
                    .build());
        }
        // Filet de sécurité : suivi périodique de la position
        Tracker.start(c, false);

        // With no circle the tracker alone does the detection, and register still reports true.
        if (fences.isEmpty()) return true;
        // Initial trigger 0 asks for no event about circles the device is already inside when they
        // are added.
        GeofencingRequest req = new GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofences(fences).build();
        // On failure, active mirrors whether the tracker is running and the explanation is stored
        // in last_event.
        client.addGeofences(req, intent(c))
                .addOnSuccessListener(v -> Store.prefs(c).edit().putBoolean("active", true).apply())
                .addOnFailureListener(e -> Store.prefs(c).edit()
                        .putBoolean("active", Store.prefs(c).getBoolean("tracker_on", false))
                        .putString("last_event", "Zones indisponibles (activez « Précision de la localisation Google ») : la détection de secours reste active.")
                        .apply());
        return true;
    }

    /**
     * First place whose id matches, or null; the same lookup as RuleEngine.placeById.
     */
    static JSONObject find(JSONArray places, String id) {
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            if (p != null && p.optString("id").equals(id)) return p;
        }
        return null;
    }
}
