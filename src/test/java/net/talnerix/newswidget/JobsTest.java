/*
 * Robolectric tests that drive the app's screens, services and home screen widgets end to end,
 * each from the application TestApp.fresh returns with uk_edition switched on. Helpers open
 * activities, poll with TestApp.waitFor until background loads have landed, read list rows and
 * take started intents from the shadow application. Stored headlines, read marks and log lines are
 * checked through the app's database sources, which TestApp.get runs with a receiver and whose
 * result it returns. Tests change shared preferences, the HTTP proxy property and installed
 * packages, so each relies on setUp's reset before it.
 */
package net.talnerix.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


/** One test a job, each run from its start on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * The UK edition top stories feed, which the headlines screen loads for an empty intent once
   * uk_edition is set; read marks are looked up under it.
   */
  static final String UK_FEED = "http://feeds.bbci.co.uk/news/rss.xml?edition=uk";
  /**
   * The feed's first story, shown at list row 1 and used by the article tests.
   */
  static final String STORM = "http://www.bbc.co.uk/news/uk-1001";
  private Application app;

  @Before
  public void setUp() throws Exception {
    // uk_edition is set before each test so screens opened without a feed resolve to UK_FEED.
    app = TestApp.fresh();
    setPreference("uk_edition", true);
  }

  /**
   * commit, unlike apply, writes before returning, so an activity built on the next line already
   * sees the value.
   */
  private void setPreference(String key, boolean value) {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
  }

  /**
   * Row 0 is a heading, so more than one row means at least one headline has been listed.
   */
  private HeadlinesActivity openHeadlines(Intent intent) throws Exception {
    HeadlinesActivity activity =
        Robolectric.buildActivity(HeadlinesActivity.class, intent).setup().get();
    ListView list = activity.findViewById(R.id.ListView);
    TestApp.waitFor(() -> TestApp.rows(list).size() > 1);
    return activity;
  }

  private static List<String> rows(Activity activity) {
    return TestApp.rows(activity.findViewById(R.id.ListView));
  }

  private Intent nextStarted() {
    return shadowOf(app).getNextStartedActivity();
  }

  private static String className(Intent intent) {
    return intent.getComponent().getClassName();
  }

  /**
   * The links marked read for UK_FEED; tests compare it with the links they expect to have been
   * marked.
   */
  private Set<URI> readLinks() throws Exception {
    return TestApp.get(Singletons.getUserDatabase(app).getRefreshReadStatusSource(),
        URI.create(UK_FEED), new RequestData());
  }

  /** An older crawl of the UK feed, with a link the site no longer lists. */
  private void storeOldStory() throws Exception {
    // Wrapping storeHeadlines as a ResourceSource lets TestApp.get run it and return only after
    // the store reports to the receiver.
    ResourceSource<Void, URIAndPublisher> store = (feed, request, receiver) ->
        Singletons.getUserDatabase(app).storeHeadlines(feed, Arrays.asList(
            TestApp.headline("Old story", "http://www.bbc.co.uk/news/uk-0999")), request, receiver);
    // Stored under the UK feed and its publisher, the key the headlines screen later reads; its
    // one link is absent from the current feed.
    TestApp.get(store, TestApp.bbcUk(UK_FEED), new RequestData());
  }

  private void waitUntilRead(String link) throws Exception {
    // Read marks are written in the background, so the lookup is polled; a failing lookup counts
    // as not yet read instead of ending the wait.
    TestApp.waitFor(() -> {
      try {
        return readLinks().contains(URI.create(link));
      } catch (Exception e) {
        return false;
      }
    });
    // Checked once more so the test fails here if the link never became read.
    assertTrue(readLinks().contains(URI.create(link)));
  }

  private static AlertDialog latestDialog() throws InterruptedException {
    // Waits until any alert dialog has been shown, then returns the most recent.
    TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void mainScreenShowsFeedTabsAndOpensAbout() throws Exception {
    // With multi_sources on, a Publishers tab is offered beside the feed tabs.
    setPreference("multi_sources", true);
    // Naming the default feed Top Stories is what the Headlines tab's label shows.
    Common.updateWidgetInfo(new FeedInfo("Top Stories", URI.create(UK_FEED),
        Publishers.PUBLISHER_BBC_UK), Common.DEFAULT_FEED_ID, app);
    MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
    TabHost tabHost = main.findViewById(android.R.id.tabhost);

    // Index 2, the Headlines tab, is selected at start.
    assertEquals(2, tabHost.getCurrentTab());
    assertEquals("Headlines", tabHost.getCurrentTabTag());
    assertEquals("Top Stories",
        shadowOf(shadowOf(tabHost).getSpecByTag("Headlines")).getIndicatorLabel());
    assertNotNull(shadowOf(tabHost).getSpecByTag("Publishers"));

    TestApp.clickMenu(main, "About");
    Intent about = shadowOf(main).getNextStartedActivity();
    assertEquals(About.class.getName(), className(about));
    // About gets the current feed's address in the feedUrl extra.
    assertEquals(UK_FEED, about.getStringExtra("feedUrl"));
  }

  @Test
  public void headlinesAreFetchedStoredAndListed() throws Exception {
    // An empty intent falls back to the default feed, here UK_FEED.
    HeadlinesActivity activity = openHeadlines(new Intent());
    ListView list = activity.findViewById(R.id.ListView);
    List<String> rows = rows(activity);
    // Row 0 is the Current articles heading, then the feed's headlines in feed order.
    assertEquals(Arrays.asList("Current articles", "Storm closes schools across the north",
        "Parliament recalled after vote"), rows.subList(0, 3));
    // Six rows: the heading plus the five headlines the store holds afterwards.
    assertEquals(6, rows.size());
    // A first load marks every row seen, so none shows the new marker.
    assertEquals(View.INVISIBLE,
        list.getAdapter().getView(1, null, list).findViewById(R.id.NewText).getVisibility());
    // The thumbnail shown is the site's 120 by 90 image, not the placeholder.
    TestApp.waitFor(() -> ((ImageView) list.getAdapter().getView(1, null, list)
        .findViewById(R.id.Thumbnail)).getDrawable() instanceof BitmapDrawable);
    // Polled above because the image arrives after the row is first drawn.
    BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) list.getAdapter()
        .getView(1, null, list).findViewById(R.id.Thumbnail)).getDrawable();
    // A width of 120 shows the fetched image is in place, not the placeholder.
    assertEquals(120, thumbnail.getBitmap().getWidth());

    // With setCache(true) the store is read, showing the five fetched headlines were saved.
    Headlines stored = TestApp.get(Common.getHeadlineSource(app), TestApp.bbcUk(UK_FEED),
        new RequestData().setCache(true));
    assertEquals(5, TestApp.headlines(stored).size());
  }

  @Test
  public void headlinesOpenAtTheArticleAskedForAndKeepLateRepliesInTheirRow() throws Exception {
    // A row reused before the article page answers keeps the entry it now shows.
    String floods = "http://www.bbc.co.uk/news/uk-1003";
    // The activity is used only as the context for inflating and binding rows.
    ViewLogActivity host = Robolectric.buildActivity(ViewLogActivity.class).setup().get();
    View row = LayoutInflater.from(host).inflate(R.layout.headline_bbc, null);
    HeadlineListEntry late = new HeadlineListEntry(TestApp.headline("BBC News", floods),
        Publishers.PUBLISHER_BBC_UK);
    // Binding the floods entry starts its article lookup; the row is rebound to Storm before that
    // answers.
    late.customizeView(row, host);
    new HeadlineListEntry(TestApp.headline("Storm", STORM), Publishers.PUBLISHER_BBC_UK)
        .customizeView(row, host);
    // Fetching the article lets the pending reply arrive; settle runs the queued callbacks before
    // the check.
    TestApp.get(Singletons.getArticleSource(app), TestApp.bbcUk(floods), new RequestData());
    TestApp.settle();
    assertEquals("Storm", ((TextView) row.findViewById(R.id.Headline)).getText().toString());
    View other = LayoutInflater.from(host).inflate(R.layout.headline_bbc, null);
    // A fresh row bound to the floods entry shows the article's own headline, so the late reply
    // was kept on the entry, not on the reused view.
    late.customizeView(other, host);
    assertEquals("Floods hit the valley towns",
        ((TextView) other.findViewById(R.id.Headline)).getText().toString());

    // articleUrl makes the list select that article's row; position 3 is the floods story after
    // the heading, Storm and the Parliament story.
    HeadlinesActivity activity = openHeadlines(new Intent().putExtra("articleUrl", floods));
    TestApp.settle();
    assertEquals(3, activity.<ListView>findViewById(R.id.ListView).getSelectedItemPosition());
  }

  @Test
  public void storedHeadlinesShowFirstAndNewLinksOfferRefresh() throws Exception {
    // With only the old crawl stored, the first load lists it before the network answers.
    storeOldStory();
    HeadlinesActivity activity = openHeadlines(new Intent());
    assertEquals(Arrays.asList("Current articles", "Old story"), rows(activity));

    View refresh = activity.findViewById(R.id.RefreshButton);
    // The refresh button appears once the fetched feed holds links the store lacks.
    TestApp.waitFor(() -> refresh.getVisibility() == View.VISIBLE);
    refresh.performClick();
    TestApp.waitFor(() -> rows(activity).size() > 2);
    List<String> rows = rows(activity);
    assertEquals("Storm closes schools across the north", rows.get(1));
    // After refresh the five current stories take rows 1 to 5, and the stored one moves under an
    // Older articles heading at rows 6 and 7.
    assertEquals(Arrays.asList("Older articles", "Old story"), rows.subList(6, 8));
  }

  @Test
  public void swipeDownReloadsAndWhatsNewShowsForOldVersions() throws Exception {
    // A last_version below the current one makes the headlines screen show the what's new dialog.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("last_version", 50)
        .commit();
    storeOldStory();
    HeadlinesActivity activity = openHeadlines(new Intent());

    AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getText(R.string.newin82), shadowOf(whatsNew).getMessage());
    whatsNew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The positive button records 82 as last version; the write is not immediate, so it is polled.
    TestApp.waitFor(() -> Singletons.getPreferences(app).getLastVersion() == 82);
    assertEquals(82, Singletons.getPreferences(app).getLastVersion());

    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
    // SwipeRefreshLayout offers no public call to fire its listener, so the private mListener
    // field is read by reflection and called as a swipe would.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    TestApp.waitFor(() -> rows(activity).size() > 2);
    assertEquals("Storm closes schools across the north", rows(activity).get(1));
  }

  @Test
  public void headlineTapOpensTheArticle() throws Exception {
    HeadlinesActivity activity = openHeadlines(new Intent());
    ListView list = activity.findViewById(R.id.ListView);
    // Position 1 is the first headline, row 0 being the heading.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    Intent browser = nextStarted();
    assertEquals(Browser.class.getName(), className(browser));
    // By default a tap opens the in-app Browser with the article address and the publisher id.
    assertEquals(STORM, browser.getStringExtra("url"));
    assertEquals("BBC_UK", browser.getStringExtra("publisher"));

    // use_phone_browser sends the same tap to an outside ACTION_VIEW, and the article is then
    // marked read.
    setPreference("use_phone_browser", true);
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    Intent phone = nextStarted();
    assertEquals(Intent.ACTION_VIEW, phone.getAction());
    assertEquals(STORM, phone.getDataString());
    waitUntilRead(STORM);
  }

  @Test
  public void headlineContextMenuActs() throws Exception {
    HeadlinesActivity activity = openHeadlines(new Intent());
    ListView list = activity.findViewById(R.id.ListView);
    // Item 1 is the first headline's entry; its context items are added to a test menu.
    HeadlineListEntry entry = (HeadlineListEntry) list.getAdapter().getItem(1);
    RoboMenu menu = new RoboMenu(activity);
    entry.addContextItems(TestApp.contextMenu(menu), activity);

    TestApp.click(menu, "Read article");
    assertEquals(Browser.class.getName(), className(nextStarted()));
    TestApp.click(menu, "Share");
    // Share starts a chooser whose wrapped EXTRA_INTENT carries the link as text.
    Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(STORM, share.getStringExtra(Intent.EXTRA_TEXT));
    TestApp.click(menu, "Mark read");
    assertTrue(entry.isRead());
    waitUntilRead(STORM);
    // The label was fixed when the menu was made; the item flips the state it finds.
    TestApp.click(menu, "Mark read");
    assertFalse(entry.isRead());
    TestApp.click(menu, "Open full website");
    assertEquals(STORM, nextStarted().getDataString());
    TestApp.click(menu, "Add note");
    // Without the notes package installed, Add note offers to install it.
    assertEquals(app.getText(R.string.install_notes_title),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  @Test
  public void headlinesMenuMarksDeletesAndOpensScreens() throws Exception {
    storeOldStory();
    HeadlinesActivity activity = openHeadlines(new Intent());
    View refresh = activity.findViewById(R.id.RefreshButton);
    TestApp.waitFor(() -> refresh.getVisibility() == View.VISIBLE);
    refresh.performClick();
    TestApp.waitFor(() -> rows(activity).size() > 2);

    // Mark all read marks every listed link: the five current stories plus the old one make six.
    TestApp.clickMenu(activity, "Mark all read");
    waitUntilRead(STORM);
    assertEquals(6, readLinks().size());
    ListView list = activity.findViewById(R.id.ListView);
    // The entry's flag changes after the database write, so it is polled.
    TestApp.waitFor(() -> ((HeadlineListEntry) list.getAdapter().getItem(1)).isRead());
    assertTrue(((HeadlineListEntry) list.getAdapter().getItem(1)).isRead());

    // The old crawl's records go, and the reload from the network lists only today's stories.
    TestApp.clickMenu(activity, "Delete old articles");
    TestApp.waitFor(() -> !rows(activity).contains("Old story"));
    // Six rows again: the heading and today's five stories, with no Older articles section.
    TestApp.waitFor(() -> rows(activity).size() == 6);
    assertEquals(6, rows(activity).size());

    // Drops intents left by earlier steps so the next read is the feed list's.
    shadowOf(app).clearNextStartedActivities();
    TestApp.clickMenu(activity, "Select feed");
    Intent select = nextStarted();
    assertEquals(SelectFeedPreset.class.getName(), className(select));
    assertEquals("BBC_UK", select.getStringExtra("publisher"));
    for (String[] item : new String[][] {{"Preferences", PreferencesActivity.class.getName()},
        {"Help", Help.class.getName()}}) {
      TestApp.clickMenu(activity, item[0]);
      assertEquals(item[1], className(nextStarted()));
    }
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // Without multi_sources the options menu has no Select publisher item.
    assertNull(menu.findMenuItem("Select publisher"));
    setPreference("multi_sources", true);
    // Once the preference is on, the item exists and opens the publisher list.
    TestApp.clickMenu(activity, "Select publisher");
    assertEquals(PublisherActivity.class.getName(), className(nextStarted()));
  }

  /**
   * Opens the Browser on an article under the UK publisher id and returns the HTML it gave the web
   * view, with its base URL, once the background load has finished.
   */
  private ShadowWebView.LoadDataWithBaseURL openArticle(String url) throws Exception {
    Intent intent = new Intent().putExtra("url", url).putExtra("publisher", "BBC_UK");
    Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
    ShadowWebView web = shadowOf((android.webkit.WebView) browser.findViewById(R.id.webview));
    TestApp.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
    return web.getLastLoadDataWithBaseURL();
  }

  @Test
  public void articleViewerFetchesAlternativesCachesAndMarksRead() throws Exception {
    TestApp.get(Common.getHeadlineSource(app), TestApp.bbcUk(UK_FEED),
        new RequestData().setCache(false));
    // The mobile address is tried first; this story is only there.
    ShadowWebView.LoadDataWithBaseURL mobile = openArticle(STORM);
    // The base URL is the mobile address the page came from.
    assertEquals("http://m.bbc.co.uk/news/uk-1001", mobile.baseUrl);
    // The page is rewritten with an ignoreviewport marker and a scalable viewport meta tag.
    assertTrue(mobile.data.contains("<meta name=\"ignoreviewport\""));
    assertTrue(mobile.data.contains(
        "<meta name='viewport' content='user-scalable=yes, initial-scale="));
    waitUntilRead(STORM);
    // This one is missing there, so the original address gives it.
    assertEquals("http://www.bbc.co.uk/news/uk-1002",
        openArticle("http://www.bbc.co.uk/news/uk-1002").baseUrl);
    // A second ArticleDb, given 1 << 22 as its size argument, reads the page back, showing the
    // article was cached.
    WebPage cached = TestApp.get(new ArticleDb(app, 1 << 22), TestApp.bbcUk(STORM),
        new RequestData());
    assertTrue(cached.getString().contains("Hundreds of schools are shut today."));
  }

  @Test
  public void articleViewerMenuKeysAndEmbeddedPlayers() throws Exception {
    Intent intent = new Intent().putExtra("url", STORM).putExtra("publisher", "BBC_UK");
    Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
    // View in browser hands the article address to an outside ACTION_VIEW.
    TestApp.clickMenu(browser, "View in browser");
    Intent view = nextStarted();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(STORM, view.getDataString());
    TestApp.clickMenu(browser, "Share");
    assertEquals(STORM, nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
        .getStringExtra(Intent.EXTRA_TEXT));

    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
    // Volume keys go to the system until volume_controls_page_up_and_down is on; then both key
    // down and key up are consumed.
    assertFalse(browser.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
    setPreference("volume_controls_page_up_and_down", true);
    assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
    assertTrue(browser.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, down));

    String video = "http://www.bbc.co.uk/news/video-1005";
    Browser player = Robolectric.buildActivity(Browser.class,
        new Intent().putExtra("url", video).putExtra("publisher", "BBC_UK")).setup().get();
    // A video address is not shown in the viewer: the activity finishes and passes it to an
    // outside ACTION_VIEW.
    TestApp.waitFor(player::isFinishing);
    assertTrue(player.isFinishing());
    Intent outside = nextStarted();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals(video, outside.getDataString());
  }

  @Test
  public void feedListShowsUnseenCountsAndOpensOrReturnsFeeds() throws Exception {
    TestApp.get(Common.getHeadlineSource(app), TestApp.bbcUk(UK_FEED),
        new RequestData().setCache(false));
    SelectFeedPreset feeds = Robolectric.buildActivity(SelectFeedPreset.class,
        new Intent().putExtra("publisher", "BBC_UK")).setup().get();
    ListView list = feeds.findViewById(R.id.ListView);
    TestApp.waitFor(() -> TestApp.rows(list).size() > 0);
    // The preset feeds are listed in this order, and the screen title is the publisher's display
    // name.
    assertEquals(Arrays.asList("Top Stories", "World", "UK"), TestApp.rows(list).subList(0, 3));
    assertEquals("BBC (UK)", feeds.getTitle());
    TextView unseen = list.getAdapter().getView(0, null, list).findViewById(R.id.UnreadCount);
    TestApp.waitFor(() -> unseen.getVisibility() == View.VISIBLE);
    // Five unseen: the five headlines fetched above, none opened yet.
    assertEquals("5", unseen.getText().toString());

    // Without ACTION_PICK a tap opens the feed's headlines, with the feed address as intent action
    // and its name as feedName.
    list.performItemClick(null, 0, 0);
    Intent open = nextStarted();
    assertEquals(HeadlinesActivity.class.getName(), className(open));
    assertEquals(UK_FEED, open.getAction());
    assertEquals("Top Stories", open.getStringExtra("feedName"));

    SelectFeedPreset pick = Robolectric.buildActivity(SelectFeedPreset.class, new Intent(
        Intent.ACTION_PICK).putExtra("publisher", "BBC_UK")).setup().get();
    ListView pickList = pick.findViewById(R.id.ListView);
    TestApp.waitFor(() -> TestApp.rows(pickList).size() > 0);
    // With ACTION_PICK the tap ends the list with RESULT_OK and the picked feed's address as
    // result action; position 1 is World.
    pickList.performItemClick(null, 1, 1);
    assertTrue(pick.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
    assertEquals("http://feeds.bbci.co.uk/news/world/rss.xml?edition=uk",
        shadowOf(pick).getResultIntent().getAction());
  }

  @Test
  public void publishersAreListedByRegionAndOpenTheirFeeds() throws Exception {
    PublisherActivity publishers =
        Robolectric.buildActivity(PublisherActivity.class).setup().get();
    ListView list = publishers.findViewById(R.id.ListView);
    TestApp.waitFor(() -> TestApp.rows(list).size() > 0);
    // Region headings come before their publishers in the list.
    assertEquals(Arrays.asList("International", "BBC (International)", "USA", "Yahoo (USA)",
        "UK", "BBC (UK)", "ITN", "Australia", "ABC News", "Technology", "The Register"),
        TestApp.rows(list));
    // Row 10 is the last publisher; its id reaches the feed list in the publisher extra.
    list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
    Intent open = nextStarted();
    assertEquals(SelectFeedPreset.class.getName(), className(open));
    assertEquals("TheRegister", open.getStringExtra("publisher"));
    // Heading rows and publisher rows each have a view type of their own.
    assertEquals(0, list.getAdapter().getItemViewType(1));
    assertEquals(1, list.getAdapter().getItemViewType(0));
    // A publisher the app does not know closes the feed list at once.
    assertTrue(Robolectric.buildActivity(SelectFeedPreset.class,
        new Intent().putExtra("publisher", "Unknown")).create().get().isFinishing());
  }

  @Test
  public void settingsChangeTheWidgetFeedAndShowLogAndCounters() throws Exception {
    // The placed widget's id is what the settings screen and the widget feed keys are tied to.
    int widgetId = TestApp.placeWidgets(1)[0];
    PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
        new Intent().putExtra("widgetId", widgetId)).setup().get();
    Preference counter = settings.getPreferenceScreen().findPreference("reset_counter");
    assertTrue(counter.getSummary().toString().startsWith("Last reset "));
    // Placing the widget has already fetched in the background, so the meter is above zero and its
    // summary shows the byte count.
    assertTrue(Singletons.getDownloadMeter().getBackgroundUsage() > 0);
    assertEquals(Singletons.getDownloadMeter().getBackgroundUsage() + " bytes",
        settings.getPreferenceScreen().findPreference("background_usage").getSummary());
    Preference feed = settings.getPreferenceScreen().findPreference("widget_program");
    assertEquals("Change widget feed", feed.getTitle());
    // Change widget feed opens the feed list for a result with ACTION_PICK.
    feed.getOnPreferenceClickListener().onPreferenceClick(feed);
    Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
    assertEquals(SelectFeedPreset.class.getName(), className(pick));
    assertEquals(Intent.ACTION_PICK, pick.getAction());

    // Returning the World feed as that result stores it for the widget, shows a toast and redraws
    // the widget with that feed's first headline.
    shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
        new Intent("http://feeds.bbci.co.uk/news/world/rss.xml?edition=uk")
            .putExtra("feedName", "World").putExtra("publisher", "BBC_UK"));
    assertEquals("Changed widget feed to World", ShadowToast.getTextOfLatestToast());
    assertEquals("World", Common.getFeedInfo(app, widgetId).getName());
    TestApp.waitFor(() -> "Summit agrees climate fund".equals(
        TestApp.widgetText(widgetId, R.id.Headline)));
    assertEquals("World",
        TestApp.widgetText(widgetId, R.id.Category));

    Preference viewLog = settings.getPreferenceScreen().findPreference("view_log");
    viewLog.getOnPreferenceClickListener().onPreferenceClick(viewLog);
    assertEquals(ViewLogActivity.class.getName(), className(nextStarted()));
    // Reset counter zeroes the background meter and closes settings.
    counter.getOnPreferenceClickListener().onPreferenceClick(counter);
    assertEquals(0, Singletons.getDownloadMeter().getBackgroundUsage());
    assertTrue(settings.isFinishing());
  }

  @Test
  public void logLinesAreListedAndMailed() throws Exception {
    Robolectric.buildActivity(ViewLogActivity.class).setup();
    // With no lines logged, the log screen shows a dialog instead of a list.
    assertEquals("Log is empty", shadowOf(latestDialog()).getMessage());

    PermaLog.i(app, "Test", "First line");
    Thread crashed = new Thread();
    Throwable[] handed = new Throwable[1];
    // The logger stores the crash in the log database and hands it to the given handler, whose
    // capture is what the wait watches.
    new UncaughtLogger(Singletons.getLogDatabase(app), (thread, e) -> handed[0] = e)
        .uncaughtException(crashed, new IllegalStateException("Crash"));
    TestApp.waitFor(() -> handed[0] != null);
    ViewLogActivity log = Robolectric.buildActivity(ViewLogActivity.class).setup().get();
    // Two rows: the info line, then the crash starting with its class and message.
    TestApp.waitFor(() -> rows(log).size() == 2);
    assertEquals("First line", rows(log).get(0));
    assertTrue(rows(log).get(1).startsWith("java.lang.IllegalStateException: Crash"));

    // mailLog builds a send intent in the background, whose body starts with the log lines and
    // includes the device model.
    LogBack.mailLog(log);
    TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent mail = nextStarted();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("Error report from News Widget version 3.2",
        mail.getStringExtra(Intent.EXTRA_SUBJECT));
    String text = mail.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text.startsWith("First line\n"));
    assertTrue(text.contains("Model: "));
    // Waits until the lines tagged Test can no longer be fetched; any exception from the lookup
    // ends the wait.
    TestApp.waitFor(() -> {
      try {
        TestApp.get(LOG_LINES(), null, new RequestData());
        return false;
      } catch (Exception e) {
        return true;
      }
    });
  }

  /**
   * Adapts getLines for one tag to the ResourceSource shape for TestApp.get; the key is unused and
   * passed as null.
   */
  private ResourceSource<List<String>, Void> LOG_LINES() {
    return (nothing, request, receiver) ->
        Singletons.getLogDatabase(app).getLines(receiver, request, "Test");
  }

  private AlertDialog dialogAfter(AlertDialog previous) throws InterruptedException {
    // The latest dialog stays recorded until another is shown, so the wait is for one other than
    // previous; with null any dialog ends it.
    TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void failedLoadsShowErrorDialogs() throws Exception {
    // A feed address the site does not have: the error offers Retry and no details button, and the
    // negative button closes the screen.
    HeadlinesActivity missing = Robolectric.buildActivity(HeadlinesActivity.class,
        Common.getLaunchIntent(app, "Gone", "http://feeds.bbci.co.uk/news/gone/rss.xml", null))
        .setup().get();
    AlertDialog notThere = dialogAfter(null);
    assertEquals("The content is not available", shadowOf(notThere).getMessage());
    assertEquals("Retry", notThere.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals(View.GONE, notThere.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    notThere.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    TestApp.settle();
    assertTrue(missing.isFinishing());

    // A broken feed gives a download error whose neutral button opens a detail dialog offering to
    // mail the developer.
    Robolectric.buildActivity(HeadlinesActivity.class, Common.getLaunchIntent(app, "Broken",
        "http://feeds.bbci.co.uk/news/broken/rss.xml", null)).setup();
    AlertDialog broken = dialogAfter(notThere);
    assertEquals("Unable to download article", shadowOf(broken).getMessage());
    broken.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    AlertDialog detail = dialogAfter(broken);
    assertEquals("Email to developer",
        detail.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

    // Pointing the HTTP proxy at port 9 makes the next load fail with the no-connection message;
    // finally puts back 8089 so later loads work.
    System.setProperty("http.proxyPort", "9");
    try {
      Robolectric.buildActivity(HeadlinesActivity.class, new Intent()).setup();
      assertEquals("No internet connection is currently available",
          shadowOf(dialogAfter(detail)).getMessage());
    } finally {
      System.setProperty("http.proxyPort", "8089");
    }
  }

  @Test
  public void widgetsShowDifferentHeadlinesAndOpenThem() throws Exception {
    // Two widgets on the same feed get different headlines, each with a loaded thumbnail.
    int[] ids = TestApp.placeWidgets(2);
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    for (int id : ids) {
      assertTrue(((ImageView) widgets.getViewFor(id).findViewById(R.id.Thumbnail))
          .getDrawable() instanceof BitmapDrawable);
    }
    assertFalse(TestApp.widgetText(ids[0], R.id.Headline).equals(
        TestApp.widgetText(ids[1], R.id.Headline)));

    // Tapping a widget opens its headlines screen at the shown article, with the widget id.
    widgets.getViewFor(ids[0]).findViewById(R.id.MainLayout).performClick();
    Intent open = nextStarted();
    assertEquals(HeadlinesActivity.class.getName(), className(open));
    assertEquals(ids[0], open.getIntExtra("widgetId", -1));
    assertTrue(open.getStringExtra("articleUrl").startsWith("http://www.bbc.co.uk/news/"));

    // Switching the second widget to a missing feed leaves it showing the later-availability text
    // under the new feed name.
    Common.updateWidgetInfo(new FeedInfo("Gone", URI.create(
        "http://feeds.bbci.co.uk/news/gone/rss.xml"), Publishers.PUBLISHER_BBC_UK), ids[1], app);
    TestApp.waitFor(() -> "Headline will be available later".equals(
        TestApp.widgetText(ids[1], R.id.Headline)));
    assertEquals("Gone",
        TestApp.widgetText(ids[1], R.id.Category));
  }

  @Test
  public void backgroundRefreshNotifiesBreakingNewsAndSetsAlarms() throws Exception {
    // One run of the update service fetches the feed and announces breaking news.
    Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 1);
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    TestApp.waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
    Notification breaking = shadowOf(notifications).getAllNotifications().get(0);
    TextView title = breaking.contentView.apply(app, null).findViewById(R.id.Title);
    assertEquals("Breaking news: Parliament recalled after vote", title.getText());
    assertEquals("http://www.bbc.co.uk/news/uk-1002",
        shadowOf(breaking.contentIntent).getSavedIntent().getStringExtra("articleUrl"));
    // Exactly one notification: only the breaking story is announced.
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());

    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // getNextScheduledAlarm removes the service's own RTC alarm, which does not wake the device,
    // from the shadow's list, so the peeks below see only the alarm SleepWakeService sets.
    assertEquals(AlarmManager.RTC, shadowOf(alarms).getNextScheduledAlarm().getType());
    Intent sleepWake = null;
    // If several starts match, the last one is kept.
    for (Intent started : shadowOf(app).getAllStartedServices()) {
      if (SleepWakeService.class.getName().equals(className(started))) {
        sleepWake = started;
      }
    }
    long wakeAt = sleepWake.getLongExtra("wakeAt", 0);
    assertTrue(wakeAt > System.currentTimeMillis());
    // Running that start sets an RTC_WAKEUP alarm at exactly wakeAt.
    Robolectric.buildService(SleepWakeService.class, sleepWake).create().startCommand(0, 2);
    assertEquals(AlarmManager.RTC_WAKEUP, shadowOf(alarms).peekNextScheduledAlarm().getType());
    assertEquals(wakeAt, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void bootBroadcastUpdatesEveryWidget() throws Exception {
    int widgetId = TestApp.placeWidgets(1)[0];
    // Widget settings are stored per widget id under feedurl, feedname and publisher keys; writing
    // them directly sets the feed before the boot broadcast.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("feedurl" + widgetId, "http://feeds.bbci.co.uk/news/rss.xml")
        .putString("feedname" + widgetId, "World edition")
        .putString("publisher" + widgetId, "BBC_International").commit();
    // The boot broadcast redraws the placed widget from these stored keys.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    TestApp.waitFor(() -> "World edition".equals(
        TestApp.widgetText(widgetId, R.id.Category)));
    assertEquals("Summit agrees climate fund",
        TestApp.widgetText(widgetId, R.id.Headline));
  }

  @Test
  public void notesAreViewedInTheNotesAppOrItsInstallIsOffered() throws Exception {
    PublisherActivity activity = Robolectric.buildActivity(PublisherActivity.class).setup().get();
    TestApp.clickMenu(activity, "View notes");
    // With no notes package, the dialog's positive button opens a store search for it.
    AlertDialog install = latestDialog();
    assertEquals(app.getText(R.string.install_notes_title), shadowOf(install).getTitle());
    install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestApp.settle();
    assertEquals("http://market.android.com/search?q=pname:com.threebanana.notes",
        nextStarted().getDataString());

    PackageInfo notes = new PackageInfo();
    notes.packageName = "com.threebanana.notes";
    notes.versionCode = 11;
    notes.applicationInfo = new android.content.pm.ApplicationInfo();
    notes.applicationInfo.packageName = notes.packageName;
    // Version code 11 draws an upgrade dialog; 12 opens the notes filtered by the app's tag.
    shadowOf(app.getPackageManager()).installPackage(notes);
    TestApp.clickMenu(activity, "View notes");
    assertEquals(app.getText(R.string.upgrade_notes_title),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

    notes.versionCode = 12;
    shadowOf(app.getPackageManager()).installPackage(notes);
    TestApp.clickMenu(activity, "View notes");
    Intent view = nextStarted();
    assertEquals("com.threebanana.notes.Notes.ACTION_FILTER_NOTES", view.getAction());
    assertEquals("#newswidget",
        view.getStringExtra("com.threebanana.notes.Notes.NOTE_FILTER_EXTRA"));
  }

  @Test
  public void opmlBrowserWalksLevelsAndReturnsTheFeed() throws Exception {
    SelectFeed top = Robolectric.buildActivity(SelectFeed.class).setup().get();
    TestApp.waitFor(() -> rows(top).size() > 0);
    // The top level lists categories with their feed counts; News holds four feeds.
    assertEquals(Arrays.asList("News (4)", "Sport (1)"), rows(top));
    ListView topList = top.findViewById(R.id.ListView);
    // Tapping a category starts another SelectFeed for that path, for a result.
    topList.performItemClick(null, 0, 0);
    Intent next = shadowOf(top).getNextStartedActivityForResult().intent;
    assertEquals("News", next.getStringExtra("path"));

    SelectFeed news = Robolectric.buildActivity(SelectFeed.class, next).setup().get();
    TestApp.waitFor(() -> rows(news).size() > 0);
    // One level down, single feeds show plainly and World still groups two.
    assertEquals(Arrays.asList("Front Page", "UK", "World (2)"), rows(news));
    ((ListView) news.findViewById(R.id.ListView)).performItemClick(null, 0, 0);
    assertTrue(news.isFinishing());
    Intent picked = shadowOf(news).getResultIntent();
    assertEquals("http://feeds.bbci.co.uk/news/rss.xml", picked.getAction());
    assertEquals("Front Page", picked.getStringExtra("feedName"));

    // Passing the result back makes the parent finish with the same intent, so a pick at any depth
    // reaches the first caller.
    shadowOf(top).receiveResult(next, Activity.RESULT_OK, picked);
    assertTrue(top.isFinishing());
    assertEquals(picked, shadowOf(top).getResultIntent());
  }

  @Test
  public void aboutAndHelpShowTheirText() {
    About about = Robolectric.buildActivity(About.class,
        new Intent().putExtra("feedUrl", UK_FEED)).setup().get();
    // About's text begins with the app name and version and ends with the feed address from the
    // extra.
    String text = TestApp.firstText(about.findViewById(android.R.id.content)).toString();
    assertTrue(text.startsWith("News Widget 3.2"));
    assertTrue(text.endsWith(UK_FEED));
    Help help = Robolectric.buildActivity(Help.class).setup().get();
    assertEquals(app.getText(R.string.help_text).toString(),
        TestApp.firstText(help.findViewById(android.R.id.content)).toString());
  }
}
