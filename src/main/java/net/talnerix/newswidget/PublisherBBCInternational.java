/*
 * The international BBC edition: supplies the feed list resource, the default RSS feed and the
 * display name, and toString gives its identifying key.
 */
package net.talnerix.newswidget;

public class PublisherBBCInternational extends PublisherBBC {
  @Override
  public String getDefaultFeed() {
    return "http://feeds.bbci.co.uk/news/rss.xml";
  }

  @Override
  public String getName() {
    return "BBC (International)";
  }

  @Override
  protected int getXmlNode() {
    return R.xml.feeds_int;
  }

  public String toString() {
    return "BBC_International";
  }
}
