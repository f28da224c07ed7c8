/*
 * Runs the discovery path once and prints what happens instead of asserting. It starts
 * BackendStandIn and launches LauncherActivity under Robolectric, then lists the activities it
 * started. Next it reads the alarm the launch armed, delivers it, and idles the main looper so the
 * receiver and the enqueued worker run. The backend is stopped in finally even if a step throws.
 */
package app.zalvodex.twa;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.testing.WorkManagerTestInitHelper;

import backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/**
 * The start command (README), not part of the test run: launches the app under Robolectric, its
 * host here, against the backend stand-in, lets the discovery alarm it set fire and WorkManager
 * run the worker, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The provider runs first and initializeTestWorkManager after it, so
            // WorkManager.getInstance in the receiver returns the test instance, which runs work
            // as soon as it is enqueued.
            Robolectric.setupContentProvider(InitializationProvider.class);
            WorkManagerTestInitHelper.initializeTestWorkManager(app);
            // The user allows notifications when the launcher asks.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // Each call removes the most recent start, so the loop empties the queue newest first.
            // For example, it prints the exact-alarm settings screen when exact alarms are not
            // allowed, then the VIEW of the web app.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + i.getAction() + " " + i.getDataString());
            }

            ShadowAlarmManager.ScheduledAlarm alarm =
                    shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
            // The slot string, e.g. "09:00", taken from the intent the alarm will deliver and
            // reused in the message below.
            String hours = shadowOf(alarm.operation).getSavedIntent().getStringExtra("hours");
            System.out.println("alarm: " + new Date(alarm.getTriggerAtMs()) + ", hours " + hours);
            // send only queues the broadcast; idle then runs the receiver, whose enqueue the test
            // WorkManager carries out at once.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();

            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // Zero means the worker posted nothing, e.g. when the backend's notification switch is
            // off.
            if (shadowOf(nm).size() == 0) {
                System.out.println("notification: none for the " + hours + " slot");
            }
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                System.out.println("notification on " + n.getChannelId() + ": "
                        + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
                        + shadowOf(n.contentIntent).getSavedIntent().getDataString());
            }
        } finally {
            backend.stop();
        }
    }
}
