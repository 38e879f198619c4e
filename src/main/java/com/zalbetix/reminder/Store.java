/*
 * Opens the app's private shared preferences and reads a few settings with their defaults.
 */
package com.zalbetix.reminder;

import android.content.Context;
import android.content.SharedPreferences;

/** Préférences et petits outils de stockage (tout reste sur le téléphone). */
final class Store {
    private static final String NAME = "iam_reminder";

    static SharedPreferences prefs(Context c) {
        // Uses the application context, so every caller reaches the same preferences file.
        return c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Voice and sound default to on, snooze to 5 minutes, and the last event to empty text.
     */
    static boolean voice(Context c) { return prefs(c).getBoolean("voice", true); }
    static boolean sound(Context c) { return prefs(c).getBoolean("sound", true); }
    static int snoozeMin(Context c) { return prefs(c).getInt("snooze_min", 5); }
    static String lastEvent(Context c) { return prefs(c).getString("last_event", ""); }
}
