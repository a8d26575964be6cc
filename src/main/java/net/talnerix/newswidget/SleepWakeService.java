package net.talnerix.newswidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sets the alarm that wakes the device at the "wakeAt" extra (epoch ms) and starts UpdateService
 * again. UpdateService's own alarm does not wake the device.
 */
public class SleepWakeService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    long wakeAt = intent.getLongExtra("wakeAt", System.currentTimeMillis());
    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    // Request code 1 keeps this alarm apart from UpdateService's own, which uses 0.
    alarmManager.set(AlarmManager.RTC_WAKEUP, wakeAt,
        PendingIntent.getService(this, 1, new Intent(this, UpdateService.class), 0));
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
