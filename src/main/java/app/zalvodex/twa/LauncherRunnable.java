package app.zalvodex.twa;

/**
 * Runnable that calls one of two LauncherActivity callbacks, chosen by {@link #mode}.
 */
public final class LauncherRunnable implements Runnable {
    public final int mode; // 0 for requestNotificationPermission, otherwise openAlarmSettings
    public final LauncherActivity activity;

    public LauncherRunnable(LauncherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any mode other than 0, including negative values, opens alarm settings.
        if (mode == 0) {
            LauncherActivity.requestNotificationPermission(activity);
        } else {
            LauncherActivity.openAlarmSettings(activity);
        }
    }
}
