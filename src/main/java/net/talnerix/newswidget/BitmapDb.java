package net.talnerix.newswidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.talnerix.androidcommon.ResourceSourceDb;

/**
 * Caches raw image bytes in one non-null blob column. get reads column 0, which is "data" in
 * getColumnNames.
 */
public class BitmapDb extends ResourceSourceDb<byte[]> {
	public BitmapDb(Context context, long cap) {
		super(context, "Bitmap Cache", 1, cap);
	}

	protected byte[] get(Cursor c) {
		return c.getBlob(0);
	}

	public String getFilename() {
		return getTableName() + ".db";
	}

	public void put(byte[] o, ContentValues cv) {
		cv.put("data", o);
	}

	@Override
	protected String[] getColumnNames() {
		return new String[] { "data" };
	}

	@Override
	public String getColumns() {
		return "data BLOB NOT NULL";
	}

	@Override
	protected String getTableName() {
		return "bitmaps2";
	}
}
