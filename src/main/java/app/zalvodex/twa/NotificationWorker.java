package app.zalvodex.twa;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** کار پس‌زمینه‌ی دریافت اعلانِ کشف از API و نمایش آن.
 *
 * اگر سرور {@code notification_enabled=false} برگرداند، اعلانی نمایش داده نمی‌شود. */
public class NotificationWorker extends Worker {

    private static final String NOTIFICATION_API = "https://app.example/api/v1/notification";
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    /** اجرایی که بیش از این مدت پس از {@code trigger_millis} برسد، نادیده گرفته می‌شود. */
    private static final long WINDOW_MS = 2L * 60L * 60_000L;   // 2 hours in ms

    public NotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // اجرای دیرتر از WINDOW_MS پس از trigger_millis کنار گذاشته می‌شود.
        Object triggerValue = getInputData().getKeyValueMap().get("trigger_millis");
        // A missing or non-Long value becomes 0, which skips the staleness check below.
        long triggerMillis = triggerValue instanceof Long ? (Long) triggerValue : 0L;
        // WINDOW_MS is 7,200,000 ms; a run for a 12:00 trigger starting at 14:01 is dropped.
        if (triggerMillis > 0L
                && System.currentTimeMillis() - triggerMillis > WINDOW_MS) {
            // A stale run reports success so WorkManager does not retry it.
            return Result.success();
        }

        try {
            Notification notification = fetchNotification();
            if (notification != null) {
                showNotification(getApplicationContext(), notification);
            }
        } catch (Exception ignored) {
            // خطا نادیده گرفته می‌شود و کار موفق گزارش می‌شود.
        }
        // Every path ends in success, so a failed fetch is never retried by WorkManager.
        return Result.success();
    }

    /** درخواست به API و استخراج اعلان؛ در صورت خطا یا نبودِ اعلان null. */
    private Notification fetchNotification() {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            Object hoursValue = getInputData().getKeyValueMap().get("hours");
            String hours = hoursValue instanceof String ? (String) hoursValue : null;
            // Without a String "hours" value the request body is "{}".
            if (hours != null) body.put("hours", hours);

            byte[] bytes = body.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(NOTIFICATION_API).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            // The length is the UTF-8 byte count, not the character count, so multi-byte text is
            // sized correctly.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }

            // Any other status, including other 2xx codes, yields no notification.
            if (conn.getResponseCode() != 200) return null;

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            JSONObject json = new JSONObject(sb.toString());
            // A missing flag counts as enabled; only an explicit false suppresses the
            // notification.
            if (!json.optBoolean("notification_enabled", true)) return null;
            JSONObject n = json.optJSONObject("notification");
            if (n == null) return null;
            return new Notification(
                    n.optString("title", "\u0646\u0645\u0648\u0646\u0647"),
                    n.optString("body", ""),
                    n.optString("url", "https://app.example"));
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every return path, including the error ones.
            if (conn != null) conn.disconnect();
        }
    }

    /** نمایش اعلان. id بر اساس شماره‌ی روز است تا اعلان‌های یک روز جایگزین هم شوند. */
    private void showNotification(Context context, Notification n) {
        // 86,400,000 ms is one UTC day, so the id changes at UTC midnight and a second
        // notification on the same day replaces the first.
        int id = (int) (System.currentTimeMillis() / 86_400_000);   // day-based id
        ZalvodexNotifications.show(context, id, n.title, n.body, n.url);
    }

    /** داده‌ی اعلانِ دریافت‌شده از سرور. */
    public static class Notification {
        final String title;
        final String body;
        final String url;

        public Notification(String title, String body, String url) {
            this.title = title;
            this.body = body;
            this.url = url;
        }
    }
}
