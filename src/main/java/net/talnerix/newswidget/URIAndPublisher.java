package net.talnerix.newswidget;

import java.net.URI;
import java.util.Objects;

/**
 * A feed or article address with the publisher it belongs to. Equal values are equal keys of the
 * caches.
 */
public class URIAndPublisher {
  final URI uri;
  final Publisher publisher;

  public URIAndPublisher(URI uri, Publisher publisher) {
    this.uri = uri;
    this.publisher = publisher;
  }

  public URI getUri() {
    return uri;
  }

  public Publisher getPublisher() {
    return publisher;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof URIAndPublisher)) {
      return false;
    }
    URIAndPublisher other = (URIAndPublisher) obj;
    return Objects.equals(uri, other.uri) && Objects.equals(publisher, other.publisher);
  }

  @Override
  public int hashCode() {
    return Objects.hash(uri, publisher);
  }
}
