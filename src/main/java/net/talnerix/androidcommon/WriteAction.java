package net.talnerix.androidcommon;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;

/**
 * A database write action. If the database is full, it runs the given space-making action once
 * and then retries the write.
 */
public abstract class WriteAction
    implements DbAction {
  private final static String TAG = WriteAction.class.getCanonicalName();

  private final DbAction makeSpace;
  private Receiver<Void> receiver;

  public WriteAction(DbAction makeSpace, Receiver<Void> receiver) {
    this.makeSpace = makeSpace;
    this.receiver = QuickReceiver.of(receiver);
  }

  public abstract void writeAction(SQLiteDatabase database);

  @Override
  public void action(SQLiteDatabase database) throws SQLiteException {
    // With no database, the failure goes to the receiver and writeAction never runs.
    if (database == null) {
      receiver.error(new ReceiverException("No database"));
      return;
    }

    boolean tryingAgain;
    boolean madeSpace = false;
    Throwable lastError = null;
    // At most two passes: the first attempt, and one retry if makeSpace completed without
    // throwing.
    do {
      // We need to make a call to receiver.error only after any call to endTransaction.
      tryingAgain = false;
      // A pass that is tried again starts clean: SQLite may already have rolled back a full
      // write, so ending its transaction fails, and that failure is no error of the retry.
      lastError = null;
      try {
        database.beginTransaction();
        writeAction(database);
        database.setTransactionSuccessful();
      } catch (SQLiteFullException full) {
        try {
          // The failed write's transaction is closed here so makeSpace gets its own transaction.
          // The finally block ends that one, committing the deletion before the retry.
          database.endTransaction();
        } catch (IllegalStateException | SQLiteException e) {
          lastError = e;
        }
        if (madeSpace) {
          Log.i(TAG, "Tried to make space once already; no point trying again");
          lastError = full;
        } else {
          try {
            Log.i(TAG, "Attempting to make space");
            database.beginTransaction();
            makeSpace.action(database);
            database.setTransactionSuccessful();
            tryingAgain = true;
          } catch (SQLiteException e) {
            lastError = e;
          }
          // Set even when makeSpace threw, so a second full error stops with lastError set to that
          // full error.
          madeSpace = true;
        }
      } catch (Throwable e) {
        lastError = e;
        Log.i(TAG, "Error seen " + e.toString());
      } finally {
        try {
          database.endTransaction();
        } catch (IllegalStateException e) {
          Log.i(TAG, "Error ending transaction");
          e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
          lastError = e;
        }
      }
    } while (tryingAgain);

    // Reported once, after the loop, so it follows every endTransaction call and success is told
    // only once the write is committed; only the most recent error is kept.
    if (lastError != null) {
      receiver.error(new ReceiverException(lastError));
    } else {
      receiver.receive(null);
    }
  }
}
