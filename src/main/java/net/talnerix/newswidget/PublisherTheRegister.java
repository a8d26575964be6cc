/*
 * Describes The Register as a news publisher: its display name, icon, headline layout, a default
 * feed and a fixed list of ten section feeds. Only getAlternatives does real work, mapping
 * feed-redirect links onto the mobile site. The other content hooks pass data through unchanged or
 * accept it as it is.
 */
package net.talnerix.newswidget;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.talnerix.androidcommon.URIs;

public class PublisherTheRegister implements Publisher {
    /**
     * Links in the feed pass through this redirect prefix. getAlternatives swaps it for
     * MOBILE_URL_PREFIX and keeps the domain that follows it.
     */
    private static final String FEED_URL_PREFIX = "http://go.theregister.com/feed/www.";
    private static final String MOBILE_URL_PREFIX = "http://m.";

    @Override
    public String getName() {
        return "The Register";
    }

    @Override
    public int getIcon() {
        return R.drawable.theregister;
    }

    @Override
    public int getHeadlineLayout() {
        return R.layout.headline_theregister;
    }

    @Override
    public int getPlaceholder() {
        return 0;
    }

    @Override
    public boolean inadequateHeadline(String headline) {
        // Returning false accepts every headline, whatever its text.
        return false;
    }

    @Override
    public String getDefaultFeed() {
        return "http://www.theregister.co.uk/headlines.rss";
    }

    @Override
    public Iterable<FeedDescription> getFeeds(Context context) throws GetFeedsException {
        List<FeedDescription> feeds = new ArrayList<FeedDescription>();
        feeds.add(new FeedDescription("http://www.theregister.co.uk/headlines.rss", "Front Page",
                this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/hardware/headlines.rss",
                "Hardware", this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/software/headlines.rss",
                "Software", this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/music_media/headlines.rss",
                "Music & Media", this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/networks/headlines.rss",
                "Networks", this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/security/headlines.rss",
                "Security", this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/public_sector/headlines.rss",
                "Public Sector", this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/business/headlines.rss",
                "Business", this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/science/headlines.rss",
                "Science", this));
        feeds.add(new FeedDescription("http://www.theregister.co.uk/odds/headlines.rss",
                "Odds & Sods", this));
        return feeds;
    }

    @Override
    public List<URI> getAlternatives(URI uri) {
        List<URI> alternates = new ArrayList<URI>();

        if (uri.toString().contains(FEED_URL_PREFIX)) {
            alternates
                    .add(URIs.internedURI(uri.toString().replace(FEED_URL_PREFIX, MOBILE_URL_PREFIX)));
        }

        // The given URI is always included, and it comes last. ResourceSourceDb2.getResource ORs
        // every alternative into its uri filter, so a row stored under either form is found.
        alternates.add(uri);

        return alternates;
    }

    @Override
    public String rewriteHtml(String html) {
        return html;
    }

    /**
     * Does nothing, so the entries stay as given.
     */
    @Override
    public void filter( List<AppTreeEntry> entries, URI parentUri) {
    }

    @Override
    public String toString() {
        // ResourceSourceDb2 writes this string to its publisher column and matches on it, so
        // changing it makes rows already stored unreachable.
        return "TheRegister";
    }
}
