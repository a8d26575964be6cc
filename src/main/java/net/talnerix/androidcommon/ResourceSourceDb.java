/*
 * Stores results in SQLite keyed by URI, acting as a size-capped cache that subclasses shape by
 * supplying the table name, the extra columns, the file name and the mapping between a row and a
 * result. Reads and writes are wrapped as actions and queued on a ManagedDatabase rather than run
 * directly. Each write stamps the row with its url and the current time. When the capped database
 * is full, WriteAction deletes the oldest rows by that time once and retries the write.
 */
package net.talnerix.androidcommon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.net.URI;
import java.util.Date;

import net.talnerix.resourcecore.NotHaveException;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceWritable;

public abstract class ResourceSourceDb<ResultType>
    implements ResourceWritable<ResultType, URI> {
  private final static String TAG = ResourceSourceDb.class.getCanonicalName();

  /**
   * Rows removed per space-making pass, picked by earliest crawlDate.
   */
  private static final int OLDEST_TO_DELETE = 100;

  private final ManagedDatabase mdb;

  protected ResourceSourceDb(Context context, String name, final int version,
      final long cap) {
    // The helper opens the file named by getFilename(), while the name argument goes only to
    // ManagedDatabase.
    CustomSQLiteOpenHelper customSQLiteOpenHelper =
        new CustomSQLiteOpenHelper(context, getFilename(), null, version, true) {
          @Override
          public synchronized SQLiteDatabase getWritableDatabase() throws
              CustomSQLOpenHelperException {
            SQLiteDatabase s = super.getWritableDatabase();
            // Caps the database size at cap bytes, so an insert past it raises
            // SQLiteFullException, which WriteAction catches to run the delete queued in put.
            s.setMaximumSize(cap);
            s.setLockingEnabled(false);
            return s;
          }

          @Override
          public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Log.d(TAG, "Database onCreate");
            // url is UNIQUE, so replaceOrThrow in put overwrites any earlier row for the same URI;
            // getColumns must return column definitions that fit between url and crawlDate.
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (url TEXT " +
                "NOT NULL UNIQUE, " + getColumns() + ", crawlDate " +
                "DATE NOT NULL);");
          }

          @Override
          public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.d(TAG, "Database onUpgrade");
            // A stored version older than the constructor's version drops the table, discarding
            // every cached row before onCreate rebuilds it.
            if (oldVersion < version) {
              sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + getTableName());
            }
            onCreate(sqLiteDatabase);
          }
        };
    mdb = new ManagedDatabase(name, customSQLiteOpenHelper);
  }

  protected abstract String getColumns();

  public abstract void put(ResultType fileRawResource, ContentValues contentValues);

  protected abstract String getTableName();

  protected abstract String[] getColumnNames();

  protected abstract String getFilename();

  protected abstract ResultType get(Cursor cursor);

  @Override
  public void getResource(final URI uri, RequestData requestData,
      final Receiver<ResultType> receiver) {
    ReadAction readAction = new ReadAction() {
      @Override
      public void error(SQLiteException e) {
        receiver.error(new ReceiverException(e));
      }

      @Override
      public void readAction(SQLiteDatabase db) {
        Cursor cursor = db.query(getTableName(), getColumnNames(), "url=?", new String[]{uri
            .toString()}, null, null, null);
        // A miss is reported as a NotHaveException error, not as a null result.
        if (cursor.moveToFirst()) {
          receiver.receive(get(cursor));
        } else {
          receiver.error(new NotHaveException(uri + " not in database"));
        }
        cursor.close();
      }
    };
    // Reads use a queue name that includes the table name, while every write uses the same name.
    mdb.queue("QueueRead" + getTableName(), requestData, readAction);
  }

  @Override
  public void put(final URI uri, RequestData requestData, final ResultType data, Receiver<Void>
      receiver) {
    WriteAction writeAction = new WriteAction(new DbAction() {
      @Override
      public void action(SQLiteDatabase s) throws SQLiteException {
        Log.i(TAG, "Deleting oldet");
        // Deletes the 100 rows with the earliest crawlDate; WriteAction runs this at most once per
        // write before retrying.
        s.execSQL("DELETE FROM " + getTableName() + " WHERE url IN (SELECT url FROM  " +
            getTableName() + " ORDER BY crawlDate LIMIT " +
            OLDEST_TO_DELETE + ")");
      }
    }, receiver) {
      @Override
      public void writeAction(SQLiteDatabase s) {
        ContentValues contentValues = new ContentValues();
        // The subclass fills its columns first, so the url and crawlDate put after it override any
        // keys it set with those names.
        ResourceSourceDb.this.put(data, contentValues);
        contentValues.put("url", uri.toString());
        // Epoch milliseconds, so ORDER BY crawlDate orders rows by write time.
        contentValues.put("crawlDate", new Date().getTime());
        s.replaceOrThrow(getTableName(), null, contentValues);
      }
    };
    mdb.queue("QueueWrite", requestData, writeAction);
  }
}
