/*
 * A plain holder pairing a downloaded stream-and-size with the URI it came from, both set once in
 * the constructor.
 */
package net.talnerix.newswidget;

import java.net.URI;

import net.talnerix.resourcecore.StreamAndSize;

public class StreamSizeAndSource {
  URI source;
  StreamAndSize streamAndSize;

  public StreamSizeAndSource(StreamAndSize streamAndSize, URI source) {
    this.streamAndSize = streamAndSize;
    this.source = source;
  }

  public URI getSource() {
    return source;
  }

  public StreamAndSize getStreamAndSize() {
    return streamAndSize;
  }
}
