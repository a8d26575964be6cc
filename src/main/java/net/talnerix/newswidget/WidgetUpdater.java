/*
 * On any broadcast it receives, refreshes every placed instance of the news widget. The work runs
 * on a new thread, so onReceive returns at once.
 */
package net.talnerix.newswidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WidgetUpdater extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(WidgetUpdater.class.toString(), "onReceive");
        new Thread() {
            @Override
            public void run() {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                // Collects the ids of all widgets bound to NewsWidgetProvider so a single update
                // call covers them all.
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                      NewsWidgetProvider.class));

                NewsWidgetProvider.update(context, appWidgetManager, ids);
            }
        }.start();
    }
}
