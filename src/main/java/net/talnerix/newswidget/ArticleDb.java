/*
 * Stores cached web pages, each an HTML string and its source URI, as two non-null text columns in
 * the articles2 table. put writes the columns by name, while get reads them back by index.
 */
package net.talnerix.newswidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.talnerix.androidcommon.URIs;

/**
 * Cache of WebPage rows. The order in getColumnNames must match the indexes read in get: 0 is string,
 * 1 is source.
 */
public class ArticleDb extends ResourceSourceDb2<WebPage> {
	public ArticleDb(Context context, long cap) {
		super(context, "Article Cache", 4, cap);
	}

	protected WebPage get(Cursor c) {
		// Column 0 is the page text and column 1 is the source, turned back into a URI through
		// URIs.internedURI.
		return new WebPage(c.getString(0), URIs.internedURI(c.getString(1)));
	}

	public String getFilename() {
		// The file name is the table name plus .db, which gives articles2.db.
		return getTableName() + ".db";
	}

	@Override
	void put(WebPage stringAndSource, ContentValues values) {
		values.put("string", stringAndSource.getString());
		values.put("source", stringAndSource.getSource().toString());
	}

	@Override
	protected String[] getColumnNames() {
		return new String[] { "string", "source" };
	}

	@Override
	public String getColumns() {
		return "string TEXT NOT NULL, source TEXT NOT NULL";
	}

	@Override
	protected String getTableName() {
		return "articles2";
	}
}
