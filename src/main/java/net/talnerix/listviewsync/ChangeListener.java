/*
 * Callback that a list entry fires when the data it shows has changed.
 */
package net.talnerix.listviewsync;

public interface ChangeListener {

	public abstract void dataChanged();

}
