/*
 * Turns a stream plus its source URI into a WebPage. It hands the stream to the wrapped
 * StreamAndSizeToString, and when the decoded text arrives it pairs that text with the source URI
 * before passing it on.
 */
package net.talnerix.newswidget;

import net.talnerix.resourcecore.BaseReceiver;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.resourcecore.StreamAndSizeToString;

public class StreamSizeAndStringToStringAndSource implements
    ResourceSource<WebPage, StreamSizeAndSource> {

  private StreamAndSizeToString streamAndSizeToString;

  public StreamSizeAndStringToStringAndSource(
      StreamAndSizeToString streamAndSizeToString) {
    this.streamAndSizeToString = streamAndSizeToString;
  }

  @Override
  public void getResource(final StreamSizeAndSource parameter, RequestData request,
      final Receiver<WebPage> receiver) {
    // The URI is kept in the parameter rather than the stream, so the callback reads it back from
    // there to build the page.
    streamAndSizeToString.getResource(parameter.getStreamAndSize(), request,
        new BaseReceiver<String>() {

          @Override
          public void receive(String data) {
            receiver.receive(new WebPage(data, parameter.getSource()));
          }
        });
  }
}
