/*
 * Draws one headline row, copying read and seen state, title, category, description and thumbnail
 * from a ClientHeadline, and reacts to taps and context-menu items. A tap goes first to a
 * PreviewHandler activity if it accepts the headline, and otherwise to the phone or internal
 * browser, as the preferences choose. When the publisher reports a title as inadequate, drawing
 * also fetches the article page and extracts its JSON-LD block. On the UI thread it then replaces
 * the title, description and thumbnail. Changes to read or seen state call dataChanged, and the
 * first draw records the headline as seen in the user database.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanleren.samples.NotesIntegration.LanlerenNotesIntent;

import java.net.URI;
import java.util.List;

import net.talnerix.androidcommon.AlertingReceiver;
import net.talnerix.resourcecore.BaseReceiver;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.treeviewsync.TreeEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HeadlineListEntry extends AppTreeEntry {
  /**
   * Request of the newest article fetch. A reply whose request is no longer this one is dropped.
   * The field is set to null once a reply has been applied.
   */
  private RequestData articleRequester;
  private final ClientHeadline clientHeadline;
  private String category;
  private String descriptionText;
  /**
   * Starts equal to seen and becomes true on the first draw, so markSeen reaches the database at
   * most once per entry.
   */
  private boolean markedSeen;
  /**
   * Set only by setOutdated and never cleared.
   */
  private boolean outdated;
  private boolean read;
  private boolean seen;
  private URI thumbnailUri;
  private String title;

  public HeadlineListEntry(final ClientHeadline clientHeadline, final Publisher publisher) {
    this.clientHeadline = clientHeadline;
    read = clientHeadline.isRead();
    seen = clientHeadline.isSeen();
    title = clientHeadline.getTitle();
    category = clientHeadline.getCategory();
    descriptionText = clientHeadline.getDescription();
    thumbnailUri = clientHeadline.getThumbnail();
    markedSeen = seen;
    outdated = false;
  }

  @Override
  public void addContextItems(final ContextMenu menu, final Activity activity) {
    menu.add(activity.getText(R.string.add_note)).setOnMenuItemClickListener(
        new OnMenuItemClickListener() {
          public boolean onMenuItemClick(final MenuItem menuItem) {
            LanlerenNotesIntent sni = new LanlerenNotesIntent(activity);
            sni.createNote(getNote(activity));
            // Returns false, unlike the other items, so the menu's normal click handling still
            // runs.
            return false;
          }
        });

    menu.add("Read article").setOnMenuItemClickListener(new OnMenuItemClickListener() {
      public boolean onMenuItemClick(final MenuItem menuItem) {
        openInInternalBrowser(activity);
        return true;
      }

    });

    menu.add("Share").setOnMenuItemClickListener(new OnMenuItemClickListener() {
      public boolean onMenuItemClick(final MenuItem menuItem) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, clientHeadline.getLink().toString());
        try {
          activity.startActivity(Intent.createChooser(sendIntent, "Select an action"));
        } catch (ActivityNotFoundException ex) {
          // Nothing can handle the share; ignore.
        }
        return true;
      }

    });

    menu.add("Open full website").setOnMenuItemClickListener(new OnMenuItemClickListener() {
      public boolean onMenuItemClick(final MenuItem menuItem) {
        openInPhoneBrowser(activity);
        return true;
      }

    });

    // The label is fixed when the menu is built. The click reads isRead again, so it always
    // toggles the state current at that moment.
    menu.add(isRead() ? "Mark unread" : "Mark read")
        .setOnMenuItemClickListener(new OnMenuItemClickListener() {
          public boolean onMenuItemClick(final MenuItem menuItem) {
            boolean read = !isRead();
            markArticleRead(activity, read);
            return true;
          }
        });
  }

  @Override
  public boolean clicked(final Activity activity) {
    // A PreviewHandler that accepts the headline marks it read only locally. Unlike
    // openInPhoneBrowser, this path sends nothing to the database.
    if (activity instanceof PreviewHandler) {
      if (((PreviewHandler) activity).open(clientHeadline)) {
        setRead(true);
        return true;
      }
    }
    if (Singletons.getPreferences(activity).isUsePhoneBrowser()) {
      openInPhoneBrowser(activity);
    } else {
      openInInternalBrowser(activity);
    }
    return true;
  }

  /**
   * Stored as the ImageView's tag, so this state belongs to the view rather than to the entry and
   * survives row reuse. It holds the URI the view last requested and whether that bitmap has been
   * shown.
   */
  private class ThumbnailData {
    Boolean loaded;
    public URI thumbnailUrl;
  }

  @Override
  public void customizeView(final View view, final Activity baseActivity) {
    // The cast requires the hosting activity to be an ApplicationActivity.
    final ApplicationActivity activity = (ApplicationActivity) baseActivity;

    final Context context = view.getContext();

    // Read rows get a translucent dark ARGB background. Unread rows get a fully transparent one.
    if (isRead()) {
      view.setBackgroundColor(0x30000000);
    } else {
      view.setBackgroundColor(0x00ffffff);
    }

    View newText = view.findViewById(R.id.NewText);
    if (isSeen()) {
      newText.setVisibility(View.INVISIBLE);
    } else {
      newText.setVisibility(View.VISIBLE);
    }

    // The headline view names the entry the row shows, for replies that arrive later.
    view.findViewById(R.id.Headline).setTag(this);
    setHeadline(view, activity);
    final Publisher publisher = clientHeadline.getPublisher();
    ResourceSource<WebPage, URIAndPublisher> articleSource = Singletons.getArticleSource(context);

    // Each draw of such a headline starts a new request and overwrites articleRequester. Replies
    // to older requests are then ignored.
    if (publisher.inadequateHeadline(title)) {
      // originalArticleRequester captures this request for the identity checks inside the
      // callbacks.
      final RequestData originalArticleRequester = articleRequester = new RequestData();
      articleRequester.setPriority(Common.ARTICLE_FETCH_TO_GET_DATA_PRIORITY);

      articleSource.getResource(new URIAndPublisher(clientHeadline.getLink(), publisher),
          articleRequester, new BaseReceiver<WebPage>() {
            @Override
            public void receive(final WebPage webPage) {
              // This first check, on the delivering thread, skips parsing for a request that has
              // already been superseded.
              if (articleRequester != originalArticleRequester) {
                return;
              }

              String body = webPage.getString();

              // Only the first JSON-LD script block is used. For example, a body containing
              // <script type="application/ld+json">{"headline":"A"}</script> yields
              // {"headline":"A"}. A missing start tag or end tag ends processing quietly.
              int startIndex = body.indexOf("<script type=\"application/ld+json\">");
              if (startIndex == -1) {
                return;
              }
              String remainder = body.substring(startIndex + "<script type=\"application/ld+json\">"
                  .length());
              int endIndex = remainder.indexOf("</script>");
              if (endIndex == -1) {
                return;
              }

              try {
                // Malformed JSON is dropped quietly and leaves articleRequester set.
                final JSONObject json = new JSONObject(remainder.substring(0, endIndex));
                activity.runOnUiThread(new Runnable() {
                  public void run() {
                    // Checked again here, on the thread that starts requests, so a newer request
                    // is never cleared.
                    if (articleRequester != originalArticleRequester) {
                      return;
                    }
                    articleRequester = null;
                    // The row may have been reused for another entry meanwhile. Then only this
                    // entry's data changes, and it is drawn when the entry is shown again.
                    boolean shown =
                        view.findViewById(R.id.Headline).getTag() == HeadlineListEntry.this;
                    try {
                      // A missing headline throws before the description is read, so neither field
                      // changes. A missing articleBody keeps the old description.
                      title = json.getString("headline");
                      descriptionText = json.optString("articleBody", descriptionText);
                      if (shown) {
                        setHeadline(view, activity);
                      }
                    } catch (JSONException e) {
                    }

                    try {
                      // The image list may hold objects with a url field or plain strings. The
                      // first element is used in either case. Missing image data or an invalid URI
                      // leaves the old thumbnail in place.
                      JSONArray list = json.getJSONObject("image").getJSONArray("@list");
                      String url = null;
                      try {
                        url = list.getJSONObject(0).getString("url");
                      } catch (JSONException e) {
                        url = list.getString(0);
                      }
                      try {
                        thumbnailUri = URI.create(url);
                        if (shown) {
                          setThumbnail(view, activity, context, publisher);
                        }
                      } catch (IllegalArgumentException e) {
                      }
                    } catch (JSONException e) {
                    }
                  }
                });

              } catch (JSONException e) {
              }
            }
          });
    }

    // Drawn from the current thumbnailUri. A later JSON-LD reply may draw it again.
    setThumbnail(view, activity, context, publisher);

    // markedSeen is set before the request, so redraws do not send it again. The local seen flag
    // is not changed here, so the New marker stays until setSeen runs.
    if (!markedSeen) {
      markedSeen = true;
      UserDatabase userDatabase = Singletons.getUserDatabase(context);
      userDatabase.markSeen(clientHeadline.getLink(),
          new RequestData().setPriority(Common.MARK_SEEN_PRIORITY),
          new AlertingReceiver<>(activity));
    }
  }

  /**
   * Does nothing when the layout has no Thumbnail view.
   */
  private void setThumbnail(final View view, final ApplicationActivity activity,
      final Context context, final Publisher publisher) {
    final ImageView thumbnail = (ImageView) view.findViewById(R.id.Thumbnail);
    if (thumbnail != null) {
      if (thumbnailUri == null) {
        thumbnail.setVisibility(View.GONE);
        // Tag 0 replaces any ThumbnailData. The next URI drawn into this view therefore starts
        // with fresh state.
        thumbnail.setTag(0);
      } else {
        final ThumbnailData thumbnailData = getThumbnailData(thumbnail);
        // URIs are compared by identity, so an equal but separate URI object starts a new load. A
        // fresh ThumbnailData has a null loaded flag but also a null URL. The first test is then
        // true, so the null flag is never unboxed.
        if (thumbnailUri != thumbnailData.thumbnailUrl || !thumbnailData.loaded) {
          thumbnailData.thumbnailUrl = thumbnailUri;
          thumbnailData.loaded = false;

          ResourceSource<Bitmap, URI> bitmapSource = Singletons.getBitmapSource(context);
          bitmapSource.getResource(thumbnailUri,
              new RequestData().setPriority(Common.THUMBNAIL_ON_HEADLINE_VIEW_ON_SCREEN_PRIORITY),
              new BaseReceiver<Bitmap>() {
                @Override
                public void receive(final Bitmap result) {
                  activity.runOnUiThread(new Runnable() {
                    public void run() {
                      // Compares this entry's current URI with the one the view last requested.
                      // This drops a bitmap when the row now shows another entry or the URI has
                      // been replaced, and it shows each bitmap only once.
                      if (thumbnailUri == thumbnailData.thumbnailUrl) {
                        if (!thumbnailData.loaded) {
                          thumbnail.setImageBitmap(result);
                          thumbnail.setVisibility(View.VISIBLE);
                          thumbnailData.loaded = true;
                        }
                      }
                    }
                  });
                }
              });

          // If the source delivered at once on the UI thread, runOnUiThread ran the receiver
          // inline and loaded is already true. Otherwise the publisher's placeholder shows until
          // the bitmap arrives.
          if (!thumbnailData.loaded) {
            thumbnail.setImageResource(publisher.getPlaceholder());
            thumbnail.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  /**
   * Sets text sizes from the large-text preference and shows the title. A layout without a plain
   * Description view must have a DescriptionHtml WebView instead, which renders the description as
   * HTML.
   */
  private void setHeadline(final View view, final Activity activity) {
    Preferences preferences = Singletons.getPreferences(activity);

    final TextView description =
        (TextView) view.findViewById(R.id.Description);
    final TextView headline = (TextView) view.findViewById(R.id.Headline);

    if (preferences.isLargeText()) {
      headline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
      if (description != null) {
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      }
    } else {
      headline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
      if (description != null) {
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
      }
    }

    // Only the first line of a multi-line title is shown. For example, "A\nB" shows "A". A null or
    // empty title shows nothing.
    String firstLine =
        title == null || "".equals(title) ? "" : title.split("\n")[0];
    headline.setText(firstLine);

    if (description == null) {
      WebView descriptionHtml = (WebView) view.findViewById(R.id.DescriptionHtml);
      // The HTML path ignores the category and loads descriptionText as it stands.
      descriptionHtml.loadDataWithBaseURL("http://example.com", descriptionText, "text/html",
          "utf-8", "");
      descriptionHtml.setBackgroundColor(Color.TRANSPARENT);
      descriptionHtml.setClickable(false);
      descriptionHtml.setFocusable(false);
      descriptionHtml.getSettings().setDefaultFontSize(14);

    } else {

      if (descriptionText == null) {
        description.setVisibility(View.GONE);
      } else {
        description.setVisibility(View.VISIBLE);

        if (category == null) {
          description.setText(descriptionText);
        } else {
          // For example, category "Sport" with description "Win" shows "Sport: Win".
          description.setText(category + ": " + descriptionText);
        }
      }
    }
  }

  /**
   * Returns the view's existing ThumbnailData tag, or installs a new one when the tag holds
   * anything else, including the 0 set for missing thumbnails.
   */
  private ThumbnailData getThumbnailData(final ImageView thumbnail) {
    Object tag = thumbnail.getTag();
    ThumbnailData thumbnailData;
    if (tag instanceof ThumbnailData) {
      thumbnailData = (ThumbnailData) tag;
    } else {
      thumbnailData = new ThumbnailData();
      thumbnail.setTag(thumbnailData);
    }
    return thumbnailData;
  }

  public ClientHeadline getClientHeadline() {
    return clientHeadline;
  }

  @Override
  public int getLayoutId() {
    return clientHeadline.getPublisher().getHeadlineLayout();
  }

  String getNote(final Context context) {
    return context.getText(R.string.notes_tag).toString() + " \"" + clientHeadline.getTitle()
        + "\" " + clientHeadline.getLink();
  }

  @Override
  public List<TreeEntry> getChildren() {
    // Returns null because a headline has no child entries.
    return null;
  }

  boolean isRead() {
    return read;
  }

  public boolean isSeen() {
    return seen;
  }

  public boolean isOutdated() {
    return outdated;
  }

  private void openInInternalBrowser(final Activity activity) {
    URI link = clientHeadline.getLink();

    Intent intent = new Intent(activity, Browser.class);
    intent.putExtra("publisher", clientHeadline.getPublisher().toString());
    intent.putExtra("url", link.toString());
    intent.putExtra("note", getNote(activity));
    activity.startActivity(intent);
  }

  private void openInPhoneBrowser(final Activity activity) {
    URI link = clientHeadline.getLink();
    // We mark the article as read whenever it's opened on the phone browser, here and in the
    // database.
    setRead(true);
    Singletons.getUserDatabase(activity.getApplicationContext())
        .markRead(link, true, new RequestData().setPriority(Common.MARK_READ_PRIORITY),
            new AlertingReceiver<>(activity));

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(link.toString()));
    activity.startActivity(intent);
  }

  /**
   * Calls dataChanged only when the value actually changes.
   */
  void setRead(final boolean read) {
    if (this.read != read) {
      this.read = read;
      dataChanged();
    }
  }

  public void setSeen(final boolean seen) {
    if (this.seen != seen) {
      this.seen = seen;
      dataChanged();
    }
  }

  /**
   * Writes the database first and then the local flags. Marking read also marks seen. The final
   * dataChanged runs even when neither flag changed.
   */
  private void markArticleRead(final Activity activity, final boolean read) {
    Singletons.getUserDatabase(activity).markRead(clientHeadline.getLink(), read,
        new RequestData().setPriority(Common.MARK_READ_PRIORITY), new AlertingReceiver<>(activity));

    setRead(read);
    if (isRead()) {
      setSeen(true);
    }
    dataChanged();
  }

  public String toString() {
    return clientHeadline.toString();
  }

  /**
   * Marks the entry seen as well, which may call dataChanged. The outdated flag itself triggers no
   * notification.
   */
  public void setOutdated() {
    setSeen(true);
    outdated = true;
  }
}
