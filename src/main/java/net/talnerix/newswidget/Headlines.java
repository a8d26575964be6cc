/*
 * Wraps an iterable of tree entries and returns that same iterable unchanged.
 */
package net.talnerix.newswidget;

class Headlines {
  private final Iterable<AppTreeEntry> entries;

  public Iterable<AppTreeEntry> getEntries() {
    return entries;
  }

  public Headlines(final Iterable<AppTreeEntry> entries) {
    this.entries = entries;
  }
}
