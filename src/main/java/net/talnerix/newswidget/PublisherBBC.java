/*
 * Shared base for the BBC publishers: subclasses supply the XML resource that lists their feeds,
 * plus a default feed and a name. getFeeds parses that XML into feed descriptions. getAlternatives
 * puts an m.bbc.co.uk variant ahead of www links. filter demotes likely stale stories in
 * "livestats" sources by comparing trailing numeric article ids. Headlines titled exactly "BBC
 * News" are rejected.
 */
package net.talnerix.newswidget;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talnerix.androidcommon.URIs;
import net.talnerix.resourcecore.Pair;
import net.talnerix.treeviewsync.TreeEntry;
import net.talnerix.utils.Node;

import org.xmlpull.v1.XmlPullParserException;

abstract class PublisherBBC implements Publisher {
  private static final String TAG = PublisherBBC.class.getName();

  protected abstract int getXmlNode();

  @Override
  public boolean inadequateHeadline(String title) {
    // The match is exact and case-sensitive; a null title throws here.
    return title.equals("BBC News");
  }

  @Override
  public List<URI> getAlternatives(URI originalUri) {
    List<URI> candidates = new ArrayList<URI>();
    if (originalUri.toString().contains("//www.bbc.co.uk/")) {
      candidates.add(URIs.internedURI(originalUri.toString().replace("//www.bbc.co.uk/",
          "//m.bbc.co.uk/")));
    }
    candidates.add(originalUri);
    return candidates;
  }

  @Override
  public Iterable<FeedDescription> getFeeds(Context context) throws GetFeedsException {
    try {
      Resources res = context.getResources();

      Node node = new Node(res.getXml(getXmlNode()));
      // Expects one "feeds" element holding "feed" children, each with one "url" and one "name";
      // the URL text is trimmed, but the name is kept as is.
      List<Node> breadth = node.getOnly("feeds").getAll("feed");

      List<FeedDescription> feeds = new ArrayList<FeedDescription>();
      for (Node entry : breadth) {
        feeds.add(new FeedDescription(entry.getOnly("url").getText().trim(), entry
            .getOnly("name").getText(), this));
      }

      return feeds;
    } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
      throw new GetFeedsException(e);
    }
  }

  @Override
  public void filter(List<AppTreeEntry> top, URI sourceUri) {
    // Only livestats sources are pruned; lists from any other source are left untouched.
    if (!sourceUri.getPath().contains("/livestats/")) {
      return;
    }

    // Matches the trailing digits of the link path. A path without trailing digits gives an empty
    // group, which fails to parse and is skipped.
    Pattern p = Pattern.compile("([0-9]*)$");

    if (top.size() == 0) {
      return;
    }
    // top[0] is the list being pruned; when top has exactly two entries, top[1] receives the
    // removed items.
    AppTreeEntry panel = top.get(0);
    List<Pair<HeadlineListEntry, Integer>> pairs = new ArrayList<Pair<HeadlineListEntry, Integer>>();
    // maxId starts at 0, so if no id parses, the cutoff is -400000 and nothing is removed.
    int maxId = 0;
    for (TreeEntry child : panel.getChildren()) {
      if (!(child instanceof HeadlineListEntry)) {
        continue;
      }

      HeadlineListEntry entry = (HeadlineListEntry) child;

      Matcher m = p.matcher(entry.getClientHeadline().getLink().getPath());
      if (m.find()) {
        String idStr = m.group(1);
        try {
          // Ids beyond the int range also throw NumberFormatException, and that entry is left out
          // of the comparison.
          int id = Integer.parseInt(idStr);
          pairs.add(Pair.of(entry, id));
          maxId = Math.max(id, maxId);
        } catch (NumberFormatException e) {
        }
      }
    }

    // Articles whose id is far below the newest one are treated as old
    int cutoff = maxId - 400000;

    // Removal happens in this separate pass over the collected pairs rather than while iterating
    // the panel's children, which would otherwise fail with ConcurrentModificationException. For
    // example, a newest id of 9500000 gives a cutoff of 9100000, so an entry with id 9050000 is
    // removed.
    for (Pair<HeadlineListEntry, Integer> pair : pairs) {
      if (pair.getSecond() < cutoff) {
        Log.i(TAG, "Stripping likely old article: " + pair.getFirst().getClientHeadline());
        panel.getChildren().remove(pair.getFirst());

        // Removed entries are marked outdated and moved to the second list only when it exists;
        // with any other size of top, they are simply dropped.
        if (top.size() == 2) {
          pair.getFirst().setOutdated();
          top.get(1).getChildren().add(pair.getFirst());
        }
      }
    }

    // Entries already in the second list are checked against the same cutoff, including those just
    // moved there.
    if (top.size() == 2) {
      for (TreeEntry child : top.get(1).getChildren()) {
        if (!(child instanceof HeadlineListEntry)) {
          continue;
        }
        HeadlineListEntry entry = (HeadlineListEntry) child;
        Matcher m = p.matcher(entry.getClientHeadline().getLink().getPath());
        if (m.find()) {
          String idStr = m.group(1);
          try {
            int id = Integer.parseInt(idStr);
            if (id < cutoff) {
              entry.setOutdated();
            }
          } catch (NumberFormatException e) {
          }
        }
      }
    }
  }

  @Override
  public int getHeadlineLayout() {
    return R.layout.headline_bbc;
  }

  @Override
  public int getIcon() {
    return R.drawable.bbc_news;
  }

  @Override
  public int getPlaceholder() {
    return R.drawable.thumbnail;
  }

  @Override
  public String rewriteHtml(String htmlRead) {
    return htmlRead;
  }
}
