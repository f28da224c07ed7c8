/*
 * Checks the alarm-to-notification path against BackendStandIn under Robolectric. fireAlarm sends
 * the slot's discovery PendingIntent and idles the main looper, so NotificationReceiver enqueues
 * NotificationWorker, which the test WorkManager runs at once; the test then reads what was
 * posted. setUp starts a fresh backend and grants POST_NOTIFICATIONS before each test. Individual
 * tests then turn the backend's switch off, deny the permission, or run the worker directly with
 * old input, and expect nothing posted.
 */
package app.zalvodex.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryNotificationTest {

    /**
     * Robolectric gives each test a fresh application, so permission grants and denials do not
     * carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        // WorkManager's own start-up, which the host runs from the manifest's provider; the test
        // helper then runs each work request as it is enqueued.
        Robolectric.setupContentProvider(InitializationProvider.class);
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // Stopping frees port 443, which the next test's backend binds again.
        backend.stop();
    }

    @Test
    public void alarmRunsWorkerThatPostsTheSlotsNotification() throws Exception {
        // Taken before the alarm so the stored trigger_millis can be bounded on both sides.
        long before = System.currentTimeMillis();
        fireAlarm(9);

        // Reads WorkManager's own database, because the enqueued request's worker class and input
        // data are checked directly.
        WorkSpecDao works = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao();
        List<String> ids = works.getAllWorkSpecIds();
        // Exactly one request, since the receiver enqueues once per delivery.
        assertEquals(1, ids.size());
        WorkSpec work = works.getWorkSpec(ids.get(0));
        assertEquals(NotificationWorker.class.getName(), work.workerClassName);
        // Hour 9 is sent as the zero-padded slot string "09:00".
        assertEquals("09:00", work.input.getString("hours"));
        long trigger = work.input.getLong("trigger_millis", 0);
        assertTrue(trigger >= before && trigger <= System.currentTimeMillis());
        // The receiver armed the next alarm, again aimed at NotificationReceiver.
        assertEquals(NotificationReceiver.class.getName(), shadowOf(shadowOf(
                app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(NotificationScheduler.DISCOVERY_CHANNEL_ID, n.getChannelId());
        assertEquals("کشفِ صبح", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("سه پیشنهاد تازه برای تو.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AppResources.drawable.ic_notification_icon, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Slot 9 gives /discover/9 with the utm parameters, and the intent is restricted to this
        // app's package.
        assertEquals("https://app.example/discover/9?utm_source=example-app&utm_medium=notification",
                tap.getDataString());
        assertEquals(app.getPackageName(), tap.getPackage());
    }

    @Test
    @Config(qualifiers = "fa")
    public void aPersianDeviceStillAsksForTheSlotInAsciiDigits() {
        fireAlarm(9);

        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void nothingIsPostedWhenTheSwitchIsOff() throws Exception {
        // The backend's answer now carries notification_enabled false, so nothing is posted for
        // slot 12.
        backend.setNotificationEnabled(false);
        fireAlarm(12);

        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void nothingIsPostedForAStaleRunOrWithoutPermission() {
        // 2 × 3,600,000 + 60,000 = 7,260,000 ms before now, i.e. 2 h 1 min old.
        Data stale = new Data.Builder().putString("hours", "12:00")
                .putLong("trigger_millis", System.currentTimeMillis() - 2 * 3_600_000L - 60_000L)
                .build();
        // Runs the worker directly, bypassing the receiver, which would stamp the current time
        // instead.
        TestWorkerBuilder.from(app, NotificationWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(stale).build().doWork();
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        // The second half fires a normal alarm with a fresh trigger time, so the missing
        // permission is the only reason nothing is posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        fireAlarm(12);
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    /** Delivers the alarm of this slot as the host's alarm service would. */
    private void fireAlarm(int hour) {
        try {
            // send only queues the broadcast; the idle below delivers it to the receiver on the
            // main looper.
            NotificationScheduler.buildDiscoveryPendingIntent(app, hour, 0).send();
        } catch (android.app.PendingIntent.CanceledException e) {
            // A cancelled PendingIntent fails the test instead of being declared as a checked
            // exception.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
