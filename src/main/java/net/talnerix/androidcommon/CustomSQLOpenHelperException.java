/*
 * Checked exception reporting that the custom open helper had no database path or could not create
 * the database.
 */
package net.talnerix.androidcommon;

import android.database.sqlite.SQLiteException;

public class CustomSQLOpenHelperException extends Exception {
  public CustomSQLOpenHelperException(String message) {
    super(message);
  }

  public CustomSQLOpenHelperException(String message, SQLiteException sqle) {
    super(message, sqle);
  }
}
