/*
 * Stores crawled feed headlines and each article's read, seen and alerted marks in a local SQLite
 * database, and answers queries over them. Every operation is queued on one ManagedDatabase as a
 * ReadAction or WriteAction, and results and failures come back through a Receiver rather than as
 * return values. Headlines are keyed by link. crawlRecords tie each link to the feed uri it was
 * crawled from, with a crawl timestamp. The three mark tables are keyed by url and outer-joined
 * against crawlRecords when reading. storeHeadlines stamps one crawl with consecutive descending
 * times, which getHeadlinesFromDatabase uses to split current articles from older ones, and every
 * WriteAction is handed makeSpaceAction, which ages out old rows.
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.talnerix.androidcommon.CustomSQLOpenHelperException;
import net.talnerix.androidcommon.CustomSQLiteOpenHelper;
import net.talnerix.androidcommon.DbAction;
import net.talnerix.androidcommon.ManagedDatabase;
import net.talnerix.androidcommon.QuickReceiver;
import net.talnerix.androidcommon.ReadAction;
import net.talnerix.androidcommon.URIs;
import net.talnerix.androidcommon.WriteAction;
import net.talnerix.resourcecore.NotHaveException;
import net.talnerix.resourcecore.ProgressTask;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;

public class UserDatabase {
    private static final String TAG = UserDatabase.class.getName();
    /**
     * Every query and write in this class is queued here; it is built once in the constructor
     * around the open helper defined inline below.
     */
    private final ManagedDatabase mdb;
    /**
     * Read at query time for the size cap and the maximum headline count, so changed preferences
     * apply to later calls without rebuilding the database.
     */
    private Preferences preferences;

    public UserDatabase(final Context context, Preferences preferences) {
        this.preferences = preferences;

        // The version 49 is what onUpgrade's thresholds are compared against; a stored database
        // from version 48 has only alertedRecords dropped and recreated.
        mdb = new ManagedDatabase("User Database", new CustomSQLiteOpenHelper(context, "user.db", null, 49, false) {
            @Override
            public synchronized SQLiteDatabase getWritableDatabase() throws CustomSQLOpenHelperException {
                SQLiteDatabase sqLiteDatabase = super.getWritableDatabase();
                // Applied on every writable open, so a new cap from preferences takes effect the
                // next time a writable database is fetched.
                sqLiteDatabase.setMaximumSize(preferences.getUserDatabaseCap());

                sqLiteDatabase.setLockingEnabled(false);

                return sqLiteDatabase;
            }

            /**
             * Called when the database is created for the first time. This is where the
             * creation of tables and the initial population of the tables should happen.
             *
             * @param db The database.
             */
            @Override
            public void onCreate(SQLiteDatabase db) {
                Log.d(TAG, "Database onCreate");

                // link is UNIQUE, so the replaceOrThrow in storeHeadlines overwrites the earlier
                // row for the same article instead of adding a second one.
                db.execSQL("CREATE TABLE IF NOT EXISTS headlines (" +
                        "title TEXT NOT NULL, " +
                        "link TEXT NOT NULL UNIQUE, " +
                        "thumbnail TEXT, " +
                        "category TEXT, " +
                        "description TEXT, " +
                        "pubDate TEXT, " +
                        "firstView BOOLEAN, " +
                        "crawlDate DATE NOT NULL" +
                                                                ");");
                // crawlRecords has no uniqueness constraint; storeHeadlines deletes an existing
                // parent and link pair before inserting, so a link appears once per feed but may
                // belong to several feeds.
                db.execSQL("CREATE TABLE IF NOT EXISTS crawlRecords (" +
                        "parent TEXT NOT NULL, " +
                        "link TEXT NOT NULL, " +
                        "crawlDate DATE NOT NULL" +
                                                                ");");
                // The url UNIQUE constraint keeps at most one row per article in each mark table,
                // and the replace calls below refresh its date in place.
                db.execSQL("CREATE TABLE IF NOT EXISTS readRecords (" +
                        "url TEXT NOT NULL UNIQUE, " +
                        "readDate DATE NOT NULL" +
                                                                ");");
                db.execSQL("CREATE TABLE IF NOT EXISTS seenRecords (" +
                        "url TEXT NOT NULL UNIQUE, " +
                        "seenDate DATE NOT NULL" +
                                                                ");");
                db.execSQL("CREATE TABLE IF NOT EXISTS alertedRecords (" +
                        "url TEXT NOT NULL UNIQUE, " +
                        "alertedDate DATE NOT NULL" +
                                                                ");");
            }

            /**
             * Called when the database needs to be upgraded. Drops the tables whose schema
             * changed since the old version, then recreates any missing tables.
             *
             * @param db The database.
             * @param oldVersion The old database version.
             * @param newVersion The new database version.
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                Log.d(TAG, "Database onUpgrade");
                // Each threshold drops only the tables whose schema changed after that version;
                // upgrading from 47 drops seenRecords and alertedRecords and keeps headlines,
                // crawlRecords and readRecords with their rows.
                if (oldVersion < 46)
                    db.execSQL("DROP TABLE IF EXISTS headlines");
                if (oldVersion < 45)
                    db.execSQL("DROP TABLE IF EXISTS crawlRecords");
                if (oldVersion < 45)
                    db.execSQL("DROP TABLE IF EXISTS readRecords");
                if (oldVersion < 48)
                    db.execSQL("DROP TABLE IF EXISTS seenRecords");
                if (oldVersion < 49)
                    db.execSQL("DROP TABLE IF EXISTS alertedRecords");
                // Because onCreate uses CREATE TABLE IF NOT EXISTS, this recreates just the
                // dropped tables and leaves the kept ones untouched.
                onCreate(db);
            }
        });
    }

    /**
     * Get the stored headlines for a feed uri from the database, grouped into current and older articles.
     */
    void getHeadlinesFromDatabase(final URIAndPublisher uriAndPublisher, final Receiver<Headlines> headlinesReceiver,
                                   RequestData requestData, final String progressId) {
        mdb.queue("Queue" + progressId, requestData, new ReadAction() {
            // Kept in a field so error can complete the progress task; it stays null if the
            // failure comes before readAction has begun it.
            ProgressTask progress;

            @Override
            public void readAction(SQLiteDatabase database) throws SQLiteException {
                progress = requestData.beginProgressTask(progressId, "Get headlines from database");

                List<AppTreeEntry> topLevelEntries = new ArrayList<>();

                // The inner join keeps only crawl records whose headline row still exists. The
                // outer joins leave readDate, seenDate or alertedDate null for articles without
                // that mark. Rows are ordered newest crawl first and limited to the maximum
                // headline count from preferences.
                Cursor cursor = database.query("crawlRecords INNER JOIN headlines ON crawlRecords.link = headlines.link " +
                        "LEFT OUTER JOIN readRecords ON readRecords.url = crawlRecords.link " +
                        "LEFT OUTER JOIN seenRecords ON seenRecords.url = crawlRecords.link " +
                        "LEFT OUTER JOIN alertedRecords ON alertedRecords.url = crawlRecords.link",
                        new String[] { "title", "headlines.link", "thumbnail", "category", "description",
                                "pubDate", "firstView", "readDate", "seenDate", "alertedDate", "crawlRecords.crawlDate" },
                        "crawlRecords.parent=?", new String[] { uriAndPublisher.getUri().toString() },
                        null, null, "crawlRecords.crawlDate DESC", "" + preferences.getMaximumHeadlines());
                // The first row always opens the Current articles group, and olderListStarted lets
                // at most one Older articles group be made.
                CategoryListEntry headlineListEntries = null;
                long crawlDate = 0;
                boolean olderListStarted = false;
                while (cursor.moveToNext()) {
                    long priorCrawlDate = crawlDate;
                    // Index 10 is crawlRecords.crawlDate, the last column of the projection above.
                    crawlDate = cursor.getLong(10);
                    // Example: one crawl stored at 1000 yields rows dated 1000, 999 and 998. If
                    // the next row is dated 500, 998 differs from 501, so Older articles starts at
                    // that row, and every later row goes there whatever its date.
                    if (headlineListEntries == null) {
                        headlineListEntries = new CategoryListEntry("Current articles");
                        topLevelEntries.add(headlineListEntries);
                    } else if (!olderListStarted) {
                        // Headlines from one crawl have consecutive descending dates; a gap starts older ones.
                        if (priorCrawlDate != 0 && priorCrawlDate != crawlDate + 1) {
                            headlineListEntries = new CategoryListEntry("Older articles");
                            topLevelEntries.add(headlineListEntries);
                            olderListStarted = true;
                        }
                    }
                    // Columns are read by projection position: 0 title, 1 link, 2 thumbnail, 3
                    // category, 4 description, 5 pubDate, 6 firstView, 7 to 9 the three mark
                    // dates.
                    String link = cursor.getString(1);
                    String thumbNail = cursor.getString(2);
                    String title = cursor.getString(0);
                    // Each mark flag is true whenever the joined mark row exists, regardless of
                    // its date; firstView is stored as an integer and read back as nonzero.
                    ClientHeadline clientHeadline = new ClientHeadline(title,
                            link == null ? null : URIs.internedURI(link),
                            thumbNail == null ? null : URIs.internedURI(thumbNail), cursor.getString(3),
                            cursor.getString(4), cursor.getString(5),
                            cursor.getInt(6) != 0,
                            !cursor.isNull(7),
                            !cursor.isNull(8),
                            !cursor.isNull(9),
                            uriAndPublisher.getPublisher());
                    headlineListEntries.addChild(new HeadlineListEntry(clientHeadline, uriAndPublisher.getPublisher()));
                }
                cursor.close();

                // An empty result means no crawl record for this feed still has a headline, and it
                // is reported as NotHaveException rather than as empty Headlines.
                if (topLevelEntries.size() == 0) {
                    requestData.complete(progress);
                    headlinesReceiver.error(new NotHaveException("No headlines"));
                    return;
                }

                requestData.complete(progress);
                // The publisher's filter gets topLevelEntries and the same list is delivered
                // afterwards, so whatever filter changes in it is what the receiver sees.
                uriAndPublisher.publisher.filter(topLevelEntries, uriAndPublisher.uri);
                headlinesReceiver.receive(new Headlines(topLevelEntries));
            }

            @Override
            public void error(SQLiteException e) {
                if (progress != null)
                    requestData.complete(progress);
                headlinesReceiver.error(new ReceiverException(e));
            }
        });
    }

    /**
     * Counts, per feed uri, crawled headlines that have no seen record, so unread here means not
     * yet seen, whatever readRecords holds. A feed whose headlines are all seen gets no key in the
     * map at all.
     */
    public void getUnreadCounts(final Receiver<Map<String, Integer>> unreadCountsReceiver,
                                 Publisher publisher, RequestData requestData) {
        mdb.queue("QueueGetUnread", requestData, new ReadAction() {
            public void readAction(SQLiteDatabase database) {
                Map<String, Integer> unreadCounts = new HashMap<>();

                // The seenDate IS NULL condition is applied before grouping, so each group counts
                // only the joined rows that lack a seen record.
                Cursor cursor = database.query("crawlRecords JOIN headlines ON headlines.link=crawlRecords.link " +
                                " LEFT OUTER JOIN seenRecords ON seenRecords.url=headlines.link",
                        new String[]{"crawlRecords.parent", "COUNT(*)"}, "seenRecords.seenDate IS NULL",
                        null, "crawlRecords.parent", null, "crawlRecords.parent ASC");
                while (cursor.moveToNext())
                    unreadCounts.put(cursor.getString(0), cursor.getInt(1));
                cursor.close();

                QuickReceiver.of(unreadCountsReceiver).receive(unreadCounts);
            }

            @Override
            public void error(SQLiteException e) {
                unreadCountsReceiver.error(new ReceiverException(e));
            }
        });
    }

    /**
     * Returns a source that writes both a read mark and a seen mark, each with the current time,
     * for every given entry inside one queued write. An empty iterable writes nothing.
     */
    public ResourceSource<Void, Iterable<HeadlineListEntry>> markAllReadSource() {
        return new ResourceSource<Void, Iterable<HeadlineListEntry>>() {
            public void getResource(final Iterable<HeadlineListEntry> headlineListEntries,
                                               RequestData requestData, Receiver<Void> voidReceiver) {
                mdb.queue("QueueMarkAllRead", requestData, new WriteAction(makeSpaceAction, voidReceiver) {

                    @Override
                    public void writeAction(SQLiteDatabase database) throws SQLiteException {
                        for (HeadlineListEntry headlineListEntry : headlineListEntries) {
                            ClientHeadline clientHeadline = headlineListEntry.getClientHeadline();
                            ContentValues values = new ContentValues();
                            values.put("url", clientHeadline.getLink().toString());
                            values.put("readDate", new Date().getTime());
                            database.replaceOrThrow("readRecords", null, values);

                            values = new ContentValues();
                            values.put("url", clientHeadline.getLink().toString());
                            values.put("seenDate", new Date().getTime());
                            database.replaceOrThrow("seenRecords", null, values);
                        }
                    }
                });
            }
        };

    }

    /**
     * Returns a source that deletes only the crawl records tying headlines to the given feed uri.
     * Headline rows and marks stay until makeSpaceAction ages them out, but
     * getHeadlinesFromDatabase then finds nothing for that feed.
     */
    public ResourceSource<Void, URI> getDeleteAllSource() {
        return new ResourceSource<Void, URI>() {
            public void getResource(final URI uri, RequestData requestData, Receiver<Void> voidReceiver) {
                mdb.queue("QueueDeleteAll", requestData, new WriteAction(makeSpaceAction, voidReceiver) {

                    @Override
                    public void writeAction(SQLiteDatabase database) throws SQLiteException {
                        int deleted = database.delete("crawlRecords", "parent=?", new String[] { uri.toString() });
                        Log.i(TAG, "Deleted " + deleted + " records");
                    }
                });
            }
        };
    }

    /**
     * With read true, the read mark is written or its date refreshed to now; with read false, it
     * is removed. The seen mark is left alone in both cases.
     */
    void markRead(final URI url, final boolean read, RequestData requestData,
                         Receiver<Void> voidReceiver) throws SQLiteException {
        mdb.queue("QueueMarkRead", requestData, new WriteAction(makeSpaceAction, voidReceiver) {
            public void writeAction(SQLiteDatabase database) throws SQLiteException {
                    if (read) {
                        ContentValues values = new ContentValues();
                        values.put("url", url.toString());
                        values.put("readDate", new Date().getTime());
                        database.replaceOrThrow("readRecords", null, values);
                    } else {
                        database.delete("readRecords", "url=?", new String[] { url.toString() });
                    }
                }
            });
    }

    /**
     * Replacing the row resets seenDate to now, so marking an article again also postpones its
     * removal by makeSpaceAction.
     */
    void markSeen(final URI url, RequestData requestData, Receiver<Void> voidReceiver)
            throws SQLiteException {
        mdb.queue("QueueMarkSeen", requestData, new WriteAction(makeSpaceAction, voidReceiver) {
            public void writeAction(SQLiteDatabase database) throws SQLiteException {
                ContentValues values = new ContentValues();
                values.put("url", url.toString());
                values.put("seenDate", new Date().getTime());
                database.replaceOrThrow("seenRecords", null, values);
            }
        });
    }

    /**
     * Like markSeen, a repeat call resets alertedDate to now rather than adding a row.
     */
    void markAlerted(final URI url, RequestData requestData, Receiver<Void> voidReceiver)
            throws SQLiteException {
        mdb.queue("QueueMarkAlerted", requestData, new WriteAction(makeSpaceAction, voidReceiver) {
            public void writeAction(SQLiteDatabase database) throws SQLiteException {
                ContentValues values = new ContentValues();
                values.put("url", url.toString());
                values.put("alertedDate", new Date().getTime());
                database.replaceOrThrow("alertedRecords", null, values);
            }
        });
    }



    /**
     * Returns a source yielding the links that have a read mark among a feed's newest crawl
     * records, capped at the same maximum headline count as getHeadlinesFromDatabase. Unlike that
     * query, this one does not join headlines.
     */
    public ResourceSource<Set<URI>, URI> getRefreshReadStatusSource() {
        return new ResourceSource<Set<URI>, URI>() {
            public void getResource(final URI uri, final RequestData requestData,
                                              final Receiver<Set<URI>> receiver) {
                mdb.queue("QueueGetReadStatus", requestData, new ReadAction() {

                    public void readAction(SQLiteDatabase database) throws SQLiteException {
                        ProgressTask progress = requestData.beginProgressTask("RefreshReadStatus",
                                "Refreshing read status");

                        Set<URI> read = new HashSet<>();
                        Cursor cursor = database.query("crawlRecords LEFT OUTER JOIN readRecords ON readRecords.url = crawlRecords.link ",
                                new String[] { "readRecords.url" },
                                "crawlRecords.parent=?", new String[] { uri.toString() },
                                null, null, "crawlRecords.crawlDate DESC", "" + preferences.getMaximumHeadlines());

                        while (cursor.moveToNext()) {
                            String link = cursor.getString(0);
                            // Crawl records without a read mark come back from the outer join with
                            // a null url and are skipped.
                            if (link != null)
                                read.add(URIs.internedURI(link));
                        }
                        cursor.close();
                        requestData.complete(progress);
                        receiver.receive(read);
                    }

                    @Override
                    public void error(SQLiteException e) {
                        receiver.error(new ReceiverException(e));
                    }
                });
            }
        };
    }

    // Number of oldest crawl records whose latest date bounds what makeSpaceAction deletes.
    private static final int OLDEST_TO_DELETE = 100;

    /**
     * Deletes all records dated at or before the newest of the oldest crawl records.
     */
    private final DbAction makeSpaceAction = new DbAction() {
        // Finds the crawlDate of the 100th oldest crawl record and deletes every crawl record,
        // headline and mark dated at or before it. With fewer than 100 crawl records, the last one
        // read is the newest overall, so all of them go.
        public void action(SQLiteDatabase database) throws SQLiteException {
            Cursor cursor = database.query("crawlRecords",
                    new String[] { "crawlDate" }, null, null, null, null,
                    "crawlDate", "" + OLDEST_TO_DELETE);

            // Example: with crawl dates 1 to 500, the 100 oldest are 1 to 100, so the bound is 100
            // and everything dated 100 or earlier is deleted. Records sharing the bound's date
            // also go, so more than 100 crawl records can be removed.
            long latestForDeletion;
            // With no crawl records, the bound is Long.MAX_VALUE, which clears every row of the
            // other tables as well.
            if (cursor.getCount() == 0) {
                latestForDeletion = Long.MAX_VALUE;
            } else {
                cursor.moveToLast();
                latestForDeletion = cursor.getLong(0);
            }
            cursor.close();

            // Every date column holds Date.getTime milliseconds, so one bound fits all tables. A
            // mark or headline is judged by its own date, even if the article is still in a recent
            // crawl.
            Log.i(TAG, "Deleting " + database.delete("crawlRecords",
                    "crawlDate<=?", new String[] { "" + latestForDeletion }) + " crawl records");

            Log.i(TAG, "Deleting " + database.delete("readRecords",
                    "readDate<=?", new String[] { "" + latestForDeletion }) + " read records");

            Log.i(TAG, "Deleting " + database.delete("headlines",
                    "crawlDate<=?", new String[] { "" + latestForDeletion }) + " headlines");

            Log.i(TAG, "Deleting " + database.delete("seenRecords",
                    "seenDate<=?", new String[] { "" + latestForDeletion }) + " seen records");

            Log.i(TAG, "Deleting " + database.delete("alertedRecords",
                    "alertedDate<=?", new String[] { "" + latestForDeletion }) + " alerted records");
        }
    };

    /**
     * Writes one crawl of a feed. Each headline replaces any stored row with the same link, and
     * its crawl record for this feed is replaced by a fresh one stamped with this crawl's time.
     */
    void storeHeadlines(final URIAndPublisher uriAndPublisher,
                                              final List<ClientHeadline> headlines, RequestData requestData,
                                              Receiver<Void> voidReceiver) {
        mdb.queue("QueueStoreHeadlines", requestData, new WriteAction(makeSpaceAction, voidReceiver) {

            @Override
            public void writeAction(SQLiteDatabase database) throws SQLiteException {

                ProgressTask progress = requestData.beginProgressTask("StoreHeadlines", "Store " + headlines.size() +
                        " headlines for " + uriAndPublisher.getUri());

                try {
                    // Stamps fall by one per headline in list order: three headlines at now 5000
                    // get 5000, 4999 and 4998. Reading by crawlDate DESC then returns them in list
                    // order as one consecutive run.
                    long now = new Date().getTime();
                    for (ClientHeadline headline : headlines) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("title", headline.getTitle());
                        contentValues.put("link", headline.getLink().toString());
                        URI thumbnail = headline.getThumbnail();
                        contentValues.put("thumbnail", thumbnail == null ? null : thumbnail.toString());
                        contentValues.put("category", headline.getCategory());
                        contentValues.put("description", headline.getDescription());
                        contentValues.put("pubDate", headline.getPubDate());
                        // Replacing a headline resets firstView to false and crawlDate to this
                        // crawl. Its marks survive because they live in separate tables keyed by
                        // url.
                        contentValues.put("firstView", false);
                        contentValues.put("crawlDate", now);
                        database.replaceOrThrow("headlines",null, contentValues);

                        // Deleting first keeps a single crawl record per feed and link, since the
                        // table itself does not enforce that.
                        database.delete("crawlRecords", "parent=? AND link=?", new String[] { uriAndPublisher.getUri().toString(), headline.getLink().toString() });

                        contentValues = new ContentValues();
                        contentValues.put("parent", uriAndPublisher.getUri().toString());
                        contentValues.put("link", headline.getLink().toString());
                        contentValues.put("crawlDate", now);
                        database.insertOrThrow("crawlRecords", null, contentValues);
                        now--;
                    }
                } finally {
                    // Runs in finally so the progress task is completed even when a write throws
                    // partway through the list.
                    requestData.complete(progress);
                }
            }
        });
    }
}
