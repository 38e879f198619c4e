/*
 * Robolectric tests that seed the app's shared preferences, start MainActivity, then drive it with
 * plugin calls and with the app's own PendingIntents. They check notifications, alarms, speech,
 * stored keys and the static fence and tracking-request maps. Every plugin answer and event lands
 * in out, so a test can read one result or the whole sequence. The looper is idled after each step
 * so posted work has run before an assertion. Preferences must be written before start so startup
 * sees them, and the static maps are emptied before each test.
 */
package com.zalbetix.reminder;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Each job from its start: the web app's calls through MainActivity's bridge, Android's events through the app's PendingIntents. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The single place m; the test latitudes below are set against its centre 48.85 and its radius
     * 200.
     */
    static final String PLACES = "[{\"id\":\"m\",\"name\":\"Maison\",\"lat\":48.85,\"lng\":2.35,\"radius\":200}]";
    /**
     * Three tasks on place m, one per place rule; the approach task fires within 5 km, so each
     * rule yields its own notification title.
     */
    static final String PLACE_TASKS = "[{\"id\":\"a\",\"text\":\"Pain\",\"rule\":{\"type\":\"arrive\",\"place\":\"m\"}},"
            + "{\"id\":\"l\",\"text\":\"Clés\",\"rule\":{\"type\":\"leave\",\"place\":\"m\"}},"
            + "{\"id\":\"p\",\"text\":\"Lait\",\"rule\":{\"type\":\"approach\",\"place\":\"m\",\"km\":5}}]";
    /**
     * At about 111 km per degree, FAR is some 22 km north, RING about 3 km (inside the 5 km ring),
     * NEAR about 1 km (outside the 200 circle) and HOME about 55 m (inside it).
     */
    static final double FAR = 49.05, RING = 48.877, NEAR = 48.859, HOME = 48.8505; // latitudes, all at lng 2.35

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every callback result in arrival order and is cleared only by a test itself, so
     * out.get(2) counts answers from the start of the test.
     */
    private final List<String> out = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    /**
     * Both maps are static, so without this a registration from one test would still be seen in
     * the next.
     */
    @Before public void clearService() {
        GeofencingClient.FENCES.clear();
        FusedLocationProviderClient.REQUESTS.clear();
    }

    private MainActivity start() {
        // The controller is kept so a test can pause and resume the same activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** A web-app call through the bridge; gives the last result, rejection or event received. */
    private String call(String method, String options) throws Exception {
        // A rejection is formatted as "rejected: " plus its message, the form the tests compare
        // against.
        controller.get().callPlugin("Reminder", method, new JSObject(options),
                (c, data, error) -> out.add(error == null ? data.toString() : "rejected: " + error));
        // Idling first lets answers posted to the main looper arrive before the result is read.
        idle();
        // This is the newest entry of out, not necessarily this call's: a call that answers
        // nothing, such as addListener, leaves an older result here, and null means nothing has
        // answered yet.
        return out.isEmpty() ? null : out.get(out.size() - 1);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * commit() writes synchronously, so a start() right after reads the value.
     */
    private void store(String key, String json) { Store.prefs(app).edit().putString(key, json).commit(); }
    private ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }
    private List<Notification> shown() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    /**
     * Gives the first shown notification with exactly this title, or null.
     */
    private Notification shown(String title) {
        for (Notification n : shown()) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        return null;
    }

    static List<String> actions(Notification n) {
        return Arrays.stream(n.actions).map(a -> a.title.toString()).toList();
    }

    static void tap(Notification n, String action) throws Exception {
        // Matches by prefix, so "Reporter" hits "Reporter 5 min"; every matching action's intent
        // is sent before the looper runs the receiver.
        for (Notification.Action a : n.actions) if (a.title.toString().startsWith(action)) a.actionIntent.send();
        idle();
    }

    /** The phone's speech engine starts; gives what the app spoke. */
    private static String spoken() {
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting SUCCESS on the newest TextToSpeech instance comes before reading its last
        // spoken text; older instances are never looked at.
        shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(t).getLastSpokenText();
    }

    private static Location at(double lat) {
        // Longitude is fixed, so the distance to the place follows from the latitude difference
        // alone.
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(2.35);
        return l;
    }

    /** The service's geofence event, sent to the PendingIntent that Zones registered. */
    private void geofence(double lat) throws Exception {
        // Carries only the triggering location, with no transition type, so which rule fires
        // depends on that point and on what the app stored before.
        Zones.intent(app).send(app, 0, new Intent().putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, at(lat)));
        idle();
    }

    /** The service's location result, sent to the PendingIntent that Tracker registered. */
    private void locations(double... lats) throws Exception {
        ArrayList<Location> l = new ArrayList<>();
        for (double lat : lats) l.add(at(lat));
        // Several points go into one result in the given order, as the batch test needs.
        Tracker.intent(app).send(app, 0, new Intent().putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, l));
        idle();
    }

    /**
     * Throws if no request is registered under Tracker's intent.
     */
    private long trackerEvery() { return FusedLocationProviderClient.REQUESTS.get(Tracker.intent(app)).intervalMillis; }

    private void watchHome() {
        // Granted before start, so startup can register the watches.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        store("places", PLACES);
        store("rule_tasks", PLACE_TASKS);
        start();
    }

    /** Stores the tasks, starts the app and fires the time alarm that it set. */
    private Notification remindNow(String... texts) {
        // The current minute makes the time rule due at once; firing the next scheduled alarm
        // assumes it is this task's.
        String now = RuleEngine.hm(Calendar.getInstance());
        List<String> tasks = new ArrayList<>();
        for (String t : texts) tasks.add("{\"id\":\"" + t + "\",\"text\":\"" + t + "\",\"rule\":{\"type\":\"time\",\"at\":\"" + now + "\"}}");
        store("rule_tasks", "[" + String.join(",", tasks) + "]");
        start();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        return shown("Rappel");
    }

    @Test public void startLoadsPluginMakesChannelsAndSetsTimeAlarm() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // Dated tomorrow at 12:00, so the alarm must fall on that day even when 12:00 today is
        // still ahead.
        store("rule_tasks", "[{\"id\":\"t\",\"text\":\"Pain\",\"rule\":{\"type\":\"time\",\"at\":\"12:00\",\"date\":\"" + RuleEngine.dayKey(day) + "\"}}]");
        start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(Notifier.CH_SOUND));
        assertNotNull(nm.getNotificationChannel(Notifier.CH_SILENT));
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
        // getInstance kept the current milliseconds, so they are zeroed to match a trigger at
        // exactly 12:00:00.
        day.set(Calendar.MILLISECOND, 0);
        assertEquals(day.getTimeInMillis(), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test public void configureAndSetTasksStoreAndRegisterWatches() throws Exception {
        start();
        // Stored before any location permission: all three tasks are kept, but status is not
        // active.
        call("setTasks", "{\"tasks\":" + PLACE_TASKS + "}");
        assertEquals(3, RuleEngine.tasks(app).length());
        assertFalse(new JSONObject(call("status", "{}")).getBoolean("active"));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        call("configure", "{\"places\":" + PLACES + ",\"voice\":false,\"snoozeMin\":10}");
        assertEquals(10, Store.snoozeMin(app));
        assertFalse(Store.voice(app));
        // Sound was not passed to configure and still reads true, while voice and snooze take the
        // given values.
        assertTrue(Store.sound(app));
        assertEquals(2, GeofencingClient.FENCES.get(Zones.intent(app)).size()); // approach ring and place circle
        assertTrue(new JSONObject(call("status", "{}")).getBoolean("active"));

        call("setTasks", "{\"tasks\":[]}");
        // Clearing the tasks removes the registration entirely, so the map has no entry rather
        // than an empty list.
        assertNull(GeofencingClient.FENCES.get(Zones.intent(app)));
        assertFalse(new JSONObject(call("status", "{}")).getBoolean("active"));
    }

    @Test public void statusReportsPermissionsWatchAlarmsAndLastEvent() throws Exception {
        start();
        store("last_event", "Position reçue");
        // Compared as a whole string, so key order matters; with nothing granted or asked, each
        // permission reads prompt, and lastEvent echoes the stored last_event.
        assertEquals("{\"location\":\"prompt\",\"background\":\"prompt\",\"notifications\":\"prompt\",\"active\":false,"
                + "\"phase\":\"away\",\"exactAlarms\":false,\"lastEvent\":\"Position reçue\"}", call("status", "{}"));
    }

    @Test public void requestPermissionsAsksLocationBeforeBackgroundThenNotifications() throws Exception {
        MainActivity a = start();
        // Asking for background while location is not granted asks for fine and coarse location
        // first.
        call("requestPermissions", "{\"step\":\"background\"}");
        assertArrayEquals(new String[] { ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Each answer resolves the pending call, so out.get(0) to out.get(3) are the four requests
        // in order.
        Launch.answer(a, false);
        assertEquals("denied", new JSONObject(out.get(0)).getString("location"));

        call("requestPermissions", "{\"step\":\"background\"}");
        Launch.answer(a, true);
        assertEquals("granted", new JSONObject(out.get(1)).getString("location"));
        // Once location is granted, the same step asks for background location alone.
        call("requestPermissions", "{\"step\":\"background\"}");
        assertArrayEquals(new String[] { ACCESS_BACKGROUND_LOCATION }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        Launch.answer(a, true);
        assertEquals("granted", new JSONObject(out.get(2)).getString("background"));
        call("requestPermissions", "{\"step\":\"notifications\"}");
        assertArrayEquals(new String[] { POST_NOTIFICATIONS }, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        Launch.answer(a, true);
        assertEquals("granted", new JSONObject(out.get(3)).getString("notifications"));
    }

    @Test public void openSettingsAndAlarmSettingsStartTheirScreens() throws Exception {
        MainActivity a = start();
        call("openSettings", "{}");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:com.zalbetix.reminder", i.getDataString());
        call("openAlarmSettings", "{}");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:com.zalbetix.reminder", i.getDataString());
    }

    @Test public void testShowsTheTrialOrSpeaksAndRejectsWithoutPermission() throws Exception {
        start();
        // Without notification permission the call is rejected, yet the trial text is still spoken
        // and nothing is shown.
        assertEquals("rejected: Autorisez les notifications pour voir le rappel.", call("test", "{\"tasks\":[\"Pain\",\"Lait\"]}"));
        assertEquals("Essai. N’oubliez pas : Pain, Lait.", spoken());
        assertTrue(shown().isEmpty());

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        assertEquals("{}", call("test", "{\"tasks\":[\"Pain\",\"Lait\"]}"));
        // The snooze label shows 5 minutes, as nothing configured another value.
        assertEquals(List.of("C’est fait", "Reporter 5 min"), actions(shown("Essai du rappel")));
    }

    @Test public void historyListsEachReminderShownNewestLast() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        start();
        call("test", "{\"tasks\":[\"Pain\"]}");
        call("test", "{\"tasks\":[\"Lait\"]}");
        JSONArray items = new JSONObject(call("history", "{}")).getJSONArray("items");
        assertEquals(2, items.length());
        // Items keep the order they were shown in, so the second trial, Lait, is at index 1.
        assertEquals("Lait", items.getJSONObject(1).getJSONArray("tasks").getString(0));
        assertEquals("Essai du rappel", items.getJSONObject(1).getString("label"));
    }

    @Test public void speakSpeaksTheText() throws Exception {
        start();
        call("speak", "{\"text\":\"Bonjour\"}");
        assertEquals("Bonjour", spoken());
    }

    @Test public void tasksDoneReachesTheListenerOrWaitsForTheNextResume() throws Exception {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        start();
        call("test", "{\"tasks\":[\"Pain\"]}");
        tap(shown("Essai du rappel"), "C’est fait");
        // With no listener added, the done id waits in done_ids as a JSON array.
        assertEquals("[\"essai-0\"]", Store.prefs(app).getString("done_ids", ""));

        out.clear();
        call("addListener", "{\"eventName\":\"tasksDone\"}");
        // Adding the listener answers nothing by itself.
        assertTrue(out.isEmpty());
        // The resume delivers the waiting ids once and empties done_ids to [].
        controller.pause().resume();
        assertEquals(List.of("{\"ids\":[\"essai-0\"]}"), out);
        assertEquals("[]", Store.prefs(app).getString("done_ids", ""));

        call("test", "{\"tasks\":[\"Lait\"]}");
        tap(shown("Essai du rappel"), "C’est fait");
        // With the listener in place, the second tap's event arrives at once: out holds the resume
        // event, the test's {} answer and the new event, whose first trial task again has id
        // essai-0.
        assertEquals(List.of("{\"ids\":[\"essai-0\"]}", "{}", "{\"ids\":[\"essai-0\"]}"), out);
    }

    @Test public void timeReminderShowsDueTasksOnceAndSetsTheNextAlarm() throws Exception {
        Notification n = remindNow("Pain");
        assertEquals("Pain", n.extras.getString(Notification.EXTRA_TEXT));
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertTrue(next.triggerAtTime > System.currentTimeMillis());
        // Firing the next alarm at the same moment shows nothing new, so history keeps one entry.
        alarms().fireAlarm(next);
        idle();
        assertEquals(1, new JSONArray(Store.prefs(app).getString("history", "[]")).length());

        // At 14:30 this gives 9, written "9:00"; at 07:15 it gives 7, written "7:00".
        int hour = Math.min(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), 9); // one-digit hour, already past
        store("rule_tasks", "[{\"id\":\"h\",\"text\":\"Lait\",\"rule\":{\"type\":\"time\",\"at\":\"" + hour + ":00\"}}]");
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        // The one-digit time, earlier today and not yet shown, counts as due when the alarm fires.
        assertEquals(2, new JSONArray(Store.prefs(app).getString("history", "[]")).length());
    }

    @Test public void geofenceEventsFireArriveLeaveAndApproachThenTrackNear() throws Exception {
        watchHome();
        geofence(FAR);
        assertTrue(shown().isEmpty());
        // Inside the 5 km ring but outside the place circle, only the approach task appears.
        geofence(RING);
        assertEquals("Lait", shown("Avant d'arriver à Maison").extras.getString(Notification.EXTRA_TEXT));
        geofence(HOME);
        assertEquals("Pain", shown("En arrivant à Maison").extras.getString(Notification.EXTRA_TEXT));
        // Moving back out after being inside fires the leave task.
        geofence(FAR);
        assertEquals("Clés", shown("En quittant Maison").extras.getString(Notification.EXTRA_TEXT));
        // After the leave, the tracking request asks for a point every minute.
        assertEquals(60_000L, trackerEvery());
    }

    @Test public void locationResultsRunEachPointInOrderAndSwitchRate() throws Exception {
        watchHome();
        // Tracking starts at one point every 5 minutes.
        assertEquals(300_000L, trackerEvery());
        locations(FAR);
        // Both points in one batch are handled in turn: RING fires approach, then HOME fires
        // arrive.
        locations(RING, HOME);
        assertNotNull(shown("Avant d'arriver à Maison"));
        assertNotNull(shown("En arrivant à Maison"));
        assertEquals(300_000L, trackerEvery());
        // About 1 km out lies past the 200 circle, so leave fires and the interval becomes 60 000
        // ms.
        locations(NEAR);
        assertNotNull(shown("En quittant Maison"));
        assertEquals(60_000L, trackerEvery());
    }

    @Test public void doneFlagsTasksRemovesNotificationAndKeepsIds() throws Exception {
        tap(remindNow("Pain", "Lait"), "C’est fait");
        assertTrue(shown().isEmpty());
        // Tasks are flagged done in the stored list itself; index 1 is Lait.
        assertTrue(RuleEngine.tasks(app).getJSONObject(1).getBoolean("done"));
        // done_ids keeps both ids in the reminder's order.
        assertEquals("[\"Pain\",\"Lait\"]", Store.prefs(app).getString("done_ids", ""));
    }

    @Test public void snoozeRemindsAfterTheDelayOfTasksStillOpen() throws Exception {
        tap(remindNow("Pain", "Lait"), "Reporter");
        assertTrue(shown().isEmpty());
        // The snooze is the elapsed-realtime alarm, which sets it apart from the wall-clock time
        // alarm also scheduled.
        ShadowAlarmManager.ScheduledAlarm snooze = alarms().getScheduledAlarms().stream()
                .filter(s -> s.type == AlarmManager.ELAPSED_REALTIME_WAKEUP).findFirst().get();
        // 5 × 60 000 = 300 000 ms from the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60_000L, snooze.triggerAtTime);

        // Pain is done before the snooze fires, so the repeat lists only Lait, marked as a snoozed
        // reminder.
        ActionReceiver.markDone(app, new ArrayList<>(List.of("Pain")));
        alarms().fireAlarm(snooze);
        idle();
        Notification again = shown("Rappel");
        assertEquals("Lait", again.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Rappel reporté", again.extras.getString(Notification.EXTRA_SUB_TEXT));
    }

    @Test public void bootRegistersWatchesAndAlarmAgain() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        store("places", PLACES);
        // One arrive task and one time task: the place needs a single fence, and the time rule
        // needs an alarm.
        store("rule_tasks", "[{\"id\":\"a\",\"text\":\"Pain\",\"rule\":{\"type\":\"arrive\",\"place\":\"m\"}},"
                + "{\"id\":\"t\",\"text\":\"Lait\",\"rule\":{\"type\":\"time\",\"at\":\"12:00\"}}]");
        Zones.register(app);
        idle();
        FusedLocationProviderClient.REQUESTS.clear(); // the reboot drops the tracking request and its intent
        Tracker.intent(app).cancel();
        // The boot broadcast alone must restore the fence, the tracking request and the alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(1, GeofencingClient.FENCES.get(Zones.intent(app)).size());
        assertNotNull(FusedLocationProviderClient.REQUESTS.get(Tracker.intent(app)));
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}
