/*
 * A row in feed selection: it has a title and an ordering used for sorting.
 */
package net.talnerix.newswidget;

public interface SelectFeedEntry extends Comparable<SelectFeedEntry> {
    public String getTitle();
}
