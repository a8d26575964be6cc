package net.talnerix.newswidget;

/**
 * A category row in the feed picker, counting the feeds that lie below it.
 */
public class FeedCategory implements SelectFeedEntry {
  private final String title;
  private int instances = 1;

  public FeedCategory(String title) {
    this.title = title;
  }

  public int getInstances() {
    return instances;
  }

  public void setInstances(int instances) {
    this.instances = instances;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public int compareTo(SelectFeedEntry other) {
    return getTitle().compareTo(other.getTitle());
  }

  @Override
  public String toString() {
    return title + " (" + instances + ")";
  }
}
