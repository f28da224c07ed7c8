/*
 * Launches LauncherActivity and NotificationSettingsActivity under Robolectric and checks what
 * they start, which channel and alarm they leave, and which permission they ask for. The started
 * helper pops the activity's started-intent queue newest first until it finds an action, so the
 * order of its calls matters. Exact alarms are disallowed unless a test allows them. The one test
 * that allows them restores false in finally, so later tests start from the same state.
 */
package app.zalvodex.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchOpensWebAppAndPreparesDiscovery() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // Asked before VIEW: the settings screen is started later, by a posted task, so it is
        // popped first. Asking for VIEW first would drop it.
        assertEquals("package:app.zalvodex.twa",
                started(activity, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).getDataString());
        // The launch intent has no link, so the URL comes from the manifest's default URL
        // metadata.
        assertEquals(Uri.parse("https://app.example/"), started(activity, Intent.ACTION_VIEW).getData());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(NotificationScheduler.DISCOVERY_CHANNEL_ID));

        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationReceiver.class.getName(), fired.getComponent().getClassName());
        // The next slot of the eight, strictly after now and at most three hours away.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= 3 * 3_600_000L);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The extra is the trigger hour written with two digits, e.g. an alarm at 12:00 carries
        // "12:00".
        assertEquals(String.format("%02d:00", at.get(Calendar.HOUR_OF_DAY)),
                fired.getStringExtra("hours"));
        // E.g. at 10:20 the alarm is at 12:00; 12 % 3 is 0 and the 1 h 40 min wait fits within
        // three hours.
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY) % 3);

        // The permission is not granted in this test, so the launch asks for it.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void launchFromLinkOpensThatLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/a?b=1"));
        LauncherActivity activity =
                Robolectric.buildActivity(LauncherActivity.class, link).setup().get();

        // A launch from a VIEW link opens that exact link, query string included, instead of the
        // default URL.
        assertEquals(link.getData(), started(activity, Intent.ACTION_VIEW).getData());
    }

    @Test
    public void launchWithPermissionsGrantedAsksNothingAndSetsExactAlarm() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Static shadow state outlives this test, hence the reset in finally.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        try {
            LauncherActivity activity =
                    Robolectric.buildActivity(LauncherActivity.class).setup().get();

            // With both granted, neither the permission dialog nor the settings screen is started.
            assertNull(shadowOf(activity).getLastRequestedPermission());
            assertNull(started(activity, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
            // WINDOW_EXACT shows that an exact alarm was set once exact alarms are allowed.
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, shadowOf(
                    app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getWindowLengthMs());
        } finally {
            ShadowAlarmManager.setCanScheduleExactAlarms(false);
        }
    }

    @Test
    public void iconsResolveAtTheirFixedIds() {
        // decodeResource returns null if an id in AppResources does not name a decodable image.
        assertNotNull(BitmapFactory.decodeResource(app.getResources(), AppResources.mipmap.ic_launcher));
        assertNotNull(BitmapFactory.decodeResource(
                app.getResources(), AppResources.drawable.ic_notification_icon));
    }

    @Test
    public void notificationSettingsOpensAppNotificationScreenAndFinishes() {
        NotificationSettingsActivity activity =
                Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The activity finishes itself right after starting the settings screen.
        assertTrue(activity.isFinishing());
    }

    /** The latest activity started with this action, or null; newer ones are dropped. */
    private static Intent started(Activity activity, String action) {
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        // Null once the queue is empty with no match, which the granted test relies on.
        return null;
    }
}
