/*
 * ITN publisher with eight fixed RSS feeds on the mobile host; its default feed is the same URL as
 * the "Headlines" entry. It offers no alternative links, filters nothing, accepts every headline
 * and passes HTML through unchanged. Its icon is also used as the placeholder image.
 */
package net.talnerix.newswidget;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PublisherITN implements Publisher {
	@Override
	public List<URI> getAlternatives(URI originalUri) {
		// Returns a new list holding only the original URI, so callers always get a one-item list
		// from this publisher.
		List<URI> candidates = new ArrayList<URI>();
		candidates.add(originalUri);
		return candidates;
	}

	@Override
	public Iterable<FeedDescription> getFeeds(Context context) throws GetFeedsException {
		List<FeedDescription> feeds = new ArrayList<FeedDescription>();
		feeds.add(new FeedDescription("http://m.itn.co.uk/index.rss", "Headlines", this));
		feeds.add(new FeedDescription("http://m.itn.co.uk/britain.rss", "Britain", this));
		feeds.add(new FeedDescription("http://m.itn.co.uk/business.rss", "Business", this));
		feeds.add(new FeedDescription("http://m.itn.co.uk/entertainment.rss", "Showbiz", this));
		feeds.add(new FeedDescription("http://m.itn.co.uk/sport.rss", "Sport", this));
		feeds.add(new FeedDescription("http://m.itn.co.uk/world.rss", "World", this));
		feeds.add(new FeedDescription("http://m.itn.co.uk/music.rss", "Music", this));
		feeds.add(new FeedDescription("http://m.itn.co.uk/andfinally.rss", "Funny Stuff", this));
		return feeds;
	}

	@Override
	public void filter(List<AppTreeEntry> headlines, URI sourceUri) {
	}

	@Override
	public String getDefaultFeed() {
		return "http://m.itn.co.uk/index.rss";
	}

	@Override
	public int getHeadlineLayout() {
		return R.layout.headline_itn;
	}

	@Override
	public int getIcon() {
		return R.drawable.itn;
	}

	@Override
	public String getName() {
		return "ITN";
	}

	@Override
	public int getPlaceholder() {
		return R.drawable.itn;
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
		return "ITN";
	}
}
