package net.talnerix.androidcommon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.util.Date;

/**
 * A database abstraction class very similar in purpose to {@code SQLiteOpenHelper}. Unlike {@code SQLiteOpenHelper} it allows
 * an alternate directory (the cache directory) to be selected for database storage, and it reports failures to open the
 * database through exceptions that can be caught.
 * <p/>
 * The {@code CustomSQLiteOpenHelper} makes no attempt to check that sufficient database space is available. It does not handle
 * errors during upgrades but rather allows exceptions to be thrown that can be reacted to.
 */
public abstract class CustomSQLiteOpenHelper {
  /**
   * Unlike SQLiteOpenHelper, the database may live in the cache directory, and open failures
   * surface as exceptions.
   */
  private static final String TAG = CustomSQLiteOpenHelper.class.getSimpleName();
  private final SQLiteDatabase.CursorFactory mFactory;
  private final int mNewVersion;

  private SQLiteDatabase mDatabase = null;
  private boolean mIsInitializing = false;
  private String databasePath;

  /**
   * Creates a helper object to open or create a database on secondary storage (if requested).
   * 
   * @param context
   *          to use to open or create the database
   * @param databaseName
   *          of the database file
   * @param factory
   *          to use for creating cursor objects, or null for the default
   * @param version
   *          number of the database (starting at 1); if the database is older, {@code #onUpgrade(SQLiteDatabase, int, int)} will
   *          be used to upgrade the database
   * @param useCache
   *          whether to use the cache directory (secondary storage)
   */
  public CustomSQLiteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version, boolean useCache) {
    // Version 0 marks a freshly created database, so it cannot be a target version.
    if (version < 1)
      throw new IllegalArgumentException("Version must be >= 1, was " + version);

    mFactory = factory;
    mNewVersion = version;

    File databaseFile = null;

    // If the cache directory is unavailable, databasePath stays null and every getWritableDatabase
    // call throws.
    if (useCache) {
      File cacheDirectory = context.getCacheDir();
      if (cacheDirectory == null) {
        Log.w(TAG, "Could not open cache directory.");
      } else {
        databaseFile = new File(cacheDirectory.getAbsolutePath() + "/" + databaseName);
      }
    } else {
      databaseFile = context.getDatabasePath(databaseName);
    }
    if (databaseFile == null) {
      Log.w(TAG, "Database cannot be opened.");
    } else {
      this.databasePath = databaseFile.getAbsolutePath();
    }
  }

  /**
   * Create and/or open a database that will be used for reading and writing. The first time this is called, the database will be
   * opened and {@code onCreate(SQLiteDatabase)}, {@code onUpgrade(SQLiteDatabase, int, int)} and/or {@code onOpen(SQLiteDatabase)}
   * will be called.
   * 
   * <p>
   * Once opened successfully, the database is cached, so you can call this method every time you need to write to the database.
   * (Make sure to call {@link #close} when you no longer need the database.) Errors such as bad permissions or a full disk may
   * cause this method to fail, but future attempts may succeed if the problem is fixed.
   * </p>
   * 
   * @throws CustomSQLOpenHelperException
   *           or SQLiteException if the database cannot be opened for writing
   * @return a read/write database object valid until {@link #close} is called
   */
  public synchronized SQLiteDatabase getWritableDatabase() throws CustomSQLOpenHelperException {
    // Only a cached handle that is open and writable is reused. Otherwise the database is
    // reopened.
    if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
      return mDatabase; // The database is already opened for business
    }

    // Catches onCreate, onUpgrade or onOpen calling back in on the same thread. Other threads are
    // held off by synchronized.
    if (mIsInitializing) {
      throw new IllegalStateException("getWritableDatabase called recursively");
    }

    if (databasePath == null) {
      throw new CustomSQLOpenHelperException("No database file available");
    }

    boolean success = false;
    SQLiteDatabase db = null;
    try {
      mIsInitializing = true;

      File databaseFile = new File(databasePath);
      File databaseFileDirectory = databaseFile.getParentFile();
      // Database files cannot be created in a directory that does not exist.
      if (!databaseFileDirectory.exists()) {
        databaseFileDirectory.mkdirs();
      }

      if (databaseFile.exists()) {
        Log.i(TAG, "Opening existing database: " + databaseFile.getAbsolutePath() + " size=" + databaseFile.length() + " last modified=" + new Date(databaseFile.lastModified()));
        // A SQLiteException from opening an existing file propagates unwrapped, as the method
        // documentation allows.
        db = SQLiteDatabase.openDatabase(databaseFile.getPath(), mFactory, SQLiteDatabase.OPEN_READWRITE);
      } else {
        Log.i(TAG, "Could not find file " + databaseFile.getAbsolutePath() + " .. opening new");
        try {
          db = SQLiteDatabase.openOrCreateDatabase(databaseFile, mFactory);
        } catch (SQLiteException sqle) {
          throw new CustomSQLOpenHelperException("Cannot create database", sqle);
        }
      }

      int version = db.getVersion();
      // A stored version of 0 means a new database and calls onCreate. Any other mismatch calls
      // onUpgrade, including a stored version higher than the new one.
      if (version != mNewVersion) {
        // Create or upgrade and setVersion commit together. If a step throws, the stored version
        // is unchanged and the next call retries.
        db.beginTransaction();
        try {
          if (version == 0) {
            onCreate(db);
          } else {
            onUpgrade(db, version, mNewVersion);
          }
          db.setVersion(mNewVersion);
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
      }
      onOpen(db);
      success = true;
      return db;
    } finally {
      mIsInitializing = false;
      // On success, the new handle replaces any previous cached one, which is closed. On failure,
      // the partly opened handle is closed rather than leaked.
      if (success) {
        if (mDatabase != null) {
          try {
            mDatabase.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        mDatabase = db;
      } else {
        if (db != null)
          db.close();
      }
    }
  }

  /**
   * Called when the database needs to be upgraded. The implementation should use this method to drop tables, add tables, or do
   * anything else it needs to upgrade to the new schema version.
   * 
   * @param db
   *          The database.
   * @param oldVersion
   *          The old database version.
   * @param newVersion
   *          The new database version.
   */
  public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

  /**
   * @param db
   *          The database.
   */
  public abstract void onCreate(SQLiteDatabase db);

  /**
   * Called when the database has been opened. The implementation should check {@link SQLiteDatabase#isReadOnly} before updating
   * the database.
   * 
   * @param db
   *          The database.
   */
  void onOpen(SQLiteDatabase db) {
  }

  /**
   * Close any open database object.
   */
  public synchronized void close() {
    // Because the method is synchronized, this can only happen from a callback running inside
    // getWritableDatabase.
    if (mIsInitializing) {
      throw new IllegalStateException("Closed during initialization");
    }

    if (mDatabase != null && mDatabase.isOpen()) {
      mDatabase.close();
      mDatabase = null;
    }
  }
}
