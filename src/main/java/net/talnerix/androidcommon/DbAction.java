/*
 * Callback that performs one unit of work on a supplied SQLiteDatabase.
 */
package net.talnerix.androidcommon;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public interface DbAction {
  void action(SQLiteDatabase database) throws SQLiteException;
}
