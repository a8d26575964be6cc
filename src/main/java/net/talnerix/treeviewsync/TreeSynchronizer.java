package net.talnerix.treeviewsync;

import android.app.Activity;
import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.talnerix.listviewsync.ListEntry;
import net.talnerix.listviewsync.ListSynchronizer;

/**
 * ListSynchronizer that displays a tree-structured list by flattening it.
 */
public class TreeSynchronizer extends ListSynchronizer {
    private static final String TAG = TreeSynchronizer.class.getName();

    private Iterable<? extends TreeEntry> original;

    /**
     * Flattens a tree of entries into an ordered list
     * 
     * @param treeEntries
     *            The tree to flatten
     * @return The flattened tree.
     */
    public static List<ListEntry> flattened(Iterable<? extends TreeEntry> treeEntries) {
        // Pre-order: each entry comes before its descendants. For A with children B (child D) and
        // C, the result is A, B, D, C.
        List<ListEntry> flattened = new ArrayList<ListEntry>();
        for (TreeEntry treeEntry : treeEntries) {
            flattened.add(treeEntry);
            Iterable<TreeEntry> children = treeEntry.getChildren();
            // A null child collection counts as no children.
            if (children != null) {
                flattened.addAll(flattened(children));
            }
        }
        return flattened;
    }

    public TreeSynchronizer(Activity activity, ListView listView, List<Integer> layoutResources) {
        super(activity, listView, layoutResources);
    }

    @Override
    public void dataChanged() {
        Log.d(TAG, "dataChanged() called");
        // Re-flatten before the base refresh so changes to the tree's structure reach the
        // displayed list. With no tree set there is nothing to flatten.
        if (original != null) {
            setEntriesInternal(flattened(original));
        }
        super.dataChanged();
    }

    /**
     * Sets the data backing the list view.
     * 
     * @param originalTree
     *            A list of zero or more entries to be viewed.
     */
    public void setTreeEntries(Iterable<? extends TreeEntry> originalTree) {
        // Kept so dataChanged() can rebuild the flat list from the current tree.
        original = originalTree;
        if (originalTree == null) {
            setEntries(null);
        } else {
            setEntries(flattened(originalTree));
        }
    }

    public Iterable<? extends TreeEntry> getTreeEntries() {
        return original;
    }
}
