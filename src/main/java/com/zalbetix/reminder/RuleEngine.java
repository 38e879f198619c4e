/*
 * Decides which reminders fire, working only from JSON strings read through Store.prefs: a place
 * list, a task list whose entries carry a rule, and a tracking state object. onPosition takes one
 * position fix, updates per-place inside flags and departure times, then checks every location
 * rule against those transitions and the date, weekday and hour conditions, records what fired and
 * shows one notification per label. onTime fires "time" rules whose minute has come and
 * reschedules the alarm, and nextTime finds the next such moment. Both paths share the "fired"
 * map, so a task fires once, or at most once a day when it recurs.
 */
package com.zalbetix.reminder;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cœur du vérificateur. 100 % hors ligne : reçoit des PASSAGES (géofence ou
 * position GPS de secours), mémorise l'état (dans qui on est, seuils déjà
 * passés), puis décide quels rappels sonner.
 */
final class RuleEngine {

    /** Un rappel d'approche avec point de départ n'est valable que si ce
     * point a été quitté il y a au plus 12 h. */
    private static final long FROM_WINDOW_MS = 12L * 60 * 60 * 1000;

    /**
     * A missing or unparsable stored value yields an empty array, so callers can loop without null
     * checks.
     */
    static JSONArray places(Context c) { return arr(Store.prefs(c).getString("places", "[]")); }
    static JSONArray tasks(Context c)  { return arr(Store.prefs(c).getString("rule_tasks", "[]")); }

    static JSONObject state(Context c) {
        // Unparsable state falls back to an empty object, which also drops the init flag, so the
        // next fix is handled as a first fix.
        try { return new JSONObject(Store.prefs(c).getString("track_state", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }
    static void saveState(Context c, JSONObject s) {
        Store.prefs(c).edit().putString("track_state", s.toString()).apply();
    }

    private static JSONArray arr(String s) {
        try { return new JSONArray(s); } catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Returns the nested object under key, creating and attaching an empty one when absent, so
     * edits to the result land in state and are saved with it.
     */
    private static JSONObject obj(JSONObject state, String key) {
        JSONObject o = state.optJSONObject(key);
        if (o == null) { o = new JSONObject(); try { state.put(key, o); } catch (Exception ignored) {} }
        return o;
    }

    private static JSONObject placeById(JSONArray places, String id) {
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            if (p != null && p.optString("id").equals(id)) return p;
        }
        return null;
    }

    /**
     * Distance in metres from the place's stored centre to the given point, as computed by
     * Location.distanceBetween.
     */
    static float dist(JSONObject place, double lat, double lng) {
        float[] d = new float[1];
        Location.distanceBetween(place.optDouble("lat"), place.optDouble("lng"), lat, lng, d);
        return d[0];
    }

    /** Clé de jour AAAA-MM-JJ. */
    static String dayKey(Calendar c) {
        // Calendar months start at 0, hence the +1: MONTH 2 and day 5 give "-03-05". Locale.ROOT
        // keeps ASCII digits so keys compare equal to stored dates.
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Zero-padded 24-hour "HH:mm", so plain string comparison orders times, e.g. "09:05" sorts
     * before "14:30".
     */
    static String hm(Calendar c) {
        return String.format(Locale.ROOT, "%02d:%02d",
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** 0 = dimanche ... 6 = samedi. */
    static int weekday(Calendar c) { return c.get(Calendar.DAY_OF_WEEK) - 1; }

    /**
     * A rule with no days list, or an empty one, matches every weekday; entries that are not
     * integers read as -1 and never match.
     */
    static boolean hasDay(JSONObject r, int weekday) {
        JSONArray days = r.optJSONArray("days");
        if (days == null || days.length() == 0) return true;
        for (int i = 0; i < days.length(); i++) if (days.optInt(i, -1) == weekday) return true;
        return false;
    }

    /** Date du jour (si précisée) + jours de semaine + plage horaire. */
    static boolean conditionsOk(JSONObject r, Calendar now) {
        String date = r.optString("date", "");
        // The literal "null" counts as unset, like an empty string; both bounds below are
        // inclusive, so with before "18:00" the minute 18:00 passes and 18:01 fails.
        if (!date.isEmpty() && !"null".equals(date) && !date.equals(dayKey(now))) return false;

        if (!hasDay(r, weekday(now))) return false;

        String t = hm(now);
        String after = r.optString("after", "");
        String before = r.optString("before", "");
        if (!after.isEmpty() && !"null".equals(after) && t.compareTo(after) < 0) return false;
        if (!before.isEmpty() && !"null".equals(before) && t.compareTo(before) > 0) return false;
        return true;
    }

    private static boolean empty(String s) { return s == null || s.isEmpty() || "null".equals(s); }

    /** Clé de "déjà déclenché" : une seule fois si la tâche ne se répète pas
     * (date précise, ou horaire sans jour récurrent), sinon une fois par jour. */
    static String firedKey(JSONObject r, Calendar now) {
        // A rule with a date, or a time rule without days, returns "once"; anything else returns
        // today's key, so a recurring rule fired today is armed again tomorrow once the key no
        // longer matches.
        JSONArray days = r.optJSONArray("days");
        boolean noDays = days == null || days.length() == 0;
        if (!empty(r.optString("date", "")) ||
                ("time".equals(r.optString("type")) && noDays)) return "once";
        return dayKey(now);
    }

    static boolean alreadyFired(JSONObject state, JSONObject task, Calendar now) {
        String k = obj(state, "fired").optString(task.optString("id"), "");
        // A stored "once" blocks for good; a day key blocks only while it equals today's key.
        // Callers pass only tasks that carry a rule, since firedKey reads it.
        return !k.isEmpty() && (k.equals("once") || k.equals(firedKey(task.optJSONObject("rule"), now)));
    }

    /**
     * The label is the grouping key in onPosition, so rules of the same type whose places share a
     * name end up in one notification; an unknown place reads as "destination".
     */
    static String groupLabel(JSONObject r, JSONArray places) {
        JSONObject p = placeById(places, r.optString("place"));
        String name = p == null ? "destination" : p.optString("name");
        switch (r.optString("type")) {
            case "arrive": return "En arrivant à " + name;
            case "leave": return "En quittant " + name;
            case "approach": return "Avant d'arriver à " + name;
            default: return "Rappel";
        }
    }

    // ===== Points GPS (géofences ET position de secours) =====

    static void onPosition(Context c, double lat, double lng) {
        JSONArray places = places(c);
        JSONArray tasks = tasks(c);
        JSONObject state = state(c);
        Calendar now = Calendar.getInstance();
        // init is written only after a pass completes, so on the first fix no entry or exit is
        // reported and the inside flags are just seeded from the current position.
        boolean first = !state.optBoolean("init", false);

        JSONObject at = obj(state, "at");                 // dans le lieu ?
        JSONObject inRing = obj(state, "inRing");         // dans la couronne ?
        JSONObject outside = obj(state, "outside");       // certain d'être hors cercle ?
        JSONObject left = obj(state, "left");             // moment du dernier départ
        // Task id to "once" or a day key, shared with onTime.
        JSONObject fired = obj(state, "fired");

        List<String> leftPlaces = new ArrayList<>();
        List<String> enteredPlaces = new ArrayList<>();

        try {
            // 1) Entrées/sorties des cercles "en position"
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                String id = p.optString("id");
                // Radius defaults to 200 m and is used as stored, without the 100 m minimum Zones
                // applies to geofence circles.
                boolean inside = dist(p, lat, lng) <= p.optDouble("radius", 200);
                boolean was = at.optBoolean(id, false);
                if (!first && inside && !was) enteredPlaces.add(id);
                if (!first && !inside && was) {
                    leftPlaces.add(id);
                    // Epoch milliseconds of this exit, read by approach rules whose "from" names
                    // this place.
                    left.put(id, now.getTimeInMillis());
                }
                // Written after the comparison, so the next fix compares against this one; step 2
                // reads these updated flags.
                at.put(id, inside);
            }

            // 2) Rappels
            Map<String, List<String>> groups = new LinkedHashMap<>();
            Map<String, List<String>> groupIds = new LinkedHashMap<>();

            for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.getJSONObject(i);
                if (t.optBoolean("done") || t.optBoolean("deleted")) continue;
                JSONObject r = t.optJSONObject("rule");
                if (r == null) continue;
                String type = r.optString("type");
                JSONObject place = placeById(places, r.optString("place"));
                // Time rules belong to onTime; a rule whose place is no longer in the list is
                // skipped.
                if ("time".equals(type) || place == null) continue;
                String pid = place.optString("id");
                String tid = t.optString("id");

                // Conditions and the fired mark are checked up front, but for approach rules the
                // ring state below is updated even when not armed.
                boolean armed = conditionsOk(r, now) && !alreadyFired(state, t, now);
                boolean fire = false;

                switch (type) {
                    case "leave":
                        if (leftPlaces.contains(pid) && armed) fire = true;
                        break;
                    case "arrive":
                        if (enteredPlaces.contains(pid) && armed) fire = true;
                        break;
                    case "approach": {
                        float d = dist(place, lat, lng);
                        boolean within = d <= r.optDouble("km", 5) * 1000.0;
                        // at was already updated in step 1, so this is whether the current fix is
                        // inside the place circle.
                        boolean wasAt = at.optBoolean(pid, false);
                        // outside is a per-task latch: set true whenever the fix is beyond the
                        // ring, cleared on entering the place, or on a first fix already inside
                        // it, so after an arrival the ring must be left again before the task can
                        // fire.
                        if (enteredPlaces.contains(pid) || (first && wasAt)) outside.put(tid, false);
                        if (!within) outside.put(tid, true);
                        inRing.put(tid, within);
                        // Départ : limité à 12 h ; sans départ, rappel
                        // classique dès parution dans la couronne.
                        String from = r.optString("from", "");
                        // A from place never left reads 0 and fails. Leaving it at 08:00, a fix at
                        // 19:00 passes and one at 21:00 fails, since 08:00 plus 12 h is 20:00.
                        boolean fromOk = empty(from)
                                || left.optLong(from, 0) > now.getTimeInMillis() - FROM_WINDOW_MS;
                        // With km 5, a fix 7 km out sets the latch; a later fix 4 km out, not
                        // inside the place circle, with the conditions met, fires.
                        if (within && !wasAt && outside.optBoolean(tid, false) && fromOk && armed) fire = true;
                        // Si on est encore dans la couronne au lancement, on ne
                        // déclenche qu'après un vrai cycle dehors → dans (géré
                        // par la mémoire d'état ci-dessus).
                        break;
                    }
                }
                if (fire) {
                    // Recorded before notifying, so the state saved below already blocks a repeat
                    // on the next fix.
                    fired.put(tid, firedKey(r, now));
                    String g = groupLabel(r, places);
                    // LinkedHashMap keeps labels in the order their first task appeared; the two
                    // maps share keys so texts and ids stay aligned.
                    if (!groups.containsKey(g)) { groups.put(g, new ArrayList<String>()); groupIds.put(g, new ArrayList<String>()); }
                    groups.get(g).add(t.optString("text"));
                    groupIds.get(g).add(tid);
                }
            }
            // Saved only when the whole pass succeeds; an exception skips the save and keeps the
            // previous state.
            state.put("init", true);
            saveState(c, state);

            for (Map.Entry<String, List<String>> e : groups.entrySet()) {
                Notifier.showGroup(c, e.getKey(), e.getValue(), groupIds.get(e.getKey()), "rappel");
            }
            // Status string for display: the labels that fired, or a plain receipt.
            Store.prefs(c).edit().putString("last_event",
                    groups.isEmpty() ? "Position reçue"
                            : "Rappel : " + String.join(", ", groups.keySet())).apply();
        } catch (Exception e) {
            Store.prefs(c).edit().putString("last_event", "Erreur : " + e.getMessage()).apply();
        }
    }

    // ===== Rappels "à l'heure" =====

    static void onTime(Context c) {
        JSONArray tasks = tasks(c);
        JSONObject state = state(c);
        JSONObject fired = obj(state, "fired");
        Calendar now = Calendar.getInstance();
        List<String> due = new ArrayList<>();
        List<String> dueIds = new ArrayList<>();
        try {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.getJSONObject(i);
                JSONObject r = t.optJSONObject("rule");
                if (t.optBoolean("done") || t.optBoolean("deleted") || r == null) continue;
                if (!"time".equals(r.optString("type"))) continue;
                String at = r.optString("at", "");
                if (empty(at)) continue;
                String date = r.optString("date", "");
                // A dated rule runs only on its own day.
                if (!empty(date) && !date.equals(dayKey(now))) continue;
                JSONArray days = r.optJSONArray("days");
                boolean noDays = days == null || days.length() == 0;
                // Weekdays are checked only for undated rules that list days.
                if (empty(date) && !noDays && !hasDay(r, weekday(now))) continue;
                // Fires at or after the set time, so a late wake-up still delivers: at "08:30",
                // woken at 08:47, it fires. A one-digit hour ("8:30") is padded to match the clock.
                if (hm(now).compareTo(at.indexOf(':') == 1 ? "0" + at : at) < 0) continue;
                if (alreadyFired(state, t, now)) continue;
                // Same key as firedKey gives for a time rule: a day key when undated with days,
                // "once" otherwise.
                fired.put(t.optString("id"), (empty(date) && !noDays) ? dayKey(now) : "once");
                due.add(t.optString("text"));
                dueIds.add(t.optString("id"));
            }
            // On an exception the marks set in this pass are not saved and the tasks are tried
            // again on the next wake.
            saveState(c, state);
        } catch (Exception e) {
            // rien : on réessaiera au prochain réveil
        }
        if (!due.isEmpty()) Notifier.showGroup(c, "Rappel", due, dueIds, "rappel");
        // Rescheduled even when nothing was due, so the next alarm follows task changes.
        Alarms.schedule(c); // replanifie la prochaine heure
    }

    /** Prochain moment (en millisecondes) où une tâche "à l'heure" devrait
     * déclencher, ou -1 s'il n'y en a aucune. */
    static long nextTime(Context c) {
        JSONArray tasks = tasks(c);
        long best = -1;
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t == null || t.optBoolean("done") || t.optBoolean("deleted")) continue;
            JSONObject r = t.optJSONObject("rule");
            if (r == null || !"time".equals(r.optString("type"))) continue;
            String at = r.optString("at", "");
            if (empty(at)) continue;
            // Accepts "8:30" as well as "08:30", since Integer.parseInt ignores the padding.
            String[] hm = r.optString("at").split(":");
            // Today plus seven more days covers every weekday set: at "08:30" with days [1] on a
            // Monday at 09:00, today is already past, so the loop reaches add = 7, the next
            // Monday.
            for (int add = 0; add < 8; add++) {
                Calendar candidate = (Calendar) now.clone();
                candidate.add(Calendar.DAY_OF_MONTH, add);
                candidate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                candidate.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                candidate.set(Calendar.SECOND, 0);
                candidate.set(Calendar.MILLISECOND, 0);
                // Strictly after now, so a task whose minute has just come is not returned again.
                if (!candidate.after(now)) continue;
                String date = r.optString("date", "");
                if (!empty(date) && !dayKey(candidate).equals(date)) continue;
                if (empty(date) && !hasDay(r, weekday(candidate))) continue;
                // Keeps the earliest first match across all tasks; stays -1 when none has one.
                if (best < 0 || candidate.getTimeInMillis() < best) best = candidate.getTimeInMillis();
                break;
            }
        }
        return best;
    }

    /**
     * True when any live task has a non-time rule, even one whose place is missing; Zones and
     * Tracker use it to decide whether to watch position at all.
     */
    static boolean anyLocationTask(Context c) {
        JSONArray tasks = tasks(c);
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t == null || t.optBoolean("done") || t.optBoolean("deleted")) continue;
            JSONObject r = t.optJSONObject("rule");
            if (r != null && !"time".equals(r.optString("type"))) return true;
        }
        return false;
    }
}
