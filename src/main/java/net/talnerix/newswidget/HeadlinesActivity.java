/*
 * Shows the headlines of one feed in a tree-backed list, loads them through a headline resource
 * source and keeps their rows in step with read status from the user database. refresh picks a
 * path by reason: a new intent shows cached headlines first and then fetches fresh ones, a user
 * request fetches uncached and replaces the list, and returning or changed contents reapply read
 * status and refetch only when the last load is old. applyHeadlines takes loaded headlines, starts
 * thumbnail and article preloads, picks the row to scroll to and hands the tree to setHeadlines.
 * The fields showing, updated and userRefreshed are shared by these callbacks and decide whether
 * errors are shown, whether a reload is due and where the list scrolls.
 */
package net.talnerix.newswidget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.talnerix.androidcommon.AlertingReceiver;
import net.talnerix.listviewsync.ListEntry;
import net.talnerix.resourcecore.BaseReceiver;
import net.talnerix.resourcecore.EmptyReceiver;
import net.talnerix.resourcecore.Pair;
import net.talnerix.resourcecore.ProgressProfile;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.resourcecore.SerialResources;
import net.talnerix.treeviewsync.TreeEntry;
import net.talnerix.treeviewsync.TreeSynchronizer;

public class HeadlinesActivity extends ApplicationActivity implements PreviewHandler {
  private static final String TAG = "net.talnerix.newswidget.HeadlinesActivity";
  /**
   * Methods here treat null entries from the synchronizer as no list shown yet, and then load or
   * apply unconditionally.
   */
  private TreeSynchronizer treeSynchronizer;
  /**
   * Set once any headlines have been applied and passed to showError on every failure path.
   */
  private boolean showing;
  /**
   * Once set by a user refresh, setHeadlines scrolls to the top instead of to the chosen row;
   * nothing in this class clears it again.
   */
  private boolean userRefreshed;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showWhatsNewIfNeeded();

    setContentView(R.layout.main);
    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      public void onRefresh() {
        // A swipe is a user request, which always replaces the list and always reports errors.
        refresh(REFRESH_REASON_USER_REQUEST);
      }
    });

    ListView listView = (ListView) findViewById(R.id.ListView);

    List<Integer> views = new ArrayList<>();
    views.add(R.layout.category);
    views.add(R.layout.headline_bbc);
    views.add(R.layout.headline_theregister);
    views.add(R.layout.headline_yahoo);
    views.add(R.layout.headline_itn);
    views.add(R.layout.headline_abcaustralia);
    treeSynchronizer = new TreeSynchronizer(this, listView, views);

    registerForContextMenu(listView);

    Intent intent = new Intent(getApplicationContext(), UpdateService.class);
    intent.putExtra("interactive", true);
    startService(intent);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The listeners below need the activity as a Context, but inside them this refers to the
    // listener.
    final Context context = this;
    MenuItem selectMenu = menu.add(getText(R.string.select_feed_2));
    selectMenu.setIcon(R.drawable.ic_reorder_black_24dp);
    MenuItemCompat.setShowAsAction(selectMenu, MenuItem.SHOW_AS_ACTION_IF_ROOM);
    selectMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Intent intent = new Intent(context, SelectFeedPreset.class);
        intent.putExtra("publisher", Common.getFeedInfo(context, getIntent()).getPublisher()
                .toString());
        context.startActivity(intent);
        return false;
      }
    });
    // Items added by the base class land after the feed selector and before About, since items
    // without an explicit order keep insertion order.
    super.onCreateOptionsMenu(menu);
    MenuItem aboutMenu = menu.add(getText(R.string.about));
    aboutMenu.setIcon(R.drawable.ic_info_black_24dp);
    aboutMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        Intent intent = new Intent(context, About.class);
        intent.putExtra("feedUrl", Common.getFeedInfo(context, getIntent()).getUri().toString());
        context.startActivity(intent);
        return false;
      }
    });
    // The publisher chooser is offered only when multiple sources are enabled.
    if (Singletons.getPreferences(this).isMultiSources()) {
      MenuItem selectPublisher = menu.add(getText(R.string.select_publisher));
      selectPublisher.setIcon(R.drawable.ic_reorder_black_24dp);
      selectPublisher.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
          Intent intent = new Intent(context, PublisherActivity.class);
          context.startActivity(intent);
          return false;
        }
      });
    }
    MenuItem markMenu = menu.add("Mark all read");
    markMenu.setIcon(R.drawable.ic_menu_mark);
    markMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Runs on a new thread. The read-status and mark-all-read sources run in series, and the
        // first part of the result is the set of read links, which is then applied to the shown
        // rows.
        new Thread(new Runnable() {
          public void run() {
            UserDatabase userDatabase = Singletons.getUserDatabase(getApplicationContext());
            List<? extends ListEntry> entries = treeSynchronizer.getEntries();
            // Null entries mean no list is shown, so there is nothing to mark.
            if (entries != null) {
              with(SerialResources.of(userDatabase.getRefreshReadStatusSource(),
                      userDatabase.markAllReadSource()), markReadProfile).getResource(
                      Pair.of(Common.getFeedInfo(HeadlinesActivity.this, getIntent()).getUri(),
                              Common.filtered(entries)),
                      new RequestData().setPriority(Common.MARK_ALL_READ_PRIORITY),
                      new AlertingReceiver<Pair<Set<URI>, Void>>(HeadlinesActivity.this) {
                        @Override
                        public void receive(Pair<Set<URI>, Void> value) {
                          refreshReadStatus(value.getFirst());
                        }
                      });
            }
          }
        }).start();
        return false;
      }
    });
    MenuItem deleteArticles = menu.add("Delete old articles");
    deleteArticles.setIcon(R.drawable.ic_menu_delete);
    deleteArticles.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            Context applicationContext = getApplicationContext();
            UserDatabase userDatabase = Singletons.getUserDatabase(applicationContext);

            // Deletes the stored articles of this feed; no progress profile is used.
            with(userDatabase.getDeleteAllSource(), null).getResource(
                    Common.getFeedInfo(HeadlinesActivity.this, getIntent()).getUri(),
                    new RequestData(), new AlertingReceiver<Void>(HeadlinesActivity.this) {
                      @Override
                      public void receive(Void value) {
                        // Clearing the tree first makes the following user refresh start from an
                        // empty list.
                        treeSynchronizer.setTreeEntries(null);
                        refresh(REFRESH_REASON_USER_REQUEST);
                      }
                    });
          }
        }).start();
        return false;
      }
    });
    return true;
  }

  /**
   * Three minutes in milliseconds: 3 * 60 * 1000 = 180000.
   */
  private static final long AUTO_REFRESH_CONSIDER_MIN_TIME = 3 * 60 * 1000;
  private static ProgressProfile markReadProfile;
  private long updated;

  static {
    // Stage names with weights, passed to with() as the progress profile of the mark-all-read
    // chain.
    markReadProfile =
            new ProgressProfile().add("RefreshReadStatus", 0.14715719)
                    .add("QueueGetReadStatus", 0.5719063).add("QueueMarkAllRead", 0.28093645);
  }

  private static ProgressProfile progressProfileCached;
  private static ProgressProfile progressProfileUnCached;
  /**
   * Collects each thumbnail delivered after the latest applyHeadlines; a new list replaces it on
   * every call.
   */
  private List<Bitmap> holdBitmaps;

  static {
    // Profile for a load that may be served from cache, so it includes the cache-lookup stages
    // that the uncached profile lacks.
    progressProfileCached =
            new ProgressProfile()
                    .add("net.talnerix.resourcecore.StreamAndSizeToString", 0.032163743)
                    .add("QueueGetHeadlinesCache", 0.20175439).add("ParseXML", 0.0069444445)
                    .add("QueueGetHeadlinesPostInternet", 0.028508771)
                    .add("net.talnerix.resourceplus.QueuedResource", 0.1871345)
                    .add("net.talnerix.resourcecore.UrlConnectionToStreamAndSize", 0.10489766)
                    .add("GetHeadlinesCache", 0.24890351).add("GetHeadlinesPostInternet", 0.016447369)
                    .add("QueueStoreHeadlines", 0.086622804).add("StoreHeadlines", 0.086622804);
  }

  static {
    progressProfileUnCached =
            new ProgressProfile()
                    .add("net.talnerix.resourcecore.StreamAndSizeToString", 0.06476366)
                    .add("ParseXML", 0.036525477).add("QueueGetHeadlinesPostInternet", 0.08901166)
                    .add("net.talnerix.resourceplus.QueuedResource", 0.2320442)
                    .add("net.talnerix.resourcecore.UrlConnectionToStreamAndSize", 0.2535298)
                    .add("GetHeadlinesPostInternet", 0.031921424).add("QueueStoreHeadlines", 0.10006139)
                    .add("StoreHeadlines", 0.19214241);
  }

  /**
   * Any reason not listed in the switch only updates the title.
   */
  @Override
  protected void refresh(int method) {
    final FeedInfo feedInfo = Common.getFeedInfo(this, getIntent());
    final URIAndPublisher uriAndPublisher = new URIAndPublisher(feedInfo.getUri(), feedInfo
            .getPublisher());

    // runOnUiThread runs the update at once when already on the UI thread and posts it otherwise.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        setTitle(feedInfo.getName());
      }
    });

    final ResourceSource<Headlines, URIAndPublisher> source =
            Common.getHeadlineSource(getApplicationContext());

    switch (method) {
      case REFRESH_REASON_NEW_INTENT: {
        // Cached headlines are shown first, then a fresh fetch runs with no progress profile and
        // with errors hidden while a list is showing.
        with(source, progressProfileCached).getResource(uriAndPublisher,
                new RequestData().setCache(true)
                        .setPriority(Common.HEADLINES_IN_HEADLINES_ACTIVITY_PRIORITY),
                new Receiver<Headlines>() {
                  @Override
                  public void receive(Headlines headlines) {
                    applyHeadlines(headlines);
                    internetLoad(feedInfo, source, null, false);
                  }

                  @Override
                  public void error(ReceiverException e) {
                    // When the cached read fails, the feed is fetched uncached and only that
                    // second failure reaches showError.
                    e.printStackTrace();
                    with(source, progressProfileUnCached).getResource(uriAndPublisher,
                            new RequestData().setCache(false)
                                    .setPriority(Common.HEADLINES_IN_HEADLINES_ACTIVITY_PRIORITY),
                            new Receiver<Headlines>() {
                              @Override
                              public void receive(Headlines headlines) {
                                applyHeadlines(headlines);
                              }

                              @Override
                              public void error(ReceiverException e) {
                                showError(e, showing);
                              }
                            });
                  }
                });
        break;
      }
      // A user request always fetches uncached with the uncached profile.
      case REFRESH_REASON_USER_REQUEST:
        userRefreshed = true;
        internetLoad(feedInfo, source, progressProfileUnCached, true);
        break;
      case REFRESH_REASON_BACK_BUTTON_PRESSED:
      case REFRESH_REASON_CONTENTS_CHANGED: {
        // Read status is reapplied on every return or contents change, before the optional reload.
        refreshReadStatus();
        long now = new Date().getTime();
        // Example: updated = 1000000. At now = 1120000 the gap is 120000, not over 180000, so
        // nothing loads; at now = 1240000 the gap is 240000 and a fetch starts. Before any load
        // updated is 0, so a fetch always starts.
        if (now - updated > AUTO_REFRESH_CONSIDER_MIN_TIME) {
          internetLoad(feedInfo, source, null, false);
        }
        break;
      }
    }
  }

  /**
   * Fetches the read links for the feed URI and applies them to the rows now shown.
   */
  private void refreshReadStatus() {
    FeedInfo feedInfo = Common.getFeedInfo(this, getIntent());
    UserDatabase userDatabase = Singletons.getUserDatabase(getApplicationContext());

    userDatabase.getRefreshReadStatusSource().getResource(feedInfo.getUri(),
            new RequestData().setPriority(Common.REFRESH_READ_STATUS_PRIORITY),
            new BaseReceiver<Set<URI>>() {
              @Override
              public void receive(Set<URI> t) {
                refreshReadStatus(t);
              }
            });
  }

  /**
   * Maps each headline row by its link, then marks the rows whose links are in readLinks. If two
   * rows share a link, only the later one is in the map and gets updated. Links not in the list
   * are ignored.
   */
  private void refreshReadStatus(Set<URI> readLinks) {
    List<? extends ListEntry> entries = treeSynchronizer.getEntries();
    if (entries == null)
      return;

    Map<URI, HeadlineListEntry> byUri = new HashMap<>();
    for (ListEntry entry : entries) {
      if (entry instanceof HeadlineListEntry) {
        HeadlineListEntry headlineListEntry = (HeadlineListEntry) entry;
        URI uri = headlineListEntry.getClientHeadline().getLink();
        byUri.put(uri, headlineListEntry);
      }
    }

    for (URI readUri : readLinks) {
      HeadlineListEntry headlineListEntry = byUri.get(readUri);
      if (headlineListEntry != null) {
        // Only unread rows change; rows already read keep their seen flag as it is.
        if (!headlineListEntry.isRead()) {
          headlineListEntry.setSeen(true);
          headlineListEntry.setRead(true);
        }
      }
    }
  }

  /**
   * Always fetches uncached; progressProfile is null for background reloads. On success the result
   * replaces the list when none is shown or the caller wants errors shown. Otherwise it only
   * reveals the refresh button when new links appear.
   */
  private void internetLoad(final FeedInfo feedInfo,
                            ResourceSource<Headlines, URIAndPublisher> source,
                            ProgressProfile progressProfile,
                            final boolean alwaysShowError) {
    final URIAndPublisher uriAndPublisher =
            new URIAndPublisher(feedInfo.getUri(), feedInfo.getPublisher());

    with(source, progressProfile).getResource(uriAndPublisher,
            new RequestData().setCache(false)
                    .setPriority(Common.HEADLINES_IN_HEADLINES_ACTIVITY_PRIORITY),
            new Receiver<Headlines>() {
              @Override
              public void receive(final Headlines headlines) {
                Iterable<? extends TreeEntry> entries = treeSynchronizer.getTreeEntries();

                if (entries == null) {
                  applyHeadlines(headlines);
                } else {
                  if (alwaysShowError) {
                    applyHeadlines(headlines);
                  } else {
                    if (shouldRefresh(Common.filtered(TreeSynchronizer.flattened(headlines
                                    .getEntries())),
                            Common.filtered(TreeSynchronizer.flattened(entries)))) {
                      // The button's click handler holds this fetch's headlines, so a later fetch
                      // that sets a new handler replaces them.
                      final ImageButton refreshButton = (ImageButton) findViewById(R.id.RefreshButton);
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          refreshButton.setVisibility(View.VISIBLE);
                        }
                      });
                      refreshButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                          // Hiding the button, setting userRefreshed so the list scrolls to the
                          // top, and reapplying read status to the new rows all happen on click.
                          refreshButton.setVisibility(View.GONE);
                          userRefreshed = true;
                          applyHeadlines(headlines);
                          refreshReadStatus();
                        }
                      });
                    }
                  }
                }
              }

              @Override
              public void error(ReceiverException e) {
                // The spinner stops on every failure, even when the error itself is not shown.
                SwipeRefreshLayout swipeRefreshLayout =
                        (SwipeRefreshLayout) findViewById(R.id.swipe_container);
                swipeRefreshLayout.setRefreshing(false);

                e.printStackTrace();
                Iterable<? extends TreeEntry> entries = treeSynchronizer.getTreeEntries();
                // Background failures stay silent while a list is showing.
                if (alwaysShowError || entries == null) {
                  showError(e, showing);
                }
              }
            });
  }

  /**
   * If none of the new headlines is seen yet, all are marked seen first. The refresh button is
   * made INVISIBLE, keeping its layout space, unlike GONE on click. appTreeEntry is null when the
   * target row is already at the top.
   */
  void setHeadlines(AppTreeEntry appTreeEntry, Iterable<AppTreeEntry> tree) {
    markAllSeenIfNoneSeen(Common.filtered(TreeSynchronizer.flattened(tree)));
    final ImageButton refreshButton = (ImageButton) findViewById(R.id.RefreshButton);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refreshButton.setVisibility(View.INVISIBLE);
      }
    });

    treeSynchronizer.setTreeEntries(tree);
    if (userRefreshed) {
      treeSynchronizer.setSelection(0);
    } else {
      treeSynchronizer.setSelection(appTreeEntry);
    }
  }

  /**
   * True only when the new set holds a link missing from the old one. Example: old {a, b, c}, new
   * {b, c, d} gives true because of d; new {a, b} gives false, so removals alone never offer a
   * refresh. Duplicate links collapse in the sets.
   */
  boolean shouldRefresh(Iterable<HeadlineListEntry> newHeadlines,
                        Iterable<HeadlineListEntry> oldHeadlines) {
    Set<URI> newUris = new HashSet<>();
    for (HeadlineListEntry entry : newHeadlines) {
      newUris.add(entry.getClientHeadline().getLink());
    }

    Set<URI> oldUris = new HashSet<>();
    for (HeadlineListEntry entry : oldHeadlines) {
      oldUris.add(entry.getClientHeadline().getLink());
    }

    return !oldUris.containsAll(newUris);
  }

  /**
   * A stored last version of -1 skips the dialog and stores the current version code, as does a
   * last version of 82 or more. Otherwise the dialog is shown and the version is stored only when
   * OK is pressed, so closing it another way shows it again on the next create.
   */
  private void showWhatsNewIfNeeded() {
    boolean whatsNew = true;
    final Preferences preferences = Singletons.getPreferences(this);
    long lastVersion = preferences.getLastVersion();

    PackageManager packageManager = getPackageManager();
    try {
      final int latestVersion = packageManager.getPackageInfo(getPackageName(), 0).versionCode;

      if (lastVersion == -1) {
        whatsNew = false;
      }
      if ((!whatsNew) || (lastVersion >= 82)) {
        preferences.setLastVersion(latestVersion);
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.whatsnew);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        if (lastVersion < 82) {
          builder.setMessage(R.string.newin82);
        }
        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            preferences.setLastVersion(latestVersion);
          }
        });

        builder.show();
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Without package info nothing is stored and no dialog appears.
      e.printStackTrace();
    }
  }

  private void applyHeadlines(Headlines headlines) {
    showing = true;
    // The time is stamped even when the tree is empty, so an empty result still delays the next
    // automatic reload.
    updated = new Date().getTime();

    Iterable<AppTreeEntry> tree = headlines.getEntries();
    // For an empty tree the list and the jump are left untouched; the swipe spinner stops either
    // way.
    SwipeRefreshLayout swipeRefreshLayout =
            (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    swipeRefreshLayout.setRefreshing(false);
    if (tree.iterator().hasNext()) {
      Preferences preferences = Singletons.getPreferences(this);

      Intent intent = getIntent();
      String jumpTo = intent.getStringExtra("articleUrl");

      boolean jumpToUnseen = preferences.isJumpToUnseenArticles();
      boolean imageLoad = preferences.isCacheAheadInApplication();

      // Both loaders come with no progress profile.
      ResourceSource bitmapLoader = with(Singletons.getBitmapSource(this), null);
      ResourceSource articleLoader = with(Singletons.getArticleSource(this), null);

      HeadlineListEntry jumpToEntry = null;
      boolean firstHeadline = true;
      boolean unseenAtTop = false;
      holdBitmaps = new ArrayList<>();

      // Category rows are skipped before firstHeadline is cleared, so firstHeadline means the
      // first headline row, not the first list row.
      for (ListEntry listEntry : TreeSynchronizer.flattened(tree)) {
        if (!(listEntry instanceof HeadlineListEntry)) {
          continue;
        }
        HeadlineListEntry headlineListEntry = (HeadlineListEntry) listEntry;
        ClientHeadline clientHeadline = headlineListEntry.getClientHeadline();
        URI thumbnail = clientHeadline.getThumbnail();

        // A thumbnail is requested for every headline that has one.
        if (thumbnail != null) {
          bitmapLoader.getResource(thumbnail,
                  new RequestData().setPriority(Common.THUMBNAIL_ON_HEADLINE_VIEW_ALL_PRIORITY),
                  new BaseReceiver<Bitmap>() {
                    @Override
                    public void receive(Bitmap t) {
                      holdBitmaps.add(t);
                    }
                  });
        }

        // Article pages are preloaded only for unread headlines when the cache-ahead preference is
        // on; EmptyReceiver drops the result.
        if (imageLoad && (!clientHeadline.isRead())) {
          articleLoader.getResource(new URIAndPublisher(clientHeadline.getLink(),
                  clientHeadline.getPublisher()),
                  new RequestData()
                          .setPriority(Common.ARTICLE_PRE_CACHE_ON_HEADLINE_VIEW_ALL_PRIORITY),
                  new EmptyReceiver<WebPage>());
        }

        URI link = clientHeadline.getLink();

        // A headline matching the articleUrl extra becomes the target even when an unseen row was
        // chosen earlier in the loop. A row without a link can still be chosen as the first unseen
        // row.
        if (link != null) {
          if (link.toString().equals(jumpTo)) {
            jumpToEntry = headlineListEntry;
            // The requested article replaces an unseen one at the top, so the jump is made.
            unseenAtTop = false;
          }
        }

        // Jump to the first unseen headline; no jump is needed if it is already at the top.
        if (jumpToEntry == null) {
          if (jumpToUnseen) {
            if (!headlineListEntry.isSeen()) {
              jumpToEntry = headlineListEntry;
              unseenAtTop = firstHeadline;
            }
          }
        }
        firstHeadline = false;
      }
      // Example with jump-to-unseen on: if the first headline is unseen, unseenAtTop is true and
      // null is passed, so there is no scroll; if the third is the first unseen one, the list
      // scrolls to it.
      setHeadlines(unseenAtTop ? null : jumpToEntry, tree);
    }
  }

  /**
   * Walks headlines twice, so the iterable must give the same rows on a second pass. An empty
   * input changes nothing.
   */
  private void markAllSeenIfNoneSeen(Iterable<HeadlineListEntry> headlines) {
    for (HeadlineListEntry headline : headlines) {
      if (headline.isSeen()) {
        return;
      }
    }
    for (HeadlineListEntry headline : headlines) {
      if (!headline.isSeen()) {
        headline.setSeen(true);
      }
    }
  }

  /**
   * Returns false without loading when there is no visible web view. Otherwise it starts an
   * uncached article fetch and returns true before the page arrives.
   */
  @Override
  public boolean open(ClientHeadline headline) {
    final ArticleWebView webView = (ArticleWebView) findViewById(R.id.webview);
    if ((webView == null) || (webView.getVisibility() != View.VISIBLE)) {
      return false;
    }
    final URI uri = headline.getLink();
    // The publisher comes from the intent, not from the headline.
    final Publisher publisher = Common.getPublisher(this, getIntent());
    Singletons.getArticleSource(getApplicationContext()).getResource(
            new URIAndPublisher(uri, publisher),
            new RequestData().setPriority(Common.ARTICLE_IN_BROWSER_PRIORITY).setCache(false),
            new BaseReceiver<WebPage>() {
              @Override
              public void receive(WebPage page) {
                webView.setPreferences(Singletons.getPreferences(HeadlinesActivity.this));
                webView.load(page, publisher, getApplicationContext(), uri);
              }
            });
    return true;
  }
}
