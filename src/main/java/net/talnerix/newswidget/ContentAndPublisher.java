package net.talnerix.newswidget;

/**
 * A fetched feed's text with the publisher whose feed it is.
 */
public class ContentAndPublisher {
  private final String content;
  private final Publisher publisher;

  public ContentAndPublisher(String content, Publisher publisher) {
    this.content = content;
    this.publisher = publisher;
  }

  public String getContent() {
    return content;
  }

  public Publisher getPublisher() {
    return publisher;
  }
}
