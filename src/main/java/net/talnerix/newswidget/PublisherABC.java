/*
 * Publisher for ABC News with a fixed list of seven RSS feeds. It does no filtering, rejects no
 * headlines and leaves HTML unchanged. getAlternatives tries a mobile article page built from the
 * numeric id before the original link. toString supplies the key that PublisherListEntry passes to
 * the feed selection screen.
 */
package net.talnerix.newswidget;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talnerix.androidcommon.URIs;

public class PublisherABC implements Publisher {
  /**
   * Captures the digit run just before ".htm". The group may be empty: "/news/12345.htm" yields
   * "12345", but "/story.htm" yields "".
   */
  Pattern pattern = Pattern.compile("([0-9]*)\\.htm");

  @Override
  public List<URI> getAlternatives(URI originalUri) {
    List<URI> candidates = new ArrayList<URI>();

    Matcher matcher = pattern.matcher(originalUri.toString());
    // find searches anywhere, so the first ".htm" occurrence decides the id; with an empty id, the
    // mobile URL ends in "articleid=".
    if (matcher.find()) {
      String idNum = matcher.group(1);
      String mobile = "http://m.abc.net.au/browse?page=11144&articleid=" + idNum;
      candidates.add(URIs.internedURI(mobile));
    }
    // The original URI is always appended last, so the mobile candidate, when built, comes first.
    candidates.add(originalUri);
    return candidates;
  }

  @Override
  public Iterable<FeedDescription> getFeeds(Context context) throws GetFeedsException {
    List<FeedDescription> feeds = new ArrayList<FeedDescription>();
    feeds.add(new FeedDescription("http://www.abc.net.au/news/feed/45910/rss.xml", "Top Stories",
        this));
    feeds.add(new FeedDescription("http://www.abc.net.au/news/feed/51120/rss.xml", "Just In", this));
    feeds.add(new FeedDescription("http://www.abc.net.au/news/feed/46182/rss.xml", "Australia",
        this));
    feeds.add(new FeedDescription("http://www.abc.net.au/news/feed/52278/rss.xml", "World", this));
    feeds.add(new FeedDescription("http://www.abc.net.au/news/feed/51892/rss.xml", "Business", this));
    feeds.add(new FeedDescription("http://www.abc.net.au/news/feed/46800/rss.xml", "Entertainment",
        this));
    feeds.add(new FeedDescription("http://www.abc.net.au/news/feed/45924/rss.xml", "Sport", this));
    return feeds;
  }

  @Override
  public void filter(List<AppTreeEntry> headlines, URI sourceUri) {
  }

  @Override
  public String getDefaultFeed() {
    return "http://www.abc.net.au/news/syndicate/topstoriesrss.xml";
  }

  @Override
  public int getHeadlineLayout() {
    return R.layout.headline_abcaustralia;
  }

  @Override
  public int getIcon() {
    return R.drawable.abcnews;
  }

  @Override
  public String getName() {
    return "ABC News";
  }

  @Override
  public int getPlaceholder() {
    // Returns 0, which is never a valid Android resource id.
    return 0;
  }

  @Override
  public boolean inadequateHeadline(String title) {
    return false;
  }

  @Override
  public String rewriteHtml(String htmlRead) {
    return htmlRead;
  }

  public String toString() {
    return "ABCAustralia";
  }
}
