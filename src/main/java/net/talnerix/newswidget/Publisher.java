package net.talnerix.newswidget;

import android.content.Context;

import java.net.URI;
import java.util.List;

public interface Publisher {

  /**
   * Returns the URIs to try for an article, in order. Implementations shown here put any rewritten
   * URI first and the original last.
   */
  List<URI> getAlternatives(URI originalUri);

  /**
   * Returns an iterable of all the possible feeds for a specified publisher
   */
  Iterable<FeedDescription> getFeeds(Context context) throws GetFeedsException;

  /**
   * Filter the collection of headlines referenced.
   */
  void filter(List<AppTreeEntry> list, URI source);

  /**
   * Get the URL of this publisher's default feed
   */
  String getDefaultFeed();

  int getHeadlineLayout();

  int getIcon();

  /**
   * Get a publisher's short name
   */
  String getName();

  /**
   * A result of 0 is used to mean no placeholder drawable.
   */
  int getPlaceholder();

  /**
   * Tests if a particular headline is unsuitable for display.
   * 
   * @return true if the headline should not be shown.
   */
  boolean inadequateHeadline(String headline);

  /**
   * Rewrites the source data for an article
   */
  String rewriteHtml(String htmlRead);
}
