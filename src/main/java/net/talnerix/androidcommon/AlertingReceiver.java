/*
 * Receiver that discards successful values and shows each error to the user in a dialog with a
 * Close button. The dialog is built on the activity's UI thread, so error may be called from any
 * thread.
 */
package net.talnerix.androidcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;

public class AlertingReceiver<T> implements Receiver<T> {
	final Activity activity;

	public AlertingReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void error(final ReceiverException e) {
		activity.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(activity)
						.create();
				alertDialog.setMessage(e.getLocalizedMessage());
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// No action on close
							}
						});
				try {
					// show throws BadTokenException when the activity's window is no longer valid,
					// for example after it has finished, so the error is logged instead of
					// crashing.
					alertDialog.show();
				} catch (WindowManager.BadTokenException bte) {
					bte.printStackTrace();
				}
				e.printStackTrace();
			}
		});
	}

	@Override
	public void receive(T value) {
	}
}
