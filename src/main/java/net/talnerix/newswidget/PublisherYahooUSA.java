/*
 * Describes Yahoo's US news service as a publisher: its name, icon, headline layout, a default
 * feed and a fixed list of sixteen category feeds, all under rss.news.yahoo.com/rss/. Each content
 * hook passes data through. It offers no alternate links, rewrites no HTML, filters nothing and
 * rejects no headline.
 */
package net.talnerix.newswidget;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PublisherYahooUSA implements Publisher {
    @Override
    public String getName() {
        return "Yahoo (USA)";
    }

    @Override
    public int getIcon() {
        return R.drawable.yahoo;
    }

    @Override
    public int getHeadlineLayout() {
        return R.layout.headline_yahoo;
    }

    @Override
    public int getPlaceholder() {
        return 0;
    }

    @Override
    public boolean inadequateHeadline(String headline) {
        return false;
    }

    @Override
    public String getDefaultFeed() {
        // This is the same URL as the first entry in getFeeds, so the default also appears in the
        // list as Top stories.
        return "http://rss.news.yahoo.com/rss/topstories";
    }

    @Override
    public Iterable<FeedDescription> getFeeds(Context context) throws GetFeedsException {
        // A new list is built on each call. Each FeedDescription carries its URL, its display
        // title and this publisher.
        List<FeedDescription> feeds = new ArrayList<FeedDescription>();
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/topstories", "Top stories",
                this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/us", "U.S. National", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/world", "World", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/politics", "Politics", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/business", "Business", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/tech", "Technology", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/entertainment", "Entertainment",
                this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/health", "Health", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/science", "Science", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/oped", "Opinion/Editorial",
                this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/sports", "Sports", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/oddlyenough", "Odd News",
                this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/obits", "Obituaries", this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/mostemailed", "Most Emailed",
                this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/mostviewed", "Most Viewed",
                this));
        feeds.add(new FeedDescription("http://rss.news.yahoo.com/rss/highestrated",
                "Most Recommended", this));
        return feeds;
    }

    @Override
    public List<URI> getAlternatives(URI uri) {
        // Only the URI itself is returned, so ResourceSourceDb2 matches stored rows on the exact
        // link alone.
        List<URI> alternates = new ArrayList<URI>();

        alternates.add(uri);

        return alternates;
    }

    @Override
    public String rewriteHtml(String html) {
        // Returns the page HTML unchanged.
        return html;
    }

    @Override
    public void filter( List<AppTreeEntry> entries, URI parentUri) {
    }

    @Override
    public String toString() {
        // ResourceSourceDb2 stores this value in its publisher column and matches on it. If it
        // changes, rows saved under the old value can no longer be reached.
        return "yahoo_usa";
    }
}
