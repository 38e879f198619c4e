/*
 * Capacitor bridge between the web app and the native reminder code. The app pushes its places,
 * settings and tasks into Store preferences through configure and setTasks; each write, like each
 * permission result and resume, re-registers the zones through Zones.register. Ids marked done
 * from a notification wait under "done_ids" until flushDone can send them as a "tasksDone" event.
 * Other methods report permission status, open system settings, trigger a test reminder, return
 * the history and speak text.
 */
package com.zalbetix.reminder;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@CapacitorPlugin(
    name = "Reminder",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "background", strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    })
public class ReminderPlugin extends Plugin {

    // This stays null until load runs, so emitDone does nothing before that and the ids wait in
    // preferences.
    private static ReminderPlugin instance;

    @Override public void load() {
        instance = this;
        Notifier.channels(getContext());
        Zones.register(getContext());
    }
    @Override protected void handleOnResume() { super.handleOnResume(); Zones.register(getContext()); flushDone(); }
    @Override protected void handleOnStart() { super.handleOnStart(); flushDone(); }

    static void emitDone() { if (instance != null) instance.flushDone(); }

    private void flushDone() {
        String ids = Store.prefs(getContext()).getString("done_ids", "[]");
        if ("[]".equals(ids)) return;
        // Without a listener the ids are kept for a later resume or start, not dropped.
        if (!hasListeners("tasksDone")) return;
        // The store is cleared before notifying. If the saved string can't be parsed, the event
        // goes out without "ids" and those ids are lost.
        Store.prefs(getContext()).edit().putString("done_ids", "[]").apply();
        JSObject o = new JSObject();
        try { o.put("ids", new JSONArray(ids)); } catch (Exception ignored) {}
        notifyListeners("tasksDone", o, true);
    }

    @PluginMethod public void openAlarmSettings(PluginCall call) {
        // The exact-alarm settings screen exists only from Android 12. On older versions the call
        // simply resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.fromParts("package", getContext().getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }

    // ─── configuration envoyée par l'app ────────────────────────────────────
    @PluginMethod public void configure(PluginCall call) {
        JSArray places = call.getArray("places");
        // The defaults are voice on, sound on and a 5-minute snooze. Boolean.TRUE.equals turns a
        // null value into false instead of throwing.
        Store.prefs(getContext()).edit()
            .putString("places", places == null ? "[]" : places.toString())
            .putBoolean("voice", Boolean.TRUE.equals(call.getBoolean("voice", true)))
            .putBoolean("sound", Boolean.TRUE.equals(call.getBoolean("sound", true)))
            .putInt("snooze_min", call.getInt("snoozeMin", 5))
            .apply();
        Zones.register(getContext());
        call.resolve();
    }

    @PluginMethod public void setTasks(PluginCall call) {
        JSArray tasks = call.getArray("tasks");
        // This replaces the whole task list, including done flags that ActionReceiver wrote
        // locally.
        Store.prefs(getContext()).edit()
            .putString("rule_tasks", tasks == null ? "[]" : tasks.toString())
            .apply();
        Zones.register(getContext());
        call.resolve();
    }

    // ─── état ───────────────────────────────────────────────────────────────
    private String state(String alias) {
        // Before Android 13 there is no runtime notification permission, so the system's
        // notification switch decides the answer.
        if ("notifications".equals(alias) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "granted" : "denied";
        // Before Android 10 background location is not a separate permission and follows
        // foreground location.
        if ("background".equals(alias) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return state("location");
        PermissionState s = getPermissionState(alias);
        if (s == PermissionState.GRANTED) return "granted";
        if (s == PermissionState.DENIED) return "denied";
        // Any state other than granted or denied is reported as "prompt".
        return "prompt";
    }

    private JSObject statusObject() {
        Context ctx = getContext();
        JSObject o = new JSObject();
        o.put("location", state("location"));
        o.put("background", state("background"));
        o.put("notifications", state("notifications"));
        // Actif seulement si réglé ET si la surveillance est possible.
        o.put("active", Store.prefs(ctx).getBoolean("active", false) && Zones.canWatch(ctx));
        o.put("phase", "away");
        // Exact alarms need no permission below Android 12, so they count as allowed there.
        o.put("exactAlarms", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms());
        o.put("lastEvent", Store.lastEvent(ctx));
        return o;
    }

    @PluginMethod public void status(PluginCall call) { call.resolve(statusObject()); }

    @PluginMethod @Override
    public void requestPermissions(PluginCall call) {
        String step = call.getString("step", "location");
        if ("background".equals(step)) {
            // Background location can only be asked for once foreground location is granted, so
            // this step asks for location first.
            if (!"granted".equals(state("location"))) {
                requestPermissionForAlias("location", call, "permCallback");
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { requestPermissionForAlias("background", call, "permCallback"); return; }
        }
        if ("notifications".equals(step) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Avant Android 13, pas de demande à l'exécution : aller aux réglages.
            openAppSettings();
            // Here the call resolves right away with the current state, before the user acts in
            // settings.
            call.resolve(statusObject());
            return;
        }
        requestPermissionForAlias(step, call, "permCallback");
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        // Zones are registered again so a newly granted permission takes effect immediately.
        Zones.register(getContext());
        call.resolve(statusObject());
    }

    private void openAppSettings() {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }

    @PluginMethod public void openSettings(PluginCall call) {
        openAppSettings();
        call.resolve();
    }

    // ─── essai : déclenche un vrai rappel local ─────────────────────────────
    @PluginMethod public void test(PluginCall call) {
        List<String> tasks = new ArrayList<>();
        // A bad element stops the loop, and the tasks read so far are kept.
        try { JSArray a = call.getArray("tasks"); for (int i = 0; a != null && i < a.length(); i++) tasks.add(a.getString(i)); }
        catch (Exception ignored) {}
        // Without notification permission on Android 13+, the test is still spoken and then
        // rejected.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Notifier.speak(getContext(), Notifier.speech("Essai", tasks), null);
            call.reject("Autorisez les notifications pour voir le rappel.");
            return;
        }
        List<String> ids = new ArrayList<>();
        // The ids are synthetic, built from positions: essai-0, essai-1, and so on.
        for (int i = 0; i < tasks.size(); i++) ids.add("essai-" + i);
        // With an empty task list showGroup does nothing, yet the call still resolves.
        Notifier.showGroup(getContext(), "Essai du rappel", tasks, ids, "test");
        call.resolve();
    }

    @PluginMethod public void history(PluginCall call) {
        JSObject o = new JSObject();
        try { o.put("items", new JSONArray(Store.prefs(getContext()).getString("history", "[]"))); }
        catch (Exception e) { o.put("items", new JSArray()); }
        call.resolve(o);
    }

    @PluginMethod public void speak(PluginCall call) {
        Notifier.speak(getContext(), call.getString("text", ""), null);
        call.resolve();
    }
}
