package net.talnerix.newswidget;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  @Test
  public void everyScreenStarts() {
    Class<?>[] screens = {MainTabActivity.class, HeadlinesActivity.class, Browser.class,
        SelectFeedPreset.class, PublisherActivity.class, PreferencesActivity.class,
        ViewLogActivity.class, SelectFeed.class, About.class, Help.class};
    for (Class<?> screen : screens) {
      Intent intent = new Intent().putExtra("url", "http://www.bbc.co.uk/news/x");
      Activity a = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
      ShadowLooper.idleMainLooper();
      assertNotNull(a.getWindow().getDecorView());
    }
  }
}
