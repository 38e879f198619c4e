package com.zalbetix.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Rappels horaires même application fermée. On planifie l'alarme sur la
 * prochaine échéance ; à réception, RuleEngine traite l'échéance.
 */
public class Alarms extends BroadcastReceiver {
    static final String ACTION = "com.zalbetix.reminder.TIME";
    private static PendingIntent intent(Context c) {
        // Fixed request code 7 means at most one pending time alarm; each schedule replaces it.
        return PendingIntent.getBroadcast(c, 7,
                new Intent(c, Alarms.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** (Re)planifie l'alarme sur la prochaine échéance, ou l'annule. */
    static void schedule(Context ctx) {
        Context c = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Cancel first, so a nextTime of zero or less leaves no stale alarm behind.
        am.cancel(intent(c));
        long at = RuleEngine.nextTime(c);
        if (at <= 0) return;
        // From API 31, exact alarms need a permission. Without it, an inexact alarm is set
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // Repli sans permission exacte (peut être légèrement retardé).
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent(c));
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent(c));
        }
    }

    @Override public void onReceive(Context ctx, Intent in) {
        // The alarm only hands the due time to RuleEngine.
        RuleEngine.onTime(ctx.getApplicationContext());
    }
}
