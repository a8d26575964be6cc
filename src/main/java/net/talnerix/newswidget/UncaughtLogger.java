/*
 * Thread crash handler that stores a serialized copy of each uncaught exception in the log
 * database, then hands the crash on to the handler it replaced. The original handler runs whether
 * the write succeeds or fails.
 */
package net.talnerix.newswidget;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;

public class UncaughtLogger implements Thread.UncaughtExceptionHandler {
  private final static String TAG = UncaughtLogger.class.getName();

  private final Thread.UncaughtExceptionHandler originalHandler;

  private final LogDatabase logDatabase;

  public UncaughtLogger(LogDatabase logDatabase, Thread.UncaughtExceptionHandler originalHandler) {
    this.logDatabase = logDatabase;
    this.originalHandler = originalHandler;
  }

  @Override
  public void uncaughtException(final Thread thread, final Throwable ex) {
    // Printed first, so the trace is seen even if the database write never completes.
    ex.printStackTrace();

    final String serialized = Common.getExceptionString(ex);
    logDatabase.log(TAG, serialized, new RequestData(), new Receiver<Void>() {

      @Override
      public void receive(Void data) {
        // Waits for the database to close before the original handler takes over the crash.
        logDatabase.waitClose();
        originalHandler.uncaughtException(thread, ex);
      }

      @Override
      public void error(ReceiverException e) {
        e.printStackTrace();
        originalHandler.uncaughtException(thread, ex);
      }
    });
  }
}
