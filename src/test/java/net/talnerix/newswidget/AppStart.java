package net.talnerix.newswidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.NewsSites;

/**
 * The app's start under Robolectric, the host: launches the launcher activity as Android would,
 * with the news sites stand-in running, and prints what the screen and a placed widget show. Run
 * it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    NewsSites.start();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainTabActivity.class);
    MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, launch).setup().get();
    TabHost tabHost = main.findViewById(android.R.id.tabhost);
    System.out.println("Screen: " + main.getTitle());
    for (String tag : new String[] {"Publishers", "Feeds", "Headlines"}) {
      TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tag);
      if (spec != null) {
        System.out.println("  Tab: " + shadowOf(spec).getIndicatorLabel()
            + (tag.equals(tabHost.getCurrentTabTag()) ? " (selected)" : ""));
      }
    }

    // The host's part that Robolectric's TabHost leaves out: start the selected tab's activity.
    Intent tab = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
    HeadlinesActivity headlines =
        Robolectric.buildActivity(HeadlinesActivity.class, tab).setup().get();
    ListView list = headlines.findViewById(R.id.ListView);
    TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    System.out.println("Headlines: " + headlines.getTitle());
    for (String row : TestApp.rows(list)) {
      System.out.println("  " + row);
    }

    int widgetId = TestApp.placeWidgets(1)[0];
    System.out.println("Widget " + widgetId + ": " + TestApp.widgetText(widgetId, R.id.Headline));
  }
}
