package app.zalvodex.twa;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;

/** زمان‌بندی هشدارهای اعلانِ کشف در ساعت‌های {@link #DISCOVERY_TIMES}.
 *
 * همه‌ی هشدارها به {@link NotificationReceiver} می‌رسند و هر بار فقط
 * نزدیک‌ترین هشدارِ بعدی زمان‌بندی می‌شود. */
public class NotificationScheduler {

    /**
     * Channel settings such as sound are fixed once a channel with this ID exists on the device,
     * so changing them in createDiscoveryChannel takes effect only under a new ID.
     */
    static final String DISCOVERY_CHANNEL_ID = "zalvodex_discovery_v1";
    static final String DISCOVERY_CHANNEL_NAME = "\u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0646\u0645\u0648\u0646\u0647";

    /** ساعت‌های هشدار: ۰۰:۰۰، ۰۳:۰۰، ۰۶:۰۰، ۰۹:۰۰، ۱۲:۰۰، ۱۵:۰۰، ۱۸:۰۰، ۲۱:۰۰. */
    private static final int[][] DISCOVERY_TIMES = {
            {0, 0}, {3, 0}, {6, 0}, {9, 0},
            {12, 0}, {15, 0}, {18, 0}, {21, 0},
    };

    /** ساخت PendingIntent هشدارِ کشف؛ ساعت به‌صورت HH:mm در extra «hours» فرستاده می‌شود. */
    public static PendingIntent buildDiscoveryPendingIntent(Context context, int hour, int minute) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("hours", String.format(Locale.US, "%02d:%02d", hour, minute));
        // Same receiver and request code 1 for every hour give one shared PendingIntent, so each
        // scheduling replaces the pending alarm and FLAG_UPDATE_CURRENT swaps in the new "hours"
        // extra.
        return PendingIntent.getBroadcast(
                context,
                1, // stable ID for all 8 alarms
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** ساخت کانال اعلان کشف (با صدای پیش‌فرض سیستم). */
    public static void createDiscoveryChannel(Context context) {
        // Notification channels exist only from API 26; older versions have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                DISCOVERY_CHANNEL_ID,
                DISCOVERY_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(DISCOVERY_CHANNEL_NAME);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    /** زمان‌بندی هشدارِ کشفِ بعدی.
     *
     * اگر همه‌ی ساعت‌های امروز گذشته باشند، ۰۰:۰۰ فردا زمان‌بندی می‌شود.
     * هشدار دقیق یا غیردقیق — بسته به اجازه‌ی SCHEDULE_EXACT_ALARM. */
    public static void scheduleDiscovery(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        long now = System.currentTimeMillis();
        long triggerAt = -1;
        int[] triggerParts = null;

        for (int[] t : DISCOVERY_TIMES) {
            // Only the time-of-day fields are overwritten, so each candidate is today at that hour
            // in the default time zone.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, t[0]);
            cal.set(Calendar.MINUTE, t[1]);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Strictly greater: at exactly 09:00:00.000 the 09:00 slot counts as past and 12:00 is
            // picked; at 10:30 the result is 12:00 today.
            if (cal.getTimeInMillis() > now) {
                triggerAt = cal.getTimeInMillis();
                triggerParts = t;
                break;
            }
        }

        // اگر همه‌ی ۸ آلارم گذشته‌اند (مثلاً ۲۱:۰۵)، اولی را برای فردا ۰۰:۰۰ پلان کن.
        if (triggerParts == null) {
            triggerParts = DISCOVERY_TIMES[0];
            Calendar cal = Calendar.getInstance();
            // Adding to DAY_OF_YEAR rolls over month and year ends, so 31 December gives 1
            // January.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, triggerParts[0]);
            cal.set(Calendar.MINUTE, triggerParts[1]);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            triggerAt = cal.getTimeInMillis();
        }

        PendingIntent pi = buildDiscoveryPendingIntent(context, triggerParts[0], triggerParts[1]);
        // canScheduleExactAlarms exists only from API 31; the short-circuit keeps it uncalled on
        // older versions, which always take the inexact branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            // An inexact alarm may fire some time after triggerAt.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }
}
