package net.talnerix.treeviewsync;

import net.talnerix.listviewsync.ListEntry;

/**
 * Children may be null; flattening treats a null as a leaf.
 */
public interface TreeEntry extends ListEntry {

    /**
     * @return the children of this entry.
     */
    public Iterable<TreeEntry> getChildren();
}
