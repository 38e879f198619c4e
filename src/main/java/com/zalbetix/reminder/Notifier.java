/*
 * Builds and shows the reminder notifications, keeps a local history of them and reads them aloud
 * with the phone's text-to-speech. showGroup is the entry point: it records the reminder in
 * history, makes sure the channels exist, then posts one grouped notification whose id comes from
 * idFor(title). The notification's two buttons are broadcasts to ActionReceiver, which uses cancel
 * and the same idFor to remove it. Shared state lives in Store preferences: the sound, voice and
 * snooze settings are read each time a notification is shown, and the history is kept under
 * "history".
 */
package com.zalbetix.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Affichage des rappels. Une notification groupée par échéance avec deux
 * actions : « C'est fait » et « Reporter » (rappel après le délai réglé,
 * sans toucher à l'application). Lecture audio via TTS natif.
 */
final class Notifier {
    static final String CH_SOUND  = "rappel_son";
    static final String CH_SILENT = "rappel_silencieux";

    /** Crée les canaux de notification (Android 8+). */
    static void channels(Context ctx) {
        // Channels only exist from Android 8; on older versions the builder's priority and
        // visibility settings apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel sound = new NotificationChannel(CH_SOUND, "Rappels",
                NotificationManager.IMPORTANCE_HIGH);
        sound.setDescription("Vos tâches, au bon endroit et au bon moment.");
        sound.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        sound.enableVibration(true);
        sound.setVibrationPattern(new long[]{ 0, 350, 200, 350 });
        NotificationChannel silent = new NotificationChannel(CH_SILENT, "Rappels (sans son)",
                NotificationManager.IMPORTANCE_HIGH);
        // Passing a null sound makes this second channel silent; showGroup chooses between the two
        // channels from Store.sound at display time.
        silent.setSound(null, null);
        silent.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // This runs before every notification, and creating a channel whose id already exists does
        // not reset settings the user has changed.
        nm.createNotificationChannel(sound);
        nm.createNotificationChannel(silent);
    }

    /**
     * Gives every title the same id, from 100 to 32867, so a new reminder with the same title
     * replaces the old one. ActionReceiver derives request codes nid*10+1..3 from it, which still
     * fit in an int.
     */
    static int idFor(String title) { return 100 + (title.hashCode() & 0x7fff); }

    static String body(List<String> tasks) {
        // Shows at most eight tasks; with ten, the first eight are joined by " · " and " · et 2
        // autre(s)" is added.
        int cap = Math.min(tasks.size(), 8);
        String s = String.join(" · ", tasks.subList(0, cap));
        if (tasks.size() > cap) s += " · et " + (tasks.size() - cap) + " autre(s)";
        return s;
    }
    static String speech(String title, List<String> tasks) {
        int cap = Math.min(tasks.size(), 8);
        // This uses the same cap of eight. For the title "Essai" and tasks [a, b] the result is
        // "Essai. N’oubliez pas : a, b."
        String more = tasks.size() > cap ? ", et " + (tasks.size() - cap) + " autre(s) tâche(s)" : "";
        String lead = "Rappel".equals(title) ? "Rappel" : title;
        return lead + ". N’oubliez pas : " + String.join(", ", tasks.subList(0, cap)) + more + ".";
    }

    /** Mémorise le rappel déclenché dans l'historique local (300 derniers). */
    static void record(Context ctx, String kind, String title, List<String> tasks) {
        try {
            // If the stored string can't be parsed, the exception is caught and nothing is
            // written, so the history stays as it was.
            JSONArray arr = new JSONArray(Store.prefs(ctx).getString("history", "[]"));
            JSONObject e = new JSONObject();
            long now = System.currentTimeMillis();
            e.put("id", "a" + now + "-" + (title.hashCode() & 0xfff));
            e.put("at", now);
            e.put("kind", kind);
            e.put("label", title);
            e.put("tasks", new JSONArray(tasks));
            e.put("device", "android");
            arr.put(e);
            JSONArray trimmed = new JSONArray();
            // Keeps only the last 300 entries. With 301 entries the copy starts at index 1,
            // dropping the oldest.
            for (int i = Math.max(0, arr.length() - 300); i < arr.length(); i++) trimmed.put(arr.get(i));
            Store.prefs(ctx).edit().putString("history", trimmed.toString()).apply();
        } catch (Exception ignored) {}
    }

    private static PendingIntent action(Context ctx, String action, String title,
                                        List<String> texts, List<String> ids, int reqCode) {
        // The lists are copied into ArrayLists because the Intent extras need that type, whatever
        // List the caller passed.
        Intent i = new Intent(ctx, ActionReceiver.class).setAction(action)
                .putExtra("title", title)
                .putStringArrayListExtra("texts", new ArrayList<>(texts))
                .putStringArrayListExtra("ids", new ArrayList<>(ids));
        // PendingIntent matching ignores extras, so the request code must differ for each title.
        // Otherwise FLAG_UPDATE_CURRENT would overwrite one group's task ids with another's.
        return PendingIntent.getBroadcast(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Affiche le groupe de tâches d'une échéance (rappel lieu ou horaire). */
    static void showGroup(Context ctx, String title, List<String> tasks, List<String> ids, String kind) {
        Context app = ctx.getApplicationContext();
        // With no tasks, nothing is recorded, shown or spoken.
        if (tasks.isEmpty()) return;
        // The reminder is recorded before posting, so history keeps it even when the notification
        // is refused for lack of permission.
        record(app, kind, title, tasks);
        channels(app);
        int nid = idFor(title);
        Intent open = new Intent(app, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every reminder shares request code 3 for the tap that opens the app, since that intent
        // carries no per-reminder data.
        PendingIntent openPi = PendingIntent.getActivity(app, 3, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String heading = tasks.size() == 1 ? tasks.get(0) : tasks.size() + " choses à faire";
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle().setBigContentTitle(title);
        // The expanded view lists up to seven tasks. The collapsed text from body lists up to
        // eight.
        for (String t : tasks.subList(0, Math.min(tasks.size(), 7))) inbox.addLine("•  " + t);
        if (tasks.size() > 7) inbox.setSummaryText("et " + (tasks.size() - 7) + " autre(s)");

        NotificationCompat.Builder b = new NotificationCompat.Builder(
                app, Store.sound(app) ? CH_SOUND : CH_SILENT)
            .setSmallIcon(R.drawable.ic_stat_reminder)
            .setColor(0xFF3C54A5)
            .setContentTitle(title)
            .setContentText(tasks.size() == 1 ? heading : body(tasks))
            .setStyle(inbox)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(openPi)
            // « C'est fait » : ferme la notif sans ouvrir l'app, marque comme faite.
            .addAction(0, "C’est fait",
                action(app, ActionReceiver.DONE, title, tasks, ids, nid * 10 + 1))
            // « Reporter » : la notification revient automatiquement après le délai
            // réglé par l'utilisateur.
            .addAction(0, "Reporter " + Store.snoozeMin(app) + " min",
                action(app, ActionReceiver.SNOOZE, title, tasks, ids, nid * 10 + 2));
        if ("test".equals(kind)) b.setSubText("Essai");
        if ("report".equals(kind)) b.setSubText("Rappel reporté");

        try { NotificationManagerCompat.from(app).notify(nid, b.build()); }
        catch (SecurityException ignored) { /* autorisation notifications manquante */ }
        // Speech does not depend on whether the notification was allowed.
        if (Store.voice(app)) speak(app, speech(title, tasks), null);
    }

    static void cancel(Context ctx, String title) {
        // This only removes a notification shown under exactly the same title.
        NotificationManagerCompat.from(ctx).cancel(idFor(title));
    }

    /** Lecture vocale (TTS natif, voix du téléphone) puis onDone à la fin. */
    static void speak(Context ctx, String text, Runnable onDone) {
        Context app = ctx.getApplicationContext();
        // The one-element array lets the init callback reach the engine that the same statement
        // creates.
        final TextToSpeech[] holder = new TextToSpeech[1];
        holder[0] = new TextToSpeech(app, status -> {
            TextToSpeech tts = holder[0];
            if (status != TextToSpeech.SUCCESS) { if (onDone != null) onDone.run(); return; }
            // A negative result means the France locale is missing or unsupported, so generic
            // French is tried next.
            if (tts.setLanguage(Locale.FRANCE) < 0) tts.setLanguage(Locale.FRENCH);
            tts.setSpeechRate(0.95f);
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {} @Override public void onError(String id) { finish(); }
                @Override public void onDone(String id) { finish(); }
                // The engine is shut down after the utterance ends or fails, and only then does
                // onDone run.
                private void finish() { tts.shutdown(); if (onDone != null) onDone.run(); }
            });
            // The utterance id is needed for the progress listener to get its callbacks.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rappel");
        });
    }
}
