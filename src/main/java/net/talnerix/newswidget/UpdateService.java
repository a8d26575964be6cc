/*
 * Runs one refresh cycle per start. onStart checks stored preferences to see if a refresh is due.
 * If so, it records the time, clears notifications and starts a background fetch of every feed in
 * use. Either way it schedules the next start and a screen-off wake time, then stops itself.
 * Fetched headlines go to the notifier, and the widgets are redrawn once every fetch has answered.
 */
package net.talnerix.newswidget;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.Value;
import net.talnerix.treeviewsync.TreeSynchronizer;

/**
 * Service to coordinate updates on demand, configuration, or from scheduled notifications.
 */
public class UpdateService extends Service {
  protected final static String TAG = UpdateService.class.getName();

  /**
   * Payload for local service binding.
   */
  public class ServiceBinder extends Binder {
    UpdateService getService() {
      return UpdateService.this;
    }
  }

  /**
   * Back-off factor for the screen-off interval. It is static, so it lasts across starts within
   * one process. Interactive starts reset it to 1, and refreshes may double it.
   */
  private static int delayMultiplier = 1;

  /**
   * Calls the provider's onUpdate directly with every placed widget id and does nothing when none
   * are placed. Errors while looking up the ids are printed and swallowed.
   */
  private static void refreshWidgets(Context context) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    try {
      int[] ids =
          appWidgetManager.getAppWidgetIds(new ComponentName(context, NewsWidgetProvider.class));
      if (ids.length > 0) {
        NewsWidgetProvider widgetProvider = new NewsWidgetProvider();
        widgetProvider.onUpdate(context, appWidgetManager, ids);
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (SecurityException e) {
      e.printStackTrace();
    }
  }

  private final IBinder binder = new ServiceBinder();

  @Override
  public IBinder onBind(Intent intent) {
    Log.i(TAG, "onBind");
    return binder;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    Log.i(TAG, "onStart()");
    super.onStart(intent, startId);

    // Alarm starts carry no extra, so only an explicit interactive request resets the back-off.
    boolean interactive = intent.getBooleanExtra("interactive", false);

    if (interactive) {
      delayMultiplier = 1;

      NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      notificationManager.cancelAll();
    }

    Preferences preferences = Singletons.getPreferences(this);
    long lastRequested = preferences.getLastRefreshedTime();
    long on = preferences.getUpdateFrequencyScreenOn();
    long off = preferences.getUpdateFrequencyScreenOff();

    // With on at 60 minutes and off at 15, successive refreshes wait 15, then 30, then 60 minutes
    // as the multiplier goes 1, 2, 4. After that the screen-on interval caps the wait.
    long nextRequested = lastRequested + Math.min(on, delayMultiplier * off);

    long now = System.currentTimeMillis();

    // The second test treats a clock set behind the last refresh as due, so moving the clock back
    // cannot postpone refreshing.
    if (now >= nextRequested || now < lastRequested) {
      lastRequested = now;
      preferences.setLastRefreshedTime(lastRequested);

      // Doubling stops once the screen-off wait reaches the screen-on frequency, which caps the
      // wait anyway, so the multiplier never overflows.
      if (preferences.isSmartLowerUpdates() && delayMultiplier * off < on) {
        delayMultiplier *= 2;
      }

      resetExistingNotifications();

      // With no feeds nothing is fetched, but the next alarm is still set below.
      preCacheAndNotify();
    }

    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

    // lastRequested only changes when a refresh happened, so the alarm stays tied to the last real
    // refresh. Reusing the same PendingIntent replaces any earlier alarm.
    alarmManager.set(AlarmManager.RTC, lastRequested + on,
        PendingIntent.getService(this, 0, new Intent(this, getClass()), 0));

    startService(new Intent(this, SleepWakeService.class).putExtra("wakeAt", lastRequested + off
        * delayMultiplier));

    stopSelf();
  }

  private void resetExistingNotifications() {
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notificationManager.cancelAll();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.i(TAG, "onUnbind");
    // Returning true makes Android call onRebind when a client binds again.
    return true;
  }

  /**
   * Returns false when there is no feed. Otherwise it starts one fetch per distinct feed URI and
   * returns at once, before any result.
   */
  private boolean preCacheAndNotify() {
    Preferences preferences = Singletons.getPreferences(this);
    boolean downloadInBackground = preferences.isDownloadInBackground();
    boolean notify = preferences.isNotify();

    // Feeds are keyed by URI, so a feed shared by the default and several widgets is fetched once.
    // A later put replaces the FeedInfo, so a widget's entry wins over the default.
    Map<URI, FeedInfo> feeds = new HashMap<URI, FeedInfo>();
    if (downloadInBackground || notify) {
      // The default feed is the one used when no widget is involved.
      FeedInfo feedInfo = Common.getFeedInfo(this, Common.DEFAULT_FEED_ID);
      feeds.put(feedInfo.getUri(), feedInfo);
    }

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, NewsWidgetProvider.class));

    for (int appWidgetId : appWidgetIds) {
      FeedInfo feedInfo = Common.getFeedInfo(this, appWidgetId);
      feeds.put(feedInfo.getUri(), feedInfo);
    }
    // Counts fetches still outstanding. A Value holds the count because the anonymous receivers
    // cannot assign to a local.
    final Value<Integer> due = Value.of(0);

    if (feeds.size() == 0) {
      return false;
    } else {

      for (final FeedInfo feedInfo : feeds.values()) {
        due.set(due.get() + 1);
        Log.d("UpdateService", "Downloading/notify consider " + feedInfo.getUri());
        // The request skips caching and sets the background flag that StringCounter reads to
        // charge background usage.
        RequestData fetchRequest =
            new RequestData().setPriority(Common.BACKGROUND_UPDATE_DEFAULT_FEED_PRIORITY)
                .setCache(false).setUserData(Common.BACKGROUND_KEY, true);
        URIAndPublisher uriAndPublisher =
            new URIAndPublisher(feedInfo.getUri(), feedInfo.getPublisher());
        Common.getHeadlineSource(this).getResource(uriAndPublisher, fetchRequest,
            new Receiver<Headlines>() {

              @Override
              public void error(ReceiverException e) {
                e.printStackTrace();
                reduce();
              }

              @Override
              public void receive(Headlines headlines) {
                Context context = getApplicationContext();
                Notify.considerNotify(context, feedInfo,
                    Common.filtered(TreeSynchronizer.flattened(headlines.getEntries())));
                reduce();
              }

              // Called on both success and error, so a failed fetch still counts down. The call
              // that brings the count to zero redraws the widgets.
              private void reduce() {
                due.set(due.get() - 1);
                if (due.get() == 0) {
                  refreshWidgets(UpdateService.this);
                }
              }
            });
      }
    }
    return true;
  }
}
