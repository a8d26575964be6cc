package net.talnerix.newswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TabHost;

import java.net.URI;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One test a job, each run from its start on the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private static final String UK_FEED = "http://feeds.bbci.co.uk/news/rss.xml?edition=uk";
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = TestApp.fresh();
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("uk_edition", true)
        .commit();
  }

  private HeadlinesActivity openHeadlines(Intent intent) throws Exception {
    HeadlinesActivity activity =
        Robolectric.buildActivity(HeadlinesActivity.class, intent).setup().get();
    ListView list = activity.findViewById(R.id.ListView);
    TestApp.waitFor(() -> TestApp.rows(list).size() > 1);
    return activity;
  }

  @Test
  public void mainScreenShowsFeedTabsAndOpensAbout() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("multi_sources", true)
        .commit();
    Common.updateWidgetInfo(new FeedInfo("Top Stories", URI.create(UK_FEED),
        Publishers.PUBLISHER_BBC_UK), Common.DEFAULT_FEED_ID, app);
    MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
    TabHost tabHost = main.findViewById(android.R.id.tabhost);

    assertEquals(2, tabHost.getCurrentTab());
    assertEquals("Headlines", tabHost.getCurrentTabTag());
    assertEquals("Top Stories",
        shadowOf(shadowOf(tabHost).getSpecByTag("Headlines")).getIndicatorLabel());
    assertNotNull(shadowOf(tabHost).getSpecByTag("Publishers"));

    TestApp.clickMenu(main, "About");
    Intent about = shadowOf(main).getNextStartedActivity();
    assertEquals(About.class.getName(), about.getComponent().getClassName());
    assertEquals(UK_FEED, about.getStringExtra("feedUrl"));
  }

  @Test
  public void headlinesAreFetchedStoredAndListed() throws Exception {
    HeadlinesActivity activity = openHeadlines(new Intent());
    List<String> rows = TestApp.rows(activity.findViewById(R.id.ListView));
    assertEquals("Current articles", rows.get(0));
    assertEquals("Storm closes schools across the north", rows.get(1));
    assertEquals(6, rows.size());
  }
}
