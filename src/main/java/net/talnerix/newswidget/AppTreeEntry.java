/*
 * Base type for this app's tree rows, adding nothing to BaseTreeEntry.
 */
package net.talnerix.newswidget;

import net.talnerix.treeviewsync.BaseTreeEntry;

public abstract class AppTreeEntry extends BaseTreeEntry {
}
