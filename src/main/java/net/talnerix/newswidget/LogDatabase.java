package net.talnerix.newswidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.talnerix.androidcommon.CustomSQLOpenHelperException;
import net.talnerix.androidcommon.CustomSQLiteOpenHelper;
import net.talnerix.androidcommon.DbAction;
import net.talnerix.androidcommon.ManagedDatabase;
import net.talnerix.androidcommon.ReadAction;
import net.talnerix.androidcommon.WriteAction;
import net.talnerix.resourcecore.NotHaveException;
import net.talnerix.resourcecore.ProgressTask;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;

/**
 * A database containing a limited number of log entries, used for posterity logging.
 */
public class LogDatabase {
  /**
   * The database handler.
   */
  private final ManagedDatabase mdb;

  private static final String TAG = LogDatabase.class.getName();

  /**
   * The database is "logs.db" at schema version 2; its single table "lines" holds tag, text and
   * logged time.
   */
  public LogDatabase(Context context) {
    mdb = new ManagedDatabase("Log Database", new CustomSQLiteOpenHelper(context, "logs.db", null,
        2, true) {
      @Override
      public synchronized SQLiteDatabase getWritableDatabase() throws CustomSQLOpenHelperException {
        SQLiteDatabase db = super.getWritableDatabase();
        // The cap is read from preferences on every writable open, so a changed preference applies
        // the next time a writable handle is requested.
        db.setMaximumSize(Singletons.getPreferences(context).getLogDatabaseCap());
        db.setLockingEnabled(false);
        return db;
      }

      @Override
      public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "Database onCreate");
        database
            .execSQL("CREATE TABLE IF NOT EXISTS lines (tag TEXT NOT NULL, line TEXT NOT NULL, "
                + "loggedDate DATE NOT NULL);");
      }

      @Override
      public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d(TAG, "Database onUpgrade");
        // Schemas before version 2 lose their table. From version 2 onward, CREATE TABLE IF NOT
        // EXISTS keeps existing rows.
        if (oldVersion < 2) {
          database.execSQL("DROP TABLE IF EXISTS lines");
        }
        onCreate(database);
      }
    });
  }

  /**
   * Fetches log lines from the database.
   *
   * @param receiver Receives log lines.
   * @param request  The parameters for the request.
   */
  void getLines(final Receiver<List<String>> receiver, final RequestData request, final String
      progressId) {
    mdb.queue("Queue" + progressId, request, new ReadAction() {
      private ProgressTask progress;

      public void readAction(SQLiteDatabase db) throws SQLiteException {
        progress = request.beginProgressTask(progressId, "Getting log data");
        List<String> lines = new ArrayList<String>();
        // Ascending loggedDate order returns lines oldest first.
        Cursor cursor = db.query("lines", new String[]{"line"}, null, null, null, null, "loggedDate");
        while (cursor.moveToNext()) {
          lines.add(cursor.getString(0));
        }
        cursor.close();
        // An empty log is reported as NotHaveException, not as an empty list. The progress task is
        // completed on every path, including the SQLite error path.
        if (lines.size() == 0) {
          request.complete(progress);
          receiver.error(new NotHaveException("Log is empty"));
        } else {
          request.complete(progress);
          receiver.receive(lines);
        }
      }

      public void error(SQLiteException exception) {
        request.complete(progress);
        receiver.error(new ReceiverException(exception));
      }
    });
  }

  /**
   * Max number of entries to delete at a time.
   */
  private static final int OLDEST_TO_DELETE = 100;

  /**
   * Removes oldest log items from the log database.
   */
  private final DbAction makeSpaceAction = new DbAction() {
    public void action(SQLiteDatabase db) throws SQLiteException {
      // Reads at most OLDEST_TO_DELETE dates, oldest first. The last row read is therefore the
      // newest of the oldest hundred.
      Cursor cursor = db.query("lines", new String[]{"loggedDate"}, null, null, null, null,
          "loggedDate", "" + OLDEST_TO_DELETE);
      cursor.moveToLast();
      long oldest = cursor.getLong(0);
      cursor.close();

      // Deletes every row at or before that time. Rows sharing the cut-off timestamp all go, so
      // more than OLDEST_TO_DELETE rows can be removed.
      int deleted = db.delete("lines", "loggedDate<=?", new String[]{"" + oldest});
      Log.i(TAG, "Deleting " + deleted + " log lines");
    }
  };

  /**
   * Adds an entry to the log database.
   *
   * @param lineTag    The tag for the message.
   * @param line       The message.
   * @param data       The parameters for the request.
   * @param callback   Called once the write is done.
   * @throws SQLiteException Thrown in case of database error.
   */
  void log(final String lineTag, final String line, final RequestData data, final Receiver<Void>
      callback) throws SQLiteException {
    mdb.queue("QueueLog", data, new WriteAction(makeSpaceAction, callback) {
      public void writeAction(SQLiteDatabase db) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("tag", lineTag);
        cv.put("line", line);
        // Stored as milliseconds since the epoch, the value makeSpaceAction reads back with
        // getLong.
        cv.put("loggedDate", new Date().getTime());
        db.insert("lines", null, cv);
      }
    });
  }

  /**
   * Removes all entries in the log database.
   *
   * @param data       The parameters for the request.
   * @param callback   Called once the log is cleared.
   * @throws SQLiteException Thrown in case of DB error.
   */
  void clearLog(final RequestData data, final Receiver<Void> callback) throws SQLiteException {
    mdb.queue("QueueClearLog", data, new WriteAction(makeSpaceAction, callback) {
      public void writeAction(SQLiteDatabase db) throws SQLiteException {
        db.delete("lines", null, null);
      }
    });
  }

  /**
   * Closes the database.
   */
  public void waitClose() {
    mdb.waitClose();
  }
}
