package net.talnerix.newswidget;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an OPML feed list. Each outline with an xmlUrl is a feed, and its text holds the feed's
 * category path, levels separated by " | ".
 */
class FeedsHandler extends DefaultHandler {
  private final List<Feed> feeds = new ArrayList<Feed>();

  @Override
  public void startElement(String uri, String localName, String name, Attributes attributes) {
    if (localName.equals("outline")) {
      String url = attributes.getValue("xmlUrl");
      String text = attributes.getValue("text");
      if (url != null && text != null) {
        feeds.add(new Feed(text, url.trim()));
      }
    }
  }

  public List<Feed> getFeeds() {
    return feeds;
  }
}
