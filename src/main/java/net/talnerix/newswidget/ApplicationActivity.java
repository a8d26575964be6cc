/*
 * Base activity for the app's screens. It installs a logging uncaught-exception handler, wires up
 * the progress view, builds the shared options menu and shows download errors as dialogs. Errors
 * flow from showError, which picks a message and decides whether to offer detail, into
 * showException, which builds a Retry/Detail/Cancel dialog on the UI thread. Detail opens
 * showDetail, whose OK button returns to the first dialog. A static weak map tracks instances that
 * are focused or resumed, so isFocused tells whether any of them is in front.
 */
package net.talnerix.newswidget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.lanleren.samples.NotesIntegration.LanlerenNotesIntent;

import java.util.WeakHashMap;

import net.talnerix.androidcommon.ProgressActivity;
import net.talnerix.androidcommon.ProgressViewInterface;
import net.talnerix.resourcecore.BaseReceiver;
import net.talnerix.resourcecore.CancelledException;
import net.talnerix.resourcecore.NoInternetException;
import net.talnerix.resourcecore.NotHaveException;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;

abstract public class ApplicationActivity extends ProgressActivity {
	private static final String TAG = ApplicationActivity.class.getName();
	/**
	 * Static, so it outlives each activity. onCreate compares the current default against it so
	 * that it does not wrap its own logger again.
	 */
	private static Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		// When the default handler is already this class's logger, nothing changes. Otherwise the
		// current default, whatever it is, is handed to a new UncaughtLogger, which becomes the
		// default.
		if (oldHandler != uncaughtExceptionHandler) {
			LogDatabase logDatabase = Singletons.getLogDatabase(this.getApplicationContext());
			uncaughtExceptionHandler = new UncaughtLogger(logDatabase, oldHandler);
			Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		}
	}

	@Override
	public void onContentChanged() {
		// Runs after each content change. The view with id ProgressView is cast to
		// ProgressViewInterface, and the cast fails if it is some other type.
		setProgressView((ProgressViewInterface) findViewById(R.id.ProgressView));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem menuItemPreferences = menu.add(getText(R.string.preferences));
		menuItemPreferences.setIcon(R.drawable.ic_menu_preferences);
		menuItemPreferences.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuitem) {
				// Carries the feed name and widget id over from this activity's intent; the id is
				// DEFAULT_FEED_ID when none was given.
				Intent intent = getIntent();
				Intent preferencesIntent = new Intent(ApplicationActivity.this, PreferencesActivity.class);
				preferencesIntent.putExtra("feedName", intent.getStringExtra("feedName"));
				preferencesIntent.putExtra("widgetId", intent.getIntExtra("widgetId", Common.DEFAULT_FEED_ID));
				startActivity(preferencesIntent);
				// Returning false from these click listeners leaves the menu's default handling to
				// continue.
				return false;
			}
		});
		MenuItem menuItemNotes = menu.add(getText(R.string.view_notes));
		menuItemNotes.setIcon(R.drawable.ic_menu_star);
		menuItemNotes.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				LanlerenNotesIntent notesIntent = new LanlerenNotesIntent(ApplicationActivity.this);
				notesIntent.viewNotes(getText(R.string.notes_tag).toString());
				return false;
			}
		});
		MenuItem menuItemHelp = menu.add(getText(R.string.help));
		menuItemHelp.setIcon(R.drawable.ic_menu_help);
		menuItemHelp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(ApplicationActivity.this, Help.class);
				startActivity(intent);
				return false;
			}
		});
		MenuItem menuItemRefresh = menu.add(getText(R.string.refresh));
		menuItemRefresh.setIcon(R.drawable.ic_menu_refresh);
		menuItemRefresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				refresh(REFRESH_REASON_USER_REQUEST);
				return false;
			}
		});
		return true;
	}

	/**
	 * A CancelledException skips the dialog and runs onCancel at once, on the calling thread.
	 * Otherwise the dialog is built on the UI thread: Retry refreshes, Detail appears only when
	 * detail is true, and Cancel runs onCancel.
	 */
	void showException(final String cause, final Throwable e, final boolean detail, final Runnable onCancel) {
		if (e instanceof CancelledException) {
			onCancel.run();
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// A finishing activity gets no dialog, but the stack trace is still printed below.
				if (!isFinishing()) {
					AlertDialog build = new AlertDialog.Builder(ApplicationActivity.this).create();
					build.setMessage(cause);
					build.setButton(AlertDialog.BUTTON_POSITIVE, "Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							refresh(REFRESH_REASON_USER_REQUEST);
						}
					});
					if (detail) {
						build.setButton(AlertDialog.BUTTON_NEUTRAL, "Detail", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								showDetail(cause, e, onCancel);
							}
						});
					}
					build.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							onCancel.run();
						}
					});
					// show throws BadTokenException when the window token is no longer valid. It
					// is caught here so that reporting the error does not crash the app.
					try {
						build.show();
					} catch (WindowManager.BadTokenException badTokenException) {
						badTokenException.printStackTrace();
					}
				}
				e.printStackTrace();
			}
		});
	}

	/**
	 * Shows the exception's localized message. OK reopens the first dialog through showException
	 * with detail on. The email button writes the full exception string to the log database.
	 */
	private void showDetail(final String cause, final Throwable e, final Runnable runnable) {
		final AlertDialog build = new AlertDialog.Builder(this).create();
		build.setMessage(e.getLocalizedMessage());
		build.setButton(AlertDialog.BUTTON_NEUTRAL, "Email to developer", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				LogDatabase logDatabase = Singletons.getLogDatabase(ApplicationActivity.this);
				String exceptionString = Common.getExceptionString(e);
				// mailLog runs only once the log call reports success through receive.
				logDatabase.log(TAG, exceptionString, new RequestData(), new BaseReceiver<Void>() {
					public void receive(Void value) {
						LogBack.mailLog(ApplicationActivity.this);
					}
				});
			}
		});
		build.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				showException(cause, e, true, runnable);
			}
		});
		try {
			build.show();
		} catch (WindowManager.BadTokenException badTokenException) {
			badTokenException.printStackTrace();
		}
	}

	/**
	 * Maps the error to a message. No connection and missing content get fixed texts with no
	 * Detail button, and any other error offers Detail.
	 */
	void showError(ReceiverException e, final boolean pageOrPost) {
		String cause;
		boolean offerDetail = true;
		if (e instanceof NoInternetException) {
			offerDetail = false;
			cause = "No internet connection is currently available";
		} else if (e instanceof NotHaveException) {
			offerDetail = false;
			cause = "The content is not available";
		} else {
			cause = "Unable to download article";
		}
		showException(cause, e, offerDetail, new Runnable() {
			public void run() {
				// Cancel closes the activity unless pageOrPost is true, in which case the screen
				// stays open.
				if (!pageOrPost)
					finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// An instance enters the map when it gains focus or resumes, and leaves when it loses
		// focus, pauses or stops. The values are unused, so the map serves as a set.
		if (hasFocus)
			focusedActivities.put(this, null);
		else
			focusedActivities.remove(this);

		Log.i(TAG, "Focused: " + focusedActivities.size());

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStop() {
		focusedActivities.remove(this);

		Log.i(TAG, "Focused: " + focusedActivities.size());

		super.onStop();
	}

	@Override
	protected void onResume() {
		focusedActivities.put(this, null);

		Log.i(TAG, "Focused: " + focusedActivities.size());

		super.onResume();
	}

	@Override
	protected void onPause() {
		focusedActivities.remove(this);

		Log.i(TAG, "Focused: " + focusedActivities.size());

		super.onPause();
	}

	/**
	 * Weak keys keep an entry here from holding an activity in memory.
	 */
	private static WeakHashMap<ApplicationActivity, Void> focusedActivities = new WeakHashMap<ApplicationActivity, Void>();

	/**
	 * True when any instance is in the map.
	 */
	public static boolean isFocused() {
		return focusedActivities.size() > 0;
	}
}
