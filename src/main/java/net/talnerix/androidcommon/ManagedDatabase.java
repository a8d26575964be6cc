/*
 * Runs database actions one at a time through a named JobQueue whose worker keeps a single
 * writable database from the helper. Callers queue actions with a RequestData, which supplies the
 * priority, progress reporting and cancellation.
 */
package net.talnerix.androidcommon;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import net.talnerix.resourcecore.Canceller;
import net.talnerix.resourcecore.ProgressTask;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourceplus.JobQueue;

public class ManagedDatabase {
	private final JobQueue<DbAction> threadQueue;
	private static final String TAG = ManagedDatabase.class.getName();

	public ManagedDatabase(String name, final CustomSQLiteOpenHelper helper) {
		threadQueue = new JobQueue<DbAction>(name) {

			private SQLiteDatabase db;

			@Override
			public void execute(DbAction job) {
				job.action(db);
			}

			@Override
			public void onThreadStart() {
				// The database is opened once at thread start and reused for every job. If opening
				// fails, db stays null and jobs receive null, which ReadAction reports as an
				// error.
				if (db == null) {
					try {
						db = helper.getWritableDatabase();
					} catch (CustomSQLOpenHelperException e) {
						Log.i(TAG, "Could not open database - none is available");
						e.printStackTrace();
					}
				}
				super.onThreadStart();
			}

			@Override
			public void onThreadEnd() {
				// The handle is cleared before the helper closes, so a later thread start opens a
				// fresh database.
				db = null;
				helper.close();
				super.onThreadEnd();
			}
		};
	}

	public void queue(String description, final RequestData requestData,
			final DbAction action) {
		final ProgressTask queueProgress = requestData.beginProgressTask(description,
				"Queueing");
		// The queue holds the wrapper below, not the caller's action, so the wrapper is cancelled.
		final DbAction[] queued = new DbAction[1];
		// Cancelling while the action still waits ends the Queueing progress task and takes the
		// wrapper off the queue.
		final Canceller queueCanceller = new Canceller() {
			@Override
			public void cancel() {
				requestData.complete(queueProgress);
				threadQueue.cancel(queued[0]);
			}
		};
		queued[0] = new DbAction() {
			@Override
			public void action(SQLiteDatabase db) throws SQLiteException {
				// Once the job runs, the canceller is removed and the progress task ended before
				// the caller's action, so a later cancel no longer reaches the queue.
				requestData.removeCanceller(queueCanceller);
				requestData.complete(queueProgress);
				action.action(db);
			}
		};
		requestData.addCanceller(queueCanceller);

		threadQueue.add("Queueing", requestData.getPriority(), queued[0]);

	}

	public void waitClose() {
		threadQueue.waitClose();
	}
}
