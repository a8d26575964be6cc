/*
 * Runs the news app's core rules under Robolectric, one piece per test. The pieces are the address
 * rewriter's fallback, the RSS handler, the user database's marks, counts and size cap, the
 * managed database queue, list syncing across threads, thumbnail clamping, the livestats filter,
 * per-widget feed settings, the byte-cap dialog, widget headline choice and the background update
 * service. Asynchronous ResourceSource calls are driven to an end through TestApp.get, which hands
 * back the received value and, as the cap test shows, throws a reported NotHaveException. The
 * service tests read the scheduled wake time from the last SleepWakeService start that the shadow
 * application recorded.
 */
package net.talnerix.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.SAXParserFactory;

import net.talnerix.androidcommon.BitmapSizeClamper;
import net.talnerix.androidcommon.CustomSQLiteOpenHelper;
import net.talnerix.androidcommon.ManagedDatabase;
import net.talnerix.resourcecore.NotHaveException;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.resourcecore.StreamAndSize;
import net.talnerix.treeviewsync.TreeSynchronizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The rules, branches and error paths the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {
  /**
   * Feed address that keys stored headlines; the cap test appends a digit to it to make eight
   * distinct feeds.
   */
  private static final String FEED = "http://feeds.bbci.co.uk/news/test/rss.xml";
  /**
   * Set anew by TestApp.fresh() before each test, and passed to every singleton and preference
   * lookup below.
   */
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = TestApp.fresh();
  }

  @Test
  public void urlRewriterFallsBackOnlyWhenAnAddressIsMissing() {
    List<URI> asked = new ArrayList<>();
    // Fake site: hosts starting with "m." report NotHaveException, paths containing "fails" report
    // a plain ReceiverException, and any other address delivers a one-byte stream.
    ResourceSource<StreamAndSize, URI> site = (uri, request, receiver) -> {
      asked.add(uri);
      if (uri.getHost().startsWith("m.")) {
        receiver.error(new NotHaveException("Missing"));
      } else if (uri.getPath().contains("fails")) {
        receiver.error(new ReceiverException("Fails"));
      } else {
        receiver.receive(new StreamAndSize(new java.io.ByteArrayInputStream(new byte[1]), 1));
      }
    };
    // One-element array so the anonymous receiver can hand its value out, since a lambda or inner
    // class can only capture effectively final locals.
    StreamSizeAndSource[] got = new StreamSizeAndSource[1];
    new AllFeedsUrlRewriter(site).getResource(TestApp.bbcUk("http://www.bbc.co.uk/news/a"),
        new RequestData(), new net.talnerix.resourcecore.BaseReceiver<StreamSizeAndSource>() {
          public void receive(StreamSizeAndSource value) {
            got[0] = value;
          }
        });
    // Two addresses were asked and the www one is the delivered source, so the missing address did
    // not end the attempt.
    assertEquals(URI.create("http://www.bbc.co.uk/news/a"), got[0].getSource());
    assertEquals(2, asked.size());

    // Only a missing address moves on; here the mobile one fails otherwise and ends the try.
    asked.clear();
    ReceiverException[] failed = new ReceiverException[1];
    // Every request fails with a plain ReceiverException, not NotHaveException.
    new AllFeedsUrlRewriter((uri, request, receiver) -> {
      asked.add(uri);
      receiver.error(new ReceiverException("Fails"));
    }).getResource(TestApp.bbcUk("http://www.bbc.co.uk/news/a"), new RequestData(),
        new net.talnerix.resourcecore.BaseReceiver<StreamSizeAndSource>() {
          public void receive(StreamSizeAndSource value) {
          }

          // The error override captures the failure; receive is left empty because no success is
          // expected.
          public void error(ReceiverException e) {
            failed[0] = e;
          }
        });
    assertEquals("Fails", failed[0].getMessage());
    // A single request proves that a failure other than a missing address is passed straight to
    // the caller without trying the next address.
    assertEquals(1, asked.size());
  }

  /**
   * Three items go in but only the two with a link come out, and the title inside media:group must
   * not replace the item's own title.
   */
  @Test
  public void newsHandlerReadsEachLinkedItemAlone() throws Exception {
    String rss = "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Feed</title>"
        + "<item><title>One</title><link>http://www.bbc.co.uk/news/1</link>"
        + "<description>First</description><category>UK</category>"
        + "<media:thumbnail url=\"http://news.bbc.co.ukhttp://img/1.png\"/>"
        + "<media:group><title>Not the title</title></media:group></item>"
        + "<item><title>No link</title></item>"
        + "<item><title>Two</title><link>http://www.bbc.co.uk/news/2</link></item>"
        + "</channel></rss>";
    NewsContentHandler handler = new NewsContentHandler(Publishers.PUBLISHER_BBC_UK);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // Namespace awareness makes the parser report the media: elements under the declared
    // namespace, as a real feed parse would.
    factory.setNamespaceAware(true);
    XMLReader reader = factory.newSAXParser().getXMLReader();
    reader.setContentHandler(handler);
    reader.parse(new InputSource(new StringReader(rss)));

    List<ClientHeadline> headlines = handler.getHeadlines();
    assertEquals(2, headlines.size());
    ClientHeadline one = headlines.get(0);
    assertEquals("One", one.getTitle());
    assertEquals("First", one.getDescription());
    assertEquals("UK", one.getCategory());
    assertEquals(URI.create("http://img/1.png"), one.getThumbnail());
    ClientHeadline two = headlines.get(1);
    assertEquals("Two", two.getTitle());
    // Elements absent from an item come back as null, not as empty values.
    assertNull(two.getThumbnail());
    assertNull(two.getDescription());
  }

  /**
   * Stores the headlines for the feed under the PUBLISHER_BBC_UK constant and blocks until the
   * user database has reported completion.
   */
  private void store(String feed, List<ClientHeadline> headlines) throws Exception {
    ResourceSource<Void, URIAndPublisher> store = (f, request, receiver) ->
        Singletons.getUserDatabase(app).storeHeadlines(f, headlines, request, receiver);
    TestApp.get(store, TestApp.bbcUk(feed), new RequestData());
  }

  /**
   * Reads a feed's rows back as list entries; when the database holds nothing for that feed the
   * call throws NotHaveException, as the cap test relies on.
   */
  private List<HeadlineListEntry> stored(String feed) throws Exception {
    ResourceSource<Headlines, URIAndPublisher> read = (f, request, receiver) ->
        Singletons.getUserDatabase(app).getHeadlinesFromDatabase(f, receiver, request, "Test");
    return TestApp.headlines(TestApp.get(read, TestApp.bbcUk(feed), new RequestData()));
  }

  /**
   * Adapts a mark call that takes only the request and receiver into a ResourceSource that ignores
   * its key, so TestApp.get can wait on it with null as the key.
   */
  private static <T> ResourceSource<Void, T> mark(
      java.util.function.BiConsumer<RequestData, net.talnerix.resourcecore.Receiver<Void>> m) {
    return (nothing, request, receiver) -> m.accept(request, receiver);
  }

  @Test
  public void userDatabaseKeepsMarksAndCountsUnseen() throws Exception {
    // A database from version 48 has an older alerted-marks table, which the upgrade replaces.
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("user.db"),
        null);
    old.execSQL("CREATE TABLE alertedRecords (url TEXT NOT NULL UNIQUE)");
    // Version 48 makes the first open of the user database run its upgrade path over this file.
    old.setVersion(48);
    old.close();
    ClientHeadline a = TestApp.headline("A", "http://www.bbc.co.uk/news/a");
    ClientHeadline b = TestApp.headline("B", "http://www.bbc.co.uk/news/b");
    ClientHeadline c = TestApp.headline("C", "http://www.bbc.co.uk/news/c");
    // Rows come back in the order stored, so A, B and C sit at indices 0, 1 and 2.
    store(FEED, Arrays.asList(a, b, c));
    UserDatabase db = Singletons.getUserDatabase(app);
    // Each headline gets a different mark, so the three flags can be checked independently.
    TestApp.get(mark((r, v) -> db.markSeen(a.getLink(), r, v)), null, new RequestData());
    TestApp.get(mark((r, v) -> db.markRead(b.getLink(), true, r, v)), null, new RequestData());
    TestApp.get(mark((r, v) -> db.markAlerted(c.getLink(), r, v)), null, new RequestData());

    List<HeadlineListEntry> rows = stored(FEED);
    assertEquals("A", rows.get(0).getClientHeadline().getTitle());
    assertTrue(rows.get(0).isSeen());
    assertFalse(rows.get(0).isRead());
    // Read and seen are separate flags: marking B read leaves it unseen.
    assertTrue(rows.get(1).isRead());
    assertFalse(rows.get(1).isSeen());
    assertTrue(rows.get(2).getClientHeadline().isAlerted());

    // Read marks do not count as seen: B and C are unseen.
    ResourceSource<Map<String, Integer>, Void> counts = (nothing, request, receiver) ->
        db.getUnreadCounts(receiver, Publishers.PUBLISHER_BBC_UK, request);
    // Counts are keyed by the feed address string; only A is seen, so B and C make 2.
    assertEquals(Integer.valueOf(2), TestApp.get(counts, null, new RequestData()).get(FEED));

    // Passing false clears the read flag again.
    TestApp.get(mark((r, v) -> db.markRead(b.getLink(), false, r, v)), null, new RequestData());
    assertFalse(stored(FEED).get(1).isRead());
  }

  @Test
  public void aFullUserDatabaseMakesSpaceAndStillStores() throws Exception {
    // Cap of 98304 bytes. Eight feeds of ten headlines, each with a 1500-character description,
    // add 8 × 10 × 1500 = 120000 characters, more than the cap holds.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putLong("user_database_cap", 96 * 1024).commit();
    char[] filler = new char[1500];
    Arrays.fill(filler, 'x');
    for (int feed = 0; feed < 8; feed++) {
      List<ClientHeadline> batch = new ArrayList<>();
      for (int i = 0; i < 10; i++) {
        String link = "http://www.bbc.co.uk/news/" + feed + "-" + i;
        batch.add(new ClientHeadline("Story " + feed + "-" + i, URI.create(link), null, null,
            new String(filler), null, false, false, false, false, Publishers.PUBLISHER_BBC_UK));
      }
      store(FEED + feed, batch);
      // Each store lands at a later clock millisecond, which gives the stores a clear age order
      // with feed 0 the oldest.
      Thread.sleep(2);
    }
    // The newest store survives whole; the read below must fail because the oldest feed's rows
    // were removed to make space.
    assertEquals(10, stored(FEED + 7).size());
    try {
      stored(FEED + 0);
      throw new AssertionError("The oldest crawl should have made way");
    } catch (NotHaveException expected) {
    }
  }

  /**
   * Uses the link as the title as well, so entries are told apart by address alone.
   */
  private static HeadlineListEntry entry(String link) {
    return new HeadlineListEntry(TestApp.headline(link, link), Publishers.PUBLISHER_BBC_UK);
  }

  @Test
  public void aCancelledDatabaseRequestNeverRuns() throws Exception {
    ManagedDatabase db = new ManagedDatabase("Test", new CustomSQLiteOpenHelper(app, "test.db",
        null, 1, false) {
      public void onCreate(SQLiteDatabase database) {
      }

      public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      }
    });
    CountDownLatch hold = new CountDownLatch(1);
    // This job blocks the queue on the latch, so the next job is still waiting when its request is
    // cancelled.
    db.queue("Hold", new RequestData(), database -> {
      try {
        hold.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    List<String> ran = new ArrayList<>();
    RequestData cancelled = new RequestData();
    db.queue("Cancelled", cancelled, database -> ran.add("cancelled"));
    // Cancelled after queueing but before the held job releases the queue.
    cancelled.cancel();
    hold.countDown();
    // Waits on the database's close, so the list is checked only after the queue has been dealt
    // with.
    db.waitClose();
    assertEquals(new ArrayList<String>(), ran);
  }

  @Test
  public void listsTakeBackgroundChangesWhenToldAndTreesMayBeUnset() throws Exception {
    Activity activity = Robolectric.buildActivity(ViewLogActivity.class).setup().get();
    ListView list = new ListView(activity);
    TreeSynchronizer tree = new TreeSynchronizer(activity, list,
        Arrays.asList(R.layout.headline_bbc));
    // Called before any entries are set, which must not fail.
    tree.dataChanged();
    String c = "http://www.bbc.co.uk/news/c";
    tree.setTreeEntries(Arrays.asList(entry("a"), entry("b"), entry(c)));
    // Running the main looper lets the list show the three rows.
    shadowOf(Looper.getMainLooper()).idle();
    // Entries set from another thread; join ensures the call has returned, but the main looper has
    // not yet run, so the list still shows three rows.
    Thread worker = new Thread(() -> tree.setTreeEntries(Arrays.asList(entry("a"))));
    worker.start();
    worker.join();
    // A tap on the third row before the UI thread hears of the shorter list opens that row.
    list.performItemClick(null, 2, 2);
    // The click went to the third row of the list as the UI last saw it, which started an activity
    // carrying that row's url.
    assertEquals(c, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    shadowOf(Looper.getMainLooper()).idle();
    // Once the main looper runs, the list takes the one-entry change.
    assertEquals(1, list.getCount());
  }

  @Test
  public void thumbnailsAreScaledDownToAtLeastAPixel() throws Exception {
    // The bitmap is bounded to 200 by 150. A 1×1000 bitmap scales by 150 / 1000 = 0.15, so its
    // width of 0.15 is held at one pixel and its height becomes 150.
    Bitmap clamped = TestApp.get(new BitmapSizeClamper(200, 150),
        Bitmap.createBitmap(1, 1000, Bitmap.Config.ARGB_8888), new RequestData());
    assertEquals(1, clamped.getWidth());
    assertEquals(150, clamped.getHeight());
  }

  @Test
  public void bbcFilterMovesOldLivestatsArticlesToTheOlderList() {
    CategoryListEntry current = new CategoryListEntry("Current articles");
    HeadlineListEntry newest = entry("http://www.bbc.co.uk/news/1500000");
    HeadlineListEntry old = entry("http://www.bbc.co.uk/news/1000");
    HeadlineListEntry recent = entry("http://www.bbc.co.uk/news/1499999");
    current.addChild(newest);
    current.addChild(old);
    current.addChild(recent);
    CategoryListEntry older = new CategoryListEntry("Older articles");
    HeadlineListEntry oldest = entry("http://www.bbc.co.uk/news/5");
    older.addChild(oldest);
    List<AppTreeEntry> top = new ArrayList<>(Arrays.asList(current, older));

    // A feed other than livestats leaves the current list as it was.
    Publishers.PUBLISHER_BBC_UK.filter(top, URI.create("http://feeds.bbci.co.uk/news/rss.xml"));
    assertEquals(3, current.getChildren().size());

    Publishers.PUBLISHER_BBC_UK.filter(top,
        URI.create("http://feeds.bbci.co.uk/livestats/rss.xml"));
    // On livestats, /news/1000 leaves the current list while /news/1500000 and /news/1499999 stay
    // in their order.
    assertEquals(Arrays.asList(newest, recent), current.getChildren());
    // The moved entry is appended after the entries already in the older list.
    assertEquals(Arrays.asList(oldest, old), older.getChildren());
    // The moved entry is also marked seen, and the entry already in the older list is marked
    // outdated.
    assertTrue(old.isOutdated() && old.isSeen());
    assertTrue(oldest.isOutdated());
    assertFalse(recent.isOutdated());
  }

  @Test
  public void feedInfoIsSavedPerWidgetAndReadFromIntents() {
    FeedInfo itn = new FeedInfo("Sport", URI.create("http://m.itn.co.uk/sport.rss"),
        Publishers.PUBLISHER_ITN);
    // Saved under widget id 42 and read back by the same id.
    Common.updateWidgetInfo(itn, 42, app);
    FeedInfo read = Common.getFeedInfo(app, 42);
    assertEquals("Sport", read.getName());
    assertEquals(itn.getUri(), read.getUri());
    assertEquals(Publishers.PUBLISHER_ITN, read.getPublisher());
    // An id with nothing saved falls back to the name "Headlines".
    assertEquals("Headlines", Common.getFeedInfo(app, 43).getName());

    // Saving under the default feed id writes the url to the preference key feedurlm1.
    Common.updateWidgetInfo(itn, Common.DEFAULT_FEED_ID, app);
    assertEquals("http://m.itn.co.uk/sport.rss",
        PreferenceManager.getDefaultSharedPreferences(app).getString("feedurlm1", null));
    // An intent with no extras reads the default feed's saved info.
    assertEquals("Sport", Common.getFeedInfo(app, new Intent()).getName());
    // A publisher name that matches no publisher falls back to the default publisher.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("publisherm1", "Gone")
        .commit();
    assertEquals(Publishers.getDefaultPublisher(app),
        Common.getFeedInfo(app, Common.DEFAULT_FEED_ID).getPublisher());

    // The launch intent supplies the name and url, and the added "publisher" extra picks
    // PUBLISHER_ITN by name even though the url is on another host.
    FeedInfo fromIntent = Common.getFeedInfo(app, Common.getLaunchIntent(app, "World",
        "http://feeds.bbci.co.uk/news/world/rss.xml", null).putExtra("publisher", "ITN"));
    assertEquals("World", fromIntent.getName());
    assertEquals(Publishers.PUBLISHER_ITN, fromIntent.getPublisher());
  }

  /** Opens the byte cap's dialog from the settings list, as a tap would. */
  private AlertDialog openCap(PreferencesActivity settings, String key) {
    ListView list = settings.findViewById(android.R.id.list);
    // Clicks every row whose preference has the given key. If none matches, the method returns
    // whatever dialog opened last, or null.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      Object item = list.getAdapter().getItem(i);
      if (item instanceof MemorySizePreference
          && key.equals(((MemorySizePreference) item).getKey())) {
        list.performItemClick(null, i, i);
      }
    }
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void memorySizeIsShownInTheLargestUnitThatDividesIt() throws Exception {
    PreferencesActivity settings =
        Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    AlertDialog dialog = openCap(settings, "user_database_cap");
    Spinner unit = dialog.findViewById(R.id.choose_list);
    NumberPicker number = dialog.findViewById(R.id.NumberPicker);
    // The default, 2097152 bytes, is 2 MB.
    assertEquals(1, unit.getSelectedItemPosition());
    // Unit position 1 is megabytes: 2097152 = 2 × 1048576.
    assertEquals(2, number.getCurrent());

    unit.setSelection(0);
    // Position 0 is kilobytes, so 5 there saves 5 × 1024 = 5120 bytes.
    number.setCurrent(5);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Lets the confirmed write reach the preferences before they are read.
    TestApp.settle();
    assertEquals(5 * 1024, Singletons.getPreferences(app).getUserDatabaseCap());

    AlertDialog again = openCap(settings, "user_database_cap");
    // 5120 is not a multiple of 1048576, so the dialog reopens in kilobytes with 5.
    assertEquals(0, again.<Spinner>findViewById(R.id.choose_list).getSelectedItemPosition());
    assertEquals(5, again.<NumberPicker>findViewById(R.id.NumberPicker).getCurrent());

    // A cancelled edit is dropped.
    again.<NumberPicker>findViewById(R.id.NumberPicker).setCurrent(7);
    // The negative button closes the dialog without saving, so the stored 5 stays.
    again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    TestApp.settle();
    assertEquals(5, openCap(settings, "user_database_cap")
        .<NumberPicker>findViewById(R.id.NumberPicker).getCurrent());
  }

  @Test
  public void widgetPrefersUnseenThenSeenThenReadHeadlines() throws Exception {
    int id = TestApp.placeWidgets(1)[0];
    ClientHeadline noThumbnail = new ClientHeadline("No picture", URI.create(
        "http://www.bbc.co.uk/news/p"), null, null, null, null, false, false, false, false,
        Publishers.PUBLISHER_BBC_UK);
    ClientHeadline inadequate = TestApp.headline("BBC News", "http://www.bbc.co.uk/news/i");
    ClientHeadline read = flagged("Read", true, true);
    ClientHeadline seen = flagged("Seen", false, true);
    ClientHeadline unseen = flagged("Unseen", false, false);

    String[] expected = {"Unseen", "Seen", "Read"};
    // The first list puts unseen last and still shows it, past the untitled-picture and "BBC News"
    // headlines. The second must pick seen over read, and the third has only read.
    List<List<ClientHeadline>> choices = Arrays.asList(
        Arrays.asList(noThumbnail, inadequate, read, seen, unseen),
        Arrays.asList(read, seen), Arrays.asList(read));
    for (int i = 0; i < expected.length; i++) {
      List<HeadlineListEntry> entries = new ArrayList<>();
      for (ClientHeadline headline : choices.get(i)) {
        entries.add(new HeadlineListEntry(headline, Publishers.PUBLISHER_BBC_UK));
      }
      NewsWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), id, entries,
          new HashSet<>(), new RequestData());
      String title = expected[i];
      // Polled until the widget shows the title, then asserted, so a timeout still fails on the
      // title itself.
      TestApp.waitFor(() -> title.equals(TestApp.widgetText(id, R.id.Headline)));
      assertEquals(title, TestApp.widgetText(id, R.id.Headline));
    }
    // A headline another widget of the pass shows is passed over.
    List<HeadlineListEntry> avoided = Arrays.asList(
        new HeadlineListEntry(flagged("Unseen", false, false), Publishers.PUBLISHER_BBC_UK),
        new HeadlineListEntry(flagged("Other", false, false), Publishers.PUBLISHER_BBC_UK));
    // The set of strings to avoid holds "Unseen", so the next unseen headline, "Other", is shown.
    NewsWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), id, avoided,
        new HashSet<>(Arrays.asList("Unseen")), new RequestData());
    TestApp.waitFor(() -> "Other".equals(
        TestApp.widgetText(id, R.id.Headline)));
    assertEquals("Other", TestApp.widgetText(id, R.id.Headline));
  }

  /**
   * Builds a headline whose link ends in its title and that always has a thumbnail; the read and
   * seen flags go in the constructor's eighth and ninth arguments.
   */
  private static ClientHeadline flagged(String title, boolean read, boolean seen) {
    return new ClientHeadline(title, URI.create("http://www.bbc.co.uk/news/" + title),
        URI.create("http://news.bbcimg.co.uk/media/images/1004.png"), null, null, null, false,
        read, seen, false, Publishers.PUBLISHER_BBC_UK);
  }

  @Test
  public void backgroundRefreshWaitsUntilDueAndAlertsOnce() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("uk_edition", true)
        .commit();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // An interactive start forces a refresh and, with breaking news on by default, posts a
    // notification that the next line waits for.
    Robolectric.buildService(UpdateService.class, new Intent().putExtra("interactive", true))
        .create().startCommand(0, 1);
    TestApp.waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
    long refreshed = Singletons.getPreferences(app).getLastRefreshedTime();
    assertTrue(refreshed > 0);
    // Smart lowering doubles the screen-off wait after each refresh.
    assertEquals(refreshed + 2 * 900000, lastWakeAt());

    // A start straight after a refresh is not due, so the last refresh time stays the same.
    Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 2);
    assertEquals(refreshed, Singletons.getPreferences(app).getLastRefreshedTime());

    // Due again: the notifications are reset, and the breaking item, alerted once, is not posted
    // again.
    Singletons.getPreferences(app).setLastRefreshedTime(refreshed - 3600001);
    Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 3);
    long again = Singletons.getPreferences(app).getLastRefreshedTime();
    assertTrue(again >= refreshed);
    // The second refresh in a row doubles the wait again, from 2 to 4 base intervals.
    assertEquals(again + 4 * 900000, lastWakeAt());
    // Several settles let the refresh's pending work finish before the notification list is
    // checked.
    for (int i = 0; i < 4; i++) {
      TestApp.settle();
    }
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

    // However many refreshes run in a row, the wait stays at the screen-on frequency's cap.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("breaking_news_notifications", false).commit();
    // Thirty-two forced refreshes in a row; the check below shows the wait still at 4 intervals,
    // not doubled further.
    for (int i = 0; i < 32; i++) {
      Singletons.getPreferences(app).setLastRefreshedTime(1);
      Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 4);
    }
    // A refresh one second old is not due, so the time is kept and only the wake is rescheduled.
    long recent = System.currentTimeMillis() - 1000;
    Singletons.getPreferences(app).setLastRefreshedTime(recent);
    Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 5);
    assertEquals(recent, Singletons.getPreferences(app).getLastRefreshedTime());
    assertEquals(recent + 4 * 900000, lastWakeAt());

    // With no widgets placed and nothing to fetch in the background, the next refresh is still
    // scheduled.
    Singletons.getPreferences(app).setLastRefreshedTime(1);
    // The start with nothing to fetch still records a refresh time and schedules a wake 4
    // intervals after it.
    Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 6);
    long idle = Singletons.getPreferences(app).getLastRefreshedTime();
    assertEquals(idle + 4 * 900000, lastWakeAt());
  }

  @Test
  public void backgroundRefreshPreCachesArticlesWhenSet() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("uk_edition", true)
        .putBoolean("download_in_background", true)
        .putBoolean("breaking_news_notifications", false).commit();
    Robolectric.buildService(UpdateService.class, new Intent()).create().startCommand(0, 1);
    // Opened with a second argument of 1 << 22 = 4194304 to read back what the background refresh
    // stored.
    ArticleDb articles = new ArticleDb(app, 1 << 22);
    URIAndPublisher storm = TestApp.bbcUk("http://www.bbc.co.uk/news/uk-1001");
    // Polled, because the article is stored some time after the service starts; a lookup that
    // throws counts as not there yet.
    TestApp.waitFor(() -> {
      try {
        return TestApp.get(articles, storm, new RequestData()) != null;
      } catch (Exception e) {
        return false;
      }
    });
    // The cached article's source is the m. address, though it was asked for by the www one.
    assertEquals(URI.create("http://m.bbc.co.uk/news/uk-1001"),
        TestApp.get(articles, storm, new RequestData()).getSource());
  }

  private long lastWakeAt() {
    long wakeAt = 0;
    // Scans every started service and keeps the wakeAt extra of the last SleepWakeService start,
    // so the latest scheduling wins; it is 0 if there was none.
    for (Intent started : shadowOf(app).getAllStartedServices()) {
      if (SleepWakeService.class.getName().equals(started.getComponent().getClassName())) {
        wakeAt = started.getLongExtra("wakeAt", 0);
      }
    }
    return wakeAt;
  }
}
