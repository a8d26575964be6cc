/*
 * DbAction for reads that sends a null database, or any SQLiteException thrown by readAction, to
 * error, so action itself does not throw them.
 */
package net.talnerix.androidcommon;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public abstract class ReadAction implements DbAction {

  public abstract void error(SQLiteException e);

  public abstract void readAction(SQLiteDatabase db);

  @Override
  public void action(SQLiteDatabase db) throws SQLiteException {
    if (db == null) {
      error(new SQLiteException("No database"));
      return;
    }
    try {
      readAction(db);
    } catch (SQLiteException sqle) {
      error(sqle);
    }
  }
}
