/*
 * Holds a feed's name, parsed URI and publisher, exposed only through getters. The address is a
 * URI here, not a string.
 */
package net.talnerix.newswidget;

import java.net.URI;

public class FeedInfo {

  private final String name;
  private final URI uri;
  private Publisher publisher;

  public FeedInfo(String name, URI uri, Publisher publisher) {
    this.name = name;
    this.uri = uri;
    this.publisher = publisher;
  }

  public String getName() {
    return name;
  }

  public URI getUri() {
    return uri;
  }

  public Publisher getPublisher() {
    return publisher;
  }
}
