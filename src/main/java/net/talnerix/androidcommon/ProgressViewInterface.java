/*
 * Progress display driven by ProgressActivity: shown with a cancel callback, updated, then hidden.
 */
package net.talnerix.androidcommon;

public interface ProgressViewInterface {
	public void show(Runnable OnCancel);

	public void setProgress(float progress, String title);

	public void hide();
}
