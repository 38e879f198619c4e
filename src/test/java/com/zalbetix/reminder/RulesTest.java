/*
 * Checks the pieces beneath the jobs one at a time. RuleEngine's condition, fired-key and
 * next-alarm rules are tested on hand-built JSON and fixed calendars. Its place handling is fed
 * positions through onPosition, with the timestamps in its saved state edited in between.
 * Tracker's notion of being near, Notifier's texts and its history cap, and Engine's phase steps
 * are each tested on their own. Tasks and places are written straight into the Store preferences
 * that these classes read.
 */
package com.zalbetix.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Takes a 1-based month and passes month − 1 to Calendar; clear() zeroes the seconds and
     * milliseconds, so times compare to the minute.
     */
    private static Calendar day(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min);
        return c;
    }

    private void store(String key, String json) { Store.prefs(app).edit().putString(key, json).commit(); }
    private int shown() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size(); }

    @Test public void conditionsCheckDateWeekdayAndInclusiveHours() throws Exception {
        // 16 December 2026 is a Wednesday, which the rule's weekday list gives as 3.
        Calendar wed = day(2026, 12, 16, 18, 0);
        assertTrue(RuleEngine.conditionsOk(new JSONObject("{\"date\":\"2026-12-16\",\"days\":[3],\"after\":\"08:00\",\"before\":\"18:00\"}"), wed));
        // The string "null" as a date and an empty days list both impose no limit, and "after" is
        // inclusive at 18:00.
        assertTrue(RuleEngine.conditionsOk(new JSONObject("{\"date\":\"null\",\"days\":[],\"after\":\"18:00\"}"), wed));
        assertFalse(RuleEngine.conditionsOk(new JSONObject("{\"date\":\"2026-12-17\"}"), wed));
        // A non-numeric entry in days does not throw; it just does not match.
        assertFalse(RuleEngine.conditionsOk(new JSONObject("{\"days\":[1,2,\"x\"]}"), wed));
        // "before" is inclusive too: 18:00 passes "before 18:00" but fails "before 17:59".
        assertFalse(RuleEngine.conditionsOk(new JSONObject("{\"before\":\"17:59\"}"), wed));
        assertFalse(RuleEngine.conditionsOk(new JSONObject("{\"after\":\"18:01\"}"), wed));
    }

    @Test public void firedKeysBlockOnceForGoodAndDailyForTheDay() throws Exception {
        Calendar wed = day(2026, 12, 16, 9, 0), thu = day(2026, 12, 17, 9, 0);
        // A dated rule, or a time rule without days, gets the key "once"; a time rule with days,
        // or an undated place rule, gets the day's key.
        assertEquals("once", RuleEngine.firedKey(new JSONObject("{\"type\":\"arrive\",\"date\":\"2026-12-16\"}"), wed));
        assertEquals("once", RuleEngine.firedKey(new JSONObject("{\"type\":\"time\"}"), wed));
        assertEquals("2026-12-16", RuleEngine.firedKey(new JSONObject("{\"type\":\"time\",\"days\":[3]}"), wed));
        assertEquals("2026-12-16", RuleEngine.firedKey(new JSONObject("{\"type\":\"leave\"}"), wed));

        // The fired map holds, for each task id, the key stored when it last fired.
        JSONObject state = new JSONObject("{\"fired\":{\"d\":\"2026-12-16\",\"o\":\"once\"}}");
        JSONObject daily = new JSONObject("{\"id\":\"d\",\"rule\":{\"type\":\"leave\"}}");
        JSONObject once = new JSONObject("{\"id\":\"o\",\"rule\":{\"type\":\"leave\"}}");
        // A daily key blocks the task only on the day it names; "once" blocks it on every later
        // day.
        assertTrue(RuleEngine.alreadyFired(state, daily, wed));
        assertFalse(RuleEngine.alreadyFired(state, daily, thu));
        assertTrue(RuleEngine.alreadyFired(state, once, thu));
    }

    @Test public void nextTimeTakesTheEarliestOpenTaskWithinEightDays() {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar later = (Calendar) tomorrow.clone();
        later.add(Calendar.DAY_OF_MONTH, 20);
        // The done task at 00:00 and the arrive rule carrying an "at" would both come earlier than
        // 07:30, so the result shows that both are skipped.
        store("rule_tasks", "[{\"id\":\"x\",\"done\":true,\"rule\":{\"type\":\"time\",\"at\":\"00:00\"}},"
                + "{\"id\":\"f\",\"rule\":{\"type\":\"time\",\"at\":\"01:00\",\"date\":\"" + RuleEngine.dayKey(later) + "\"}},"
                + "{\"id\":\"w\",\"rule\":{\"type\":\"time\",\"at\":\"07:30\",\"days\":[" + RuleEngine.weekday(tomorrow) + "]}},"
                + "{\"id\":\"p\",\"rule\":{\"type\":\"arrive\",\"at\":\"00:00\"}}]");
        tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH), 7, 30, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), RuleEngine.nextTime(app));
        // A date 21 days away lies outside the eight-day window, so no time is found and -1 is
        // returned.
        store("rule_tasks", "[{\"id\":\"f\",\"rule\":{\"type\":\"time\",\"at\":\"01:00\",\"date\":\"" + RuleEngine.dayKey(later) + "\"}}]");
        assertEquals(-1, RuleEngine.nextTime(app));
    }

    @Test public void placeRulesNeedARealEntryAndApproachFromALeftPlaceOnlyWithin12Hours() throws Exception {
        // Adds an office, "o", at latitude 49.3 with no radius given.
        store("places", JobsTest.PLACES.replace("]", ",{\"id\":\"o\",\"name\":\"Bureau\",\"lat\":49.3,\"lng\":2.35}]"));
        store("rule_tasks", "[{\"id\":\"a\",\"text\":\"Pain\",\"rule\":{\"type\":\"arrive\",\"place\":\"m\"}},"
                + "{\"id\":\"p\",\"text\":\"Lait\",\"rule\":{\"type\":\"approach\",\"place\":\"m\",\"from\":\"o\"}}]");
        // With no earlier position outside, starting inside the place is not treated as an
        // arrival.
        RuleEngine.onPosition(app, JobsTest.HOME, 2.35); // starting inside fires nothing
        RuleEngine.onPosition(app, 49.3, 2.35);          // at the office
        assertEquals(0, shown());
        RuleEngine.onPosition(app, JobsTest.FAR, 2.35);  // left the office now
        JSONObject s = RuleEngine.state(app);
        // Backdating the office departure to 13 hours ago puts it outside the 12-hour limit, so
        // entering the ring then fires no approach.
        s.getJSONObject("left").put("o", System.currentTimeMillis() - 13 * 3600_000L);
        RuleEngine.saveState(app, s);
        RuleEngine.onPosition(app, JobsTest.RING, 2.35);
        assertEquals(0, shown());

        RuleEngine.onPosition(app, JobsTest.FAR, 2.35);
        s = RuleEngine.state(app);
        // At 11 hours the departure counts, so the ring fires the approach and the next entry into
        // the place fires the arrival: two notifications.
        s.getJSONObject("left").put("o", System.currentTimeMillis() - 11 * 3600_000L);
        RuleEngine.saveState(app, s);
        RuleEngine.onPosition(app, JobsTest.RING, 2.35);
        RuleEngine.onPosition(app, JobsTest.HOME, 2.35);
        assertEquals(2, shown());
        assertEquals("Rappel : En arrivant à Maison", Store.lastEvent(app));
    }

    @Test public void nearSomethingCountsTheMarginButNotTheInside() {
        store("places", JobsTest.PLACES);
        store("rule_tasks", "[{\"id\":\"a\",\"rule\":{\"type\":\"arrive\",\"place\":\"m\"}}]");
        Location l = new Location("fused");
        l.setLongitude(2.35);
        l.setLatitude(JobsTest.NEAR);
        // NEAR, about 1 km out, lies in the margin round the 200 m circle, so it counts as near.
        assertTrue(Tracker.nearSomething(app, l));
        l.setLatitude(JobsTest.HOME);
        assertFalse(Tracker.nearSomething(app, l));
        l.setLatitude(JobsTest.RING);
        // RING, about 3 km out, is beyond the margin of an arrive-only place.
        assertFalse(Tracker.nearSomething(app, l));
        store("rule_tasks", "[{\"id\":\"p\",\"rule\":{\"type\":\"approach\",\"place\":\"m\",\"km\":5}}]");
        // An approach rule with a 5 km ring makes the same point near.
        assertTrue(Tracker.nearSomething(app, l));
    }

    @Test public void notifierTextsNameEightTasksAndHistoryKeeps300() throws Exception {
        List<String> tasks = new ArrayList<>();
        for (int i = 1; i <= 11; i++) tasks.add("t" + i);
        // Eight names are joined with " · "; the rest are counted, so 11 tasks leave 3.
        assertEquals("t1 · t2 · t3 · t4 · t5 · t6 · t7 · t8 · et 3 autre(s)", Notifier.body(tasks));
        assertEquals("En quittant Maison. N’oubliez pas : t1, t2, t3, t4, t5, t6, t7, t8, et 3 autre(s) tâche(s).",
                Notifier.speech("En quittant Maison", tasks));
        // 301 records are written, and only the newest 300 are kept, so the oldest, "n0", is
        // dropped and "n1" comes first.
        for (int i = 0; i < 301; i++) Notifier.record(app, "rappel", "Rappel", List.of("n" + i));
        JSONArray history = new JSONArray(Store.prefs(app).getString("history", "[]"));
        assertEquals(300, history.length());
        assertEquals("n1", history.getJSONObject(0).getJSONArray("tasks").getString(0));
    }

    @Test public void engineNotifiesOncePerTripHomeAndOnlyWithTasks() {
        assertFalse(Engine.step(Engine.AWAY, Engine.ENTER_RING, 0, false).notify);        // RG-01
        // Entering the ring while away with 2 tasks and false as the last argument notifies and
        // moves to NOTIFIED.
        Engine.Decision d = Engine.step(Engine.AWAY, Engine.ENTER_RING, 2, false);
        assertTrue(d.notify);
        assertEquals(Engine.NOTIFIED, d.phase);
        assertFalse(Engine.step(Engine.NOTIFIED, Engine.ENTER_RING, 2, false).notify);    // RG-02
        // Once NOTIFIED, LEAVE_OFFICE does not reset the phase, so the trip gives no second
        // reminder.
        assertEquals(Engine.NOTIFIED, Engine.step(Engine.NOTIFIED, Engine.LEAVE_OFFICE, 2, true).phase);
        // With true as the last argument, the same entry notifies from RETURNING but not from
        // AWAY.
        assertFalse(Engine.step(Engine.AWAY, Engine.ENTER_RING, 2, true).notify);
        assertTrue(Engine.step(Engine.RETURNING, Engine.ENTER_RING, 2, true).notify);
        // Arriving home ends the trip in AT_HOME, even with no tasks.
        assertEquals(Engine.AT_HOME, Engine.step(Engine.NOTIFIED, Engine.ARRIVE_HOME, 0, true).phase);
    }
}
