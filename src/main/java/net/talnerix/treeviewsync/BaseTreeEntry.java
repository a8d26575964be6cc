/*
 * A list entry that also acts as a tree node, keeping its children in a mutable list that
 * getChildren returns directly.
 */
package net.talnerix.treeviewsync;

import java.util.ArrayList;
import java.util.List;

import net.talnerix.listviewsync.BaseListEntry;

public abstract class BaseTreeEntry extends BaseListEntry implements TreeEntry {
    private final List<TreeEntry> children = new ArrayList<TreeEntry>();

    @Override
    public List<TreeEntry> getChildren() {
        return children;
    }

    public void addChild(TreeEntry treeEntry) {
        children.add(treeEntry);
    }

}
