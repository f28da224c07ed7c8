/*
 * Sends the user to this app's notification settings, then closes without showing any screen of
 * its own. If that screen cannot be opened, it tries the app details screen before giving up.
 */
package app.zalvodex.twa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class NotificationSettingsActivity extends Activity {
    private Intent appDetailsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
    }

    private Intent notificationSettingsIntent() {
        // The per-app notification action and its package extra exist only from API 26, so older
        // devices go straight to app details.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }
        return appDetailsIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(notificationSettingsIntent());
        } catch (ActivityNotFoundException ignored) {
            try {
                startActivity(appDetailsIntent());
            } catch (ActivityNotFoundException ignored2) {
                // Finish quietly if neither system screen is available.
            }
        }
        // Reached on every path, even when both launches fail, so the activity never lingers.
        finish();
    }
}
