package com.zalbetix.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Actions sur la notification, sans ouvrir l'application :
 *  - DONE  : ferme/efface la notification, marque la tâche faite.
 *  - SNOOZE: ferme la notification, la redonne après le délai de report réglé.
 *  - AGAIN : déclenchée par l'alarme de report → refait la notification.
 * Les ids des tâches faites sont gardés dans « done_ids » et transmis à l'app
 * par le plugin.
 */
public class ActionReceiver extends BroadcastReceiver {
    static final String DONE   = "com.zalbetix.reminder.DONE";
    static final String SNOOZE = "com.zalbetix.reminder.SNOOZE";
    static final String AGAIN  = "com.zalbetix.reminder.AGAIN";

    @Override public void onReceive(Context ctx, Intent in) {
        Context c = ctx.getApplicationContext();
        String action = in.getAction();
        String title = in.getStringExtra("title");
        ArrayList<String> texts = in.getStringArrayListExtra("texts");
        ArrayList<String> ids = in.getStringArrayListExtra("ids");
        // All three actions need the title, texts and ids extras. A broadcast missing any of them
        // is dropped with no effect.
        if (title == null || texts == null || ids == null) return;

        if (DONE.equals(action)) {
            // Tasks are flagged and their ids stored in done_ids before emitDone runs, so the
            // plugin has ids to send when it flushes.
            markDone(c, ids);
            Notifier.cancel(c, title);
            ReminderPlugin.emitDone(); // prévient l'app si le plugin est chargé
        } else if (SNOOZE.equals(action)) {
            Notifier.cancel(c, title);
            // Replanifier la même notification dans LE délai réglé par l'utilisateur
            Intent again = new Intent(c, ActionReceiver.class).setAction(AGAIN)
                .putExtra("title", title).putStringArrayListExtra("texts", texts)
                .putStringArrayListExtra("ids", ids);
            // Request code idFor(title) * 10 + 3 stays apart from the DONE (+1) and SNOOZE (+2)
            // codes used for the same title. Snoozing the same title again replaces the pending
            // alarm instead of adding one.
            PendingIntent pi = PendingIntent.getBroadcast(c,
                    Notifier.idFor(title) * 10 + 3, again,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // Elapsed-realtime clock, so changing the wall clock does not move the snooze. For
            // example, snoozeMin 5 gives now + 300 000 ms.
            long at = SystemClock.elapsedRealtime() + Store.snoozeMin(c) * 60_000L;
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
        } else if (AGAIN.equals(action)) {
            // On ne re-rappelle que les tâches qui sont TOUJOURS actives (pas faites ni annulées).
            JSONArray all = RuleEngine.tasks(c);
            ArrayList<String> activeTexts = new ArrayList<>();
            ArrayList<String> activeIds = new ArrayList<>();
            for (int k = 0; k < all.length(); k++) {
                JSONObject o = all.optJSONObject(k);
                if (o == null) continue;
                // Tasks finished or deleted since the snooze are left out. If none remain, nothing
                // is shown.
                if (ids.contains(o.optString("id")) && !o.optBoolean("done") && !o.optBoolean("deleted")) {
                    activeTexts.add(o.optString("text")); activeIds.add(o.optString("id"));
                }
            }
            if (!activeIds.isEmpty()) Notifier.showGroup(c, title, activeTexts, activeIds, "report");
        }
    }

    /** Marque en local + mémorise les ids à transmettre à l'app. */
    static void markDone(Context c, ArrayList<String> ids) {
        try {
            JSONArray arr = RuleEngine.tasks(c);
            for (int k = 0; k < arr.length(); k++) {
                JSONObject o = arr.getJSONObject(k);
                // Only listed ids are flagged. A non-object entry makes getJSONObject throw, and
                // then nothing is saved.
                if (ids.contains(o.optString("id"))) o.put("done", true);
            }
            Store.prefs(c).edit().putString("rule_tasks", arr.toString()).apply();
            // conserver le lot à remonter à l'app
            JSONArray pending = new JSONArray(Store.prefs(c).getString("done_ids", "[]"));
            // Ids are appended as they come, duplicates included. The list is cleared only when
            // the plugin hands it to the app.
            for (String id : ids) pending.put(id);
            Store.prefs(c).edit().putString("done_ids", pending.toString()).apply();
        } catch (Exception ignored) {}
    }
}
