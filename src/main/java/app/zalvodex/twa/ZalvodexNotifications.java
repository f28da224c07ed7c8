package app.zalvodex.twa;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** کمک‌کننده برای ساخت و نمایش اعلان‌های برنامه. */
public final class ZalvodexNotifications {

    private ZalvodexNotifications() {}

    /**
     * ساخت و نمایش اعلان در tray.
     * @param context Context
     * @param notificationId شناسه‌ی اعلان و PendingIntent
     * @param title متن عنوان
     * @param body متن بدنه
     * @param url نشانی‌ای که با لمس اعلان باز می‌شود */
    public static void show(Context context, int notificationId,
                            String title, String body, String url) {

        // Android 13+ (API 33): POST_NOTIFICATIONS runtime permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Without the permission on API 33+, nothing is posted and no error is reported.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;   // permission not granted — silently skip
            }
        }

        // Intent به TWA با UTM tracking
        Uri deepLink = Uri.parse(url).buildUpon()
                .appendQueryParameter("utm_source", "example-app")
                .appendQueryParameter("utm_medium", "notification")
                .build();

        Intent intent = new Intent(Intent.ACTION_VIEW, deepLink);
        // Restricting the intent to this package makes the link open in this app rather than in
        // another handler.
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the notification id as request code keeps content intents of different
        // notifications apart.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Decode launcher icon برای large icon
        Bitmap largeIcon = BitmapFactory.decodeResource(
                context.getResources(), AppResources.mipmap.ic_launcher);

        // The channel ID must match the one created in createDiscoveryChannel; on API 26+ the
        // channel's importance and sound govern, and setPriority and setDefaults matter only below
        // that.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationScheduler.DISCOVERY_CHANNEL_ID)
                .setSmallIcon(AppResources.drawable.ic_notification_icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Posting with an id already shown replaces that notification.
            nm.notify(notificationId, builder.build());
        }
    }
}
