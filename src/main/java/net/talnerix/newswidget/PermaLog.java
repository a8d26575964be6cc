package net.talnerix.newswidget;

import android.content.Context;
import android.util.Log;

import net.talnerix.resourcecore.EmptyReceiver;
import net.talnerix.resourcecore.RequestData;

/**
 * A log that goes to both LogCat and the permanent log.
 */
public class PermaLog {
  /**
   * Writes to Logcat at info level at once. The database write is queued, and its outcome is
   * discarded.
   */
  public static void i(Context context, String tag, String line) {
    Log.i(tag, line);
    Singletons.getLogDatabase(context).log(tag, line, new RequestData(), new EmptyReceiver<Void>());
  }
}
