/*
 * Turns each discovery alarm into a one-time WorkManager job that carries the slot's hours string
 * and the moment the alarm arrived. It then arms the following alarm, so the chain of slots
 * continues.
 */
package app.zalvodex.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/** گیرنده‌ی هشدارهای کشف: {@link NotificationWorker} را با ساعتِ هشدار به صف می‌فرستد و
 *  هشدارِ بعدی را زمان‌بندی می‌کند. */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Data input = new Data.Builder()
                .putString("hours", intent.getStringExtra("hours"))
                .putLong("trigger_millis", System.currentTimeMillis())
                .build();
        WorkManager.getInstance(context).enqueue(
                new OneTimeWorkRequest.Builder(NotificationWorker.class)
                        .setInputData(input)
                        .build());
        // Rearmed on every delivery, so each slot's alarm sets up the next one.
        NotificationScheduler.scheduleDiscovery(context);
    }
}
