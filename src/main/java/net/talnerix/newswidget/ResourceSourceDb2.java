/*
 * A generic SQLite cache of per-link results, keyed by URI and publisher. Subclasses supply the
 * file name, the table, the extra columns and the conversion between rows and ResultType. The
 * constructor builds an open helper that caps the database size and creates one table whose uri
 * column is unique. Reads and writes are queued on a ManagedDatabase. A read matches the publisher
 * plus any of its alternative URIs and delivers one row or a NotHaveException. A write replaces
 * the row for that URI and stamps it with the current time.
 */
package net.talnerix.newswidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import net.talnerix.androidcommon.CustomSQLOpenHelperException;
import net.talnerix.androidcommon.CustomSQLiteOpenHelper;
import net.talnerix.androidcommon.DbAction;
import net.talnerix.androidcommon.ManagedDatabase;
import net.talnerix.androidcommon.ReadAction;
import net.talnerix.androidcommon.WriteAction;
import net.talnerix.resourcecore.NotHaveException;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceWritable;

public abstract class ResourceSourceDb2<ResultType> implements
        ResourceWritable<ResultType, URIAndPublisher> {

    private static final String TAG = ResourceSourceDb2.class.getName();

    private static final Logger log = Logger.getLogger(TAG);

    private final ManagedDatabase mdb;

    /**
     * The number of rows removed by the oldest-rows deletion action built in put.
     */
    private static final int OLDEST_TO_DELETE = 100;

    /**
     * name labels the ManagedDatabase, and versionNumber drives onUpgrade. cap is the byte limit
     * that setMaximumSize applies to every writable handle.
     */
    ResourceSourceDb2(Context context, String name, final int versionNumber, final long cap) {
        CustomSQLiteOpenHelper openHelper = new CustomSQLiteOpenHelper(context, getFilename(), null,
                versionNumber, true) {

            @Override
            public synchronized SQLiteDatabase getWritableDatabase() throws CustomSQLOpenHelperException {
                SQLiteDatabase db = super.getWritableDatabase();
                db.setMaximumSize(cap);
                db.setLockingEnabled(false);
                return db;
            }

            @Override
            public void onCreate(final SQLiteDatabase db) {
                Log.d(TAG, "Database onCreate");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName()
                        + " (uri TEXT NOT NULL UNIQUE, publisher TEXT NOT NULL, "
                        + getColumns() + ", crawlDate DATE NOT NULL);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, final int oldVersion,
                    final int newVersion) {
                Log.d(TAG, "Database onUpgrade");
                // If the stored version is below the current one, the table and its cached rows
                // are dropped. onCreate then rebuilds the table, and its IF NOT EXISTS makes the
                // call harmless when the table survived.
                if (oldVersion < versionNumber) {
                    db.execSQL("DROP TABLE IF EXISTS " + getTableName());
                }
                onCreate(db);
            }
        };
        mdb = new ManagedDatabase(name, openHelper);
    }

    protected abstract String getFilename();

    protected abstract String[] getColumnNames();

    /**
     * Builds a result from the row the cursor is positioned on, reading the columns named by
     * getColumnNames.
     */
    protected abstract ResultType get(Cursor cursor);

    protected abstract String getTableName();

    /**
     * These column definitions are spliced into CREATE TABLE between publisher and crawlDate.
     */
    protected abstract String getColumns();

    @Override
    public void getResource(URIAndPublisher uriAndPublisher, RequestData requestData,
            final Receiver<ResultType> resultTypeReceiver) {
        final URI uri = uriAndPublisher.getUri();
        final Publisher publisher = uriAndPublisher.getPublisher();

        mdb.queue("QueueRead" + getTableName(), requestData, new ReadAction() {
            @Override
            public void error(SQLiteException e) {
                resultTypeReceiver.error(new ReceiverException(e));
            }

            @Override
            public void readAction(SQLiteDatabase db) {
                List<String> arguments = new ArrayList<String>();
                arguments.add(publisher.toString());

                // Example: a Register link with a mobile alternate yields publisher=? AND (uri=?
                // OR uri=?). The arguments are TheRegister, then the mobile URI, then the
                // original.
                String query = "publisher=? AND (";
                String disjunction = "";
                for (URI alternate : publisher.getAlternatives(uri)) {
                    arguments.add(alternate.toString());
                    query += disjunction + "uri=?";
                    disjunction = " OR ";
                }
                query += ")";
                String[] output = arguments.toArray(new String[arguments.size()]);
                Cursor cursor = db.query(getTableName(), getColumnNames(), query, output, null, null,
                        null);
                // Only the first matching row is delivered. A miss reaches the receiver as
                // NotHaveException, while SQLite failures arrive through error wrapped in
                // ReceiverException.
                if (cursor.moveToFirst()) {
                    resultTypeReceiver.receive(get(cursor));
                } else {
                    log.info("Not present: " + Arrays.toString(output));
                    resultTypeReceiver.error(new NotHaveException(uri + " not in database"));
                }
                cursor.close();
            }
        });
    }

    abstract void put(ResultType resultType, ContentValues values);

    @Override
    public void put(final URIAndPublisher uriAndPublisher, RequestData requestData,
            final ResultType result, final Receiver<Void> receiver) {
        // Along with the write itself, WriteAction receives an action that deletes the
        // OLDEST_TO_DELETE rows with the earliest crawlDate.
        mdb.queue("QueueWrite", requestData, new WriteAction(new DbAction() {
            @Override
            public void action(SQLiteDatabase db) throws SQLiteException {
                Log.i(TAG, "Deleting oldest");
                db.execSQL("DELETE FROM " + getTableName() + " WHERE uri IN (SELECT uri FROM  "
                        + getTableName() + " ORDER BY crawlDate LIMIT " + OLDEST_TO_DELETE + ")");
            }
        }, receiver) {
            @Override
            public void writeAction(SQLiteDatabase db) {
                ContentValues values = new ContentValues();
                // The subclass fills its own columns first. uri, publisher and crawlDate are set
                // afterwards, so they override any same-named values it added.
                put(result, values);
                values.put("uri", uriAndPublisher.getUri().toString());
                values.put("publisher", uriAndPublisher.getPublisher().toString());
                // crawlDate holds epoch milliseconds, and the oldest-first ORDER BY in the
                // deletion action sorts on that value.
                values.put("crawlDate", new Date().getTime());
                log.info("Writing: " + values.toString());
                // Because uri is UNIQUE, replace removes any existing row for the same link before
                // inserting. Each link therefore keeps one row with its latest crawlDate. Failures
                // throw instead of returning -1.
                db.replaceOrThrow(getTableName(), null, values);
            }
        });
    }
}
