package net.talnerix.newswidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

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
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    System.out.println("Headlines: " + headlines.getTitle());
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      System.out.println("  " + firstText(list.getAdapter().getView(i, null, list)));
    }

    ShadowAppWidgetManager widgets =
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    int widgetId = widgets.createWidget(NewsWidgetProvider.class, R.layout.news_widget);
    TextView widgetHeadline = widgets.getViewFor(widgetId).findViewById(R.id.Headline);
    waitFor(() -> widgets.getViewFor(widgetId).<TextView>findViewById(R.id.Headline).length() > 0);
    widgetHeadline = widgets.getViewFor(widgetId).findViewById(R.id.Headline);
    System.out.println("Widget " + widgetId + ": " + widgetHeadline.getText());
  }

  /** Runs the main looper, where the app's background work reports, until done or 30 s pass. */
  static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The text of a row: its first non-empty TextView in layout order. */
  static CharSequence firstText(View view) {
    if (view instanceof TextView && ((TextView) view).length() > 0
        && view.getVisibility() == View.VISIBLE) {
      return ((TextView) view).getText();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        CharSequence text = firstText(((ViewGroup) view).getChildAt(i));
        if (text != null) {
          return text;
        }
      }
    }
    return null;
  }
}
