package net.talnerix.newswidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.talnerix.androidcommon.ResourceSourceDb;

/**
 * Caches raw image bytes in one non-null blob column. get reads column 0, which is "data" in
 * getColumns0.
 */
public class BitmapDb extends ResourceSourceDb<byte[]> {
	public BitmapDb(Context context, long maxSizeServer) {
		super(context, "Bitmap Cache", 1, maxSizeServer);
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
	protected String[] getColumns0() {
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
