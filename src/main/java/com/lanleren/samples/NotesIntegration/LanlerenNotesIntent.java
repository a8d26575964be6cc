package com.lanleren.samples.NotesIntegration;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;

import net.talnerix.newswidget.R;

/**
 * Helper class to facilitate communication with the Notes
 * application via Intents.
 * 
 */
public class LanlerenNotesIntent {

	/**
	 * Installed versions with a lower versionCode get the upgrade dialog, and no intent is sent.
	 */
	private static final int NOTES_MIN_VERSION_CODE = 12;
	private static final String NOTES_PACKAGE_NAME = "com.threebanana.notes";
	private static final String NOTES_MARKET_URI = "http://market.android.com/search?q=pname:" + NOTES_PACKAGE_NAME;
	private static final String CREATE_NOTE_ACTION = "com.threebanana.notes.NoteEditor.ACTION_GEONOTE";
	private static final String FILTER_NOTES_ACTION = "com.threebanana.notes.Notes.ACTION_FILTER_NOTES";
	private static final String FILTER_NOTES_EXTRA = "com.threebanana.notes.Notes.NOTE_FILTER_EXTRA";
	private static final String NOTES_LOCATION_EXTRA = "com.threebanana.notes.NoteEditor.EXTRA_LOCATION";
	private static final String CURSOR_POSITION_EXTRA = "com.threebanana.notes.NoteEditor.EXTRA_CURSOR_POSITION";

	private final Context _context;
	
	/**
	 * This context both starts activities and builds dialogs, so it needs to be one that can show
	 * an AlertDialog.
	 */
	public LanlerenNotesIntent(Context context) {
		_context = context;
	}

	/**
	 * Launches the note editor with a new note ready for editing
	 * @param noteText
	 *            -- Text to insert into note
	 */
	public void createNote(String noteText) {
		// With no location and the -1 cursor from the next overload, neither optional extra is
		// added.
		createNote(noteText, null);
	}

	/**
	 * Launches the note editor with a new note ready for editing
	 * @param noteText
	 *            -- Text to insert into note
	 * @param cursorPosition
	 *            -- Position of cursor after inserted text
	 */
	public void createNote(String noteText, int cursorPosition) {
		// A null location leaves out the location extra.
		createNote(noteText, null, cursorPosition);
	}

	/**
	 * Launches the note editor with a new note ready for editing
	 * @param noteText
	 *            -- Text to insert into note
	 * @param location
	 *            -- Location where note was taken (can be null)
	 */
	public void createNote(String noteText, Location location) {
		// A cursor position of -1 leaves out the cursor extra.
		createNote(noteText, location, -1);
	}

	/**
	 * Launches the note editor with a new note ready for editing
	 * @param noteText
	 *            -- Text to insert into note
	 * @param location
	 *            -- Location where note was taken (can be null)
	 * @param cursorPosition
	 *            -- Position of cursor after inserted text
	 */
	public void createNote(final String noteText, Location location, int cursorPosition) {
		// If the package is missing or too old, a dialog has already been shown here and the call
		// just returns.
		if (!isNotesInstalled()) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(CREATE_NOTE_ACTION);
		// noteText must not be null. The text is sent as a char array, not a String.
		intent.putExtra(Intent.EXTRA_TEXT, noteText.toCharArray());

		// Set location extra only if location is provided
		if (location != null) {
			intent.putExtra(NOTES_LOCATION_EXTRA, location);
		}

		// Set cursor position if position is valid
		if (cursorPosition >= 0) {
			intent.putExtra(CURSOR_POSITION_EXTRA, cursorPosition);
		}

		startNotesIntent(intent);
	}

	/**
	 * Launches the notes list activity and immediately sets the search field to
	 * displays search results that match the query
	 * @param tag
	 *            -- The tag to search for, with or without leading #
	 */
	public void viewNotes(final String tag) {
		if (!isNotesInstalled()) {
			return;
		}

		// Prepend a hash if there isn't one
		String tagToFind = tag;
		// tag must not be null. "work" becomes "#work", and "#work" is sent unchanged.
		if (!tag.startsWith("#")) {
			tagToFind = "#" + tag;
		}

		Intent intent = new Intent();
		intent.setAction(FILTER_NOTES_ACTION);
		intent.putExtra(FILTER_NOTES_EXTRA, tagToFind);

		startNotesIntent(intent);
	}

	/**
	 * Returns whether or not Lanleren Notes is installed
	 * @return True if notes is installed and is new enough to support Intents
	 */
	private boolean isNotesInstalled() {
		// Has a side effect: it shows the install or upgrade dialog before returning false, so
		// callers need no UI of their own.
		try {
			PackageInfo pinfo = _context.getPackageManager().getPackageInfo(NOTES_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			if (pinfo.versionCode < NOTES_MIN_VERSION_CODE) {
				displayUpgradeDialog(pinfo.applicationInfo.name);
				return false;
			}
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			displayInstallDialog();
			return false;
		}
	}

	/**
	 * Cancel only dismisses the dialog. Install opens the store page for the package.
	 */
	private void displayInstallDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.install_notes_title);
		builder.setMessage(R.string.install_notes_message);
		builder.setIcon(R.drawable.market_icon);
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setPositiveButton(R.string.install_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				displayNotesMarketPage();
			}
		});
		builder.show();
	}

	/**
	 * appName is accepted but not used. The dialog text comes from resources.
	 */
	private void displayUpgradeDialog(String appName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.upgrade_notes_title);
		builder.setMessage(R.string.upgrade_notes_message);
		builder.setIcon(R.drawable.market_icon);
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setPositiveButton(R.string.upgrade_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				displayNotesMarketPage();
			}
		});
		builder.show();
	}

	/**
	 * Opens the Android market page for Lanleren Notes
	 */
	private void displayNotesMarketPage() {
		// If no app can handle the view intent, an error dialog is shown instead of the exception
		// propagating.
		try {
			Uri marketUri = Uri.parse(NOTES_MARKET_URI);
			Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
			_context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			displayError(R.string.market_error_message);
		}
	}

	private void displayError(int message) {
		new AlertDialog.Builder(_context).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.error_dialog_title).setMessage(message)
				.setPositiveButton(_context.getString(R.string.ok_button), null).show();
	}

	/**
	 * The package can pass the version check and still lack an activity for the action, so a
	 * failed launch shows an error dialog.
	 */
	private void startNotesIntent(Intent intent) {
		try {
			_context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			displayError(R.string.notes_intent_error);
		}
	}
	
}
