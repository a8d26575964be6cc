/*
 * Contract for one row of a synchronized list: its layout, how it fills its view, its context
 * items, its click handling and its change listeners.
 */
package net.talnerix.listviewsync;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;

public interface ListEntry {
	void addChangeListener(ChangeListener listener);

	void removeChangeListener(ChangeListener listener);

	int getLayoutId();

	void customizeView(View view, Activity activity);

	void addContextItems(ContextMenu menu, Activity activity);

	boolean clicked(Activity activity);
}
