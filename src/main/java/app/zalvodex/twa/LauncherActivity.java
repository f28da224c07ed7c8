/*
 * Opens the web app through the superclass, then readies discovery notifications: it creates the
 * discovery channel and arms the next discovery alarm. It then posts two LauncherRunnable tasks to
 * the main looper, modes 0 and 1, which run in that order. A posted task runs only after onCreate
 * returns, so the VIEW of the web app is always started before either task runs.
 */
package app.zalvodex.twa;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** نقطه‌ی شروع برنامه: وب‌اپ را از راه کتابخانه‌ی TWA باز می‌کند و اعلان‌های کشف را آماده می‌کند. */
public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    /**
     * Request code passed to requestPermissions for the POST_NOTIFICATIONS request.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationScheduler.createDiscoveryChannel(this);
        NotificationScheduler.scheduleDiscovery(this);
        // Posting defers both steps until after onCreate, so the activity is fully created before
        // a permission dialog or settings screen appears.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new LauncherRunnable(this, 0));
        handler.post(new LauncherRunnable(this, 1));
    }

    /** Used by {@link LauncherRunnable} mode 0: asks for POST_NOTIFICATIONS on API 33+. */
    public static void requestNotificationPermission(LauncherActivity activity) {
        // Below Android 13 this permission is granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // Already granted means no dialog; LauncherActivityTest checks this by finding no
        // requested permission.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
        }
    }

    /** Used by {@link LauncherRunnable} mode 1: on API 31+, opens the exact-alarm settings of
     *  this app when exact alarms are not allowed. */
    public static void openAlarmSettings(LauncherActivity activity) {
        // canScheduleExactAlarms exists only from Android 12, so earlier versions skip the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (am != null && !am.canScheduleExactAlarms()) {
            // The package: URI limits the screen to this app, e.g. package:app.zalvodex.twa.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
    }
}
