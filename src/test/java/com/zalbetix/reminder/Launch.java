package com.zalbetix.reminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Démarrage de l'application (la part de l'hôte, pas un test) :
 * mvn -q test -Dtest=Launch -Dcalls=FICHIER. Android démarre MainActivity, puis chaque ligne
 * du fichier est un appel de l'app web, {"method": ..., "options": {...}}, ou {"tap": "C’est fait"}
 * pour toucher une action de la dernière notification. Les demandes d'autorisation sont acceptées.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Launch {
    private MainActivity activity;
    private TextToSpeech tts;

    @Test public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginCall.Callback print = (call, data, error) -> System.out.println(
                "addListener".equals(call.getMethodName()) ? "event " + call.getString("eventName", "") + " " + data
                : call.getMethodName() + (error == null ? " -> " + data : " rejected: " + error));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSObject in = new JSObject(line);
            System.out.println("> " + line);
            if (in.has("tap")) JobsTest.tap(notifications()[notifications().length - 1], in.getString("tap"));
            else activity.callPlugin("Reminder", in.getString("method"),
                    new JSObject(in.optJSONObject("options") == null ? "{}" : in.optJSONObject("options").toString()), print);
            settle();
        }
        for (Notification n : notifications())
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                    + JobsTest.actions(n));
    }

    private Notification[] notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()
                .toArray(new Notification[0]);
    }

    /** The user allows what a dialog asks, and the phone's speech engine starts when asked. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        answer(activity, true);
        TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (t != null && t != tts) {
            tts = t;
            shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            System.out.println("spoken: " + shadowOf(t).getLastSpokenText());
        }
    }

    /** Answers the permission dialog that the activity opened, as Android hands the answer back. */
    static void answer(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = asked == null ? null
                : asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (names == null) return;
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
