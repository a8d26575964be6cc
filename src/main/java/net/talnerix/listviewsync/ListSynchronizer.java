/*
 * Binds a list of entries to a ListView through its own adapter and keeps the view in step as the
 * list or its entries change. setEntries records the new list on the calling thread. dataChanged
 * then posts to the UI thread, which copies that list into shownEntries and notifies observers, so
 * the adapter only ever reads shownEntries. getView subscribes each drawn entry to changeListener
 * and records it in listenersAdded, and switching lists unsubscribes them all. A click goes to the
 * entry first and falls back to that row's context menu.
 */
package net.talnerix.listviewsync;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ListSynchronizer {
	private final Activity activity;
	private List<? extends ListEntry> entries;
	/**
	 * The list the adapter shows. It takes the set list only on the UI thread, just before
	 * observers are told, so the list view never sees a count change it was not told of.
	 */
	private List<? extends ListEntry> shownEntries;

	/**
	 * Compares element by element with ==, not equals, so two lists holding equal but distinct
	 * entries count as different. Two nulls match, but one null does not. Example: [a,b] against
	 * [a,b,c] fails because the first iterator ends while the second still has c.
	 */
	private static boolean sameList(Iterable<? extends ListEntry> first, Iterable<? extends ListEntry> second) {
		if (null == first)
			return null == second;
		if (null == second)
			return false;
		Iterator<? extends ListEntry> j = first.iterator();
		Iterator<? extends ListEntry> k = second.iterator();
		while (j.hasNext()) {
			if (!k.hasNext())
				return false;
			if (j.next() != k.next())
				return false;
		}

		return !k.hasNext();
	}

	private final ListView listView;
	private final List<Integer> views;
	private LayoutInflater inflater;

	public ListSynchronizer(Activity activity, ListView listView, List<Integer> views) {
		this.activity = activity;
		this.listView = listView;
		this.views = views;
	}

	/**
	 * Several calls made before the UI thread runs collapse into one notification. Each posted
	 * runnable checks dueChange, and the first one to run clears it, so the later ones do nothing.
	 */
	protected void dataChanged() {
		dueChange = true;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (dueChange) {
					dueChange = false;
					shownEntries = entries;
					dataSetObservable.notifyChanged();
				}
			}
		});
	}

	public List<? extends ListEntry> getEntries() {
		return entries;
	}

	/**
	 * Reads shownEntries, the list the adapter last reported, so positions coming from the list
	 * view match the count it was given.
	 */
	ListEntry getEntry(int position) {
		return shownEntries.get(position);
	}

	int getPosition(ListEntry find) {
		int i = 0;
		for (ListEntry listEntry : entries)
			if (listEntry == find)
				return i;
			else
				i++;
		return -1;
	}

	/**
	 * Holds the synchronized set's own lock for the whole loop, because iterating such a set
	 * requires it. Each pass unsubscribes one entry and removes it, until the set is empty.
	 */
	private void removeAllListeners() {
		synchronized (listenersAdded) {
			while (!listenersAdded.isEmpty()) {
				ListEntry x = listenersAdded.iterator().next();
				x.removeChangeListener(changeListener);
				listenersAdded.remove(x);
			}
		}
	}

	/**
	 * Notifies only when setEntriesInternal reports a real change. A null list or an identical
	 * list posts nothing.
	 */
	public void setEntries(List<? extends ListEntry> entries) {
		if (setEntriesInternal(entries))
			dataChanged();
	}

	/**
	 * Returns true when observers must be told the data changed. A null list detaches the adapter
	 * and returns false. With a list already set, a list with the same elements in the same
	 * order is a no-op. Otherwise listeners are dropped and getView adds them back as rows are
	 * drawn. The first non-null list installs the handlers and the adapter on the UI thread. The
	 * list set, not the list view's adapter, decides, since the adapter changes only when the UI
	 * thread gets to it.
	 */
	protected boolean setEntriesInternal(final List<? extends ListEntry> entries) {
		if (null == entries) {
			removeAllListeners();
			this.entries = entries;
			activity.runOnUiThread(new Runnable() {
				public void run() {
					listView.setAdapter(null);
				}
			});
			return false;
		}

		if (this.entries != null) {
			if (sameList(this.entries, entries))
				return false;
			removeAllListeners();
			this.entries = entries;
			return true;
		}

		// Reached whenever no list is set, including after a null list detached the adapter, so
		// the inflater, handlers and adapter are installed again in that case.
		inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.entries = entries;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						// The position is resolved against shownEntries. If the entry returns
						// false from clicked, its context menu is opened instead.
						ListEntry listEntry = ListSynchronizer.this.getEntry(position);
						if (!listEntry.clicked(activity))
							listView.showContextMenuForChild(view);
					}
				});
				listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
						// Menus for other views that use this listener are left alone. For the
						// list view, the menu info carries the row position.
						if (view != listView)
							return;
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						ListSynchronizer.this.getEntry(info.position).addContextItems(menu, activity);
					}
				});
				// shownEntries takes the list before setAdapter, so the first getCount already
				// sees the new list.
				shownEntries = ListSynchronizer.this.entries;
				listView.setAdapter(baseAdapter);
			}
		});
		return true;
	}

	/**
	 * Adapter over shownEntries. Item ids are positions, and the view type is the index of the
	 * entry's layout id in views.
	 */
	private final ListAdapter baseAdapter = new ListAdapter() {
		public int getCount() {
			return (null == shownEntries) ? 0 : shownEntries.size();
		}

		public Object getItem(int position) {
			return getEntry(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			int id = getEntry(position).getLayoutId();
			// indexOf gives -1 for a layout id that is not in views. Example: with views [L1, L2],
			// an entry using L2 gets type 1, which is within a getViewTypeCount of 2.
			return views.indexOf(id);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListEntry listEntry = getEntry(position);
			// Entries are subscribed lazily, the first time a row is drawn for them, and the set
			// keeps any entry from being subscribed twice.
			if (!listenersAdded.contains(listEntry)) {
				listenersAdded.add(listEntry);
				listEntry.addChangeListener(changeListener);
			}
			int id = listEntry.getLayoutId();
			View view = convertView;
			// The tag holds the layout id the view was inflated from. A recycled view is reused
			// only when its tag equals this entry's id; otherwise a fresh view is inflated and
			// tagged.
			if ((view == null) || (!Integer.valueOf(id).equals(view.getTag()))) {
				view = inflater.inflate(id, parent, false);
				view.setTag(id);
			}
			listEntry.customizeView(view, activity);
			return view;
		}

		public int getViewTypeCount() {
			return views.size();
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isEmpty() {
			return getCount() == 0;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			dataSetObservable.registerObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			dataSetObservable.unregisterObserver(observer);
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}
	};

	/**
	 * A change in any subscribed entry goes through the synchronizer's dataChanged, so it is
	 * batched the same way as a new list.
	 */
	private final ChangeListener changeListener = new ChangeListener() {

		@Override
		public void dataChanged() {
			ListSynchronizer.this.dataChanged();
		}
	};

	/**
	 * Entries that currently hold changeListener. The set is synchronized because
	 * removeAllListeners runs on whatever thread calls setEntries, while getView runs on the UI
	 * thread.
	 */
	private final Set<ListEntry> listenersAdded = Collections.synchronizedSet(new HashSet<ListEntry>());
	private final DataSetObservable dataSetObservable = new DataSetObservable();
	/**
	 * Set by dataChanged and cleared by the first UI-thread runnable that sees it.
	 */
	private boolean dueChange;

	public void setSelection(final int idx) {
		// Posted to the list view's queue, so it runs on the UI thread after runnables already
		// queued there, such as an adapter switch.
		listView.post(new Runnable() {
			public void run() {
				listView.setSelection(idx);
			}
		});
	}

	/**
	 * Looks the entry up in the set list by identity. An entry that is not in the list is ignored.
	 */
	public void setSelection(ListEntry listEntry) {
		int position = getPosition(listEntry);
		if (position != -1)
			setSelection(position);
	}
}
