/*
 * Default base for list rows. It keeps a set of change listeners and sends dataChanged to each of
 * them. It adds no context menu items, and it reports clicks as unhandled so that the caller can
 * fall back to the context menu.
 */
package net.talnerix.listviewsync;

import android.app.Activity;
import android.view.ContextMenu;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseListEntry implements ListEntry {
	private final Set<ChangeListener> listeners = new HashSet<ChangeListener>();

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	public void dataChanged() {
		for (ChangeListener listener : listeners)
			listener.dataChanged();
	}

	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addContextItems(ContextMenu menu, Activity activity) {
		// Nothing by default.
	}

	@Override
	public boolean clicked(Activity activity) {
		return false;
	}
}
