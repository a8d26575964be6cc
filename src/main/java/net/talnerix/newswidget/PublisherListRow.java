/*
 * Common base type for the publisher tree's rows, adding nothing to BaseTreeEntry.
 */
package net.talnerix.newswidget;

import net.talnerix.treeviewsync.BaseTreeEntry;

public abstract class PublisherListRow extends BaseTreeEntry {
}
