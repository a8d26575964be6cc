/*
 * Carries a feed's URL, display name and publisher. FeedEntry reads them to build the intent that
 * picks or opens the feed.
 */
package net.talnerix.newswidget;

public class FeedDescription {
  private String url;
  private String name;
  private Publisher publisher;

  public FeedDescription(String url, String name, Publisher publisher) {
    this.url = url;
    this.name = name;
    this.publisher = publisher;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public Publisher getPublisher() {
    return publisher;
  }
}
