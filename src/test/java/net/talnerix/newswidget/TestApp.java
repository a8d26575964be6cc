package net.talnerix.newswidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.treeviewsync.TreeSynchronizer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import stubs.NewsSites;

/**
 * Test helpers: a fresh app on the news sites stand-in, and waiting for the app's background work.
 */
@SuppressWarnings("unchecked")
final class TestApp {
  private TestApp() {
  }

  /**
   * Starts the stand-in and drops the app's process-wide singletons, which Robolectric keeps from
   * one test's application to the next, as a new process would.
   */
  static Application fresh() throws Exception {
    NewsSites.start();
    for (Class<?> c : new Class<?>[] {Singletons.class, Common.class, SelectFeed.class}) {
      for (Field field : c.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
            && !field.getType().isPrimitive() && !field.getType().equals(Map.class)) {
          field.setAccessible(true);
          field.set(null, null);
        }
      }
    }
    Field focused = ApplicationActivity.class.getDeclaredField("focusedActivities");
    focused.setAccessible(true);
    ((Map<?, ?>) focused.get(null)).clear();
    return RuntimeEnvironment.getApplication();
  }

  /** Runs the main looper, where background work reports, until done or 30 s pass. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits a little for background work that has no visible end, such as database writes. */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  /**
   * Asks the source for the parameter's resource and waits for the answer: the result, or the
   * error thrown.
   */
  static <R, P> R get(ResourceSource<R, P> source, P parameter, RequestData requestData)
      throws Exception {
    Object[] answer = new Object[1];
    source.getResource(parameter, requestData, new Receiver<R>() {
      public void receive(R value) {
        answer[0] = value == null ? Void.TYPE : value;
      }

      public void error(ReceiverException e) {
        answer[0] = e;
      }
    });
    waitFor(() -> answer[0] != null);
    if (answer[0] instanceof ReceiverException) {
      throw (ReceiverException) answer[0];
    }
    return answer[0] == Void.TYPE ? null : (R) answer[0];
  }

  static URIAndPublisher bbcUk(String uri) {
    return new URIAndPublisher(URI.create(uri), Publishers.PUBLISHER_BBC_UK);
  }

  /** A headline as a feed would give it, with a thumbnail the stand-in has. */
  static ClientHeadline headline(String title, String link) {
    return new ClientHeadline(title, URI.create(link),
        URI.create("http://news.bbcimg.co.uk/media/images/1004.png"), null, "About "
        + title, null, false, false, false, false, Publishers.PUBLISHER_BBC_UK);
  }

  /** A ContextMenu that records its items as the given menu does. */
  static ContextMenu contextMenu(RoboMenu menu) {
    return (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
        new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> method.invoke(menu, args));
  }

  /** Clicks the menu's item of this title. */
  static void click(RoboMenu menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      if (title.contentEquals(menu.getItem(i).getTitle())) {
        ((RoboMenuItem) menu.getItem(i)).click();
        return;
      }
    }
    throw new AssertionError("No menu item " + title);
  }

  /** The text a placed widget shows in the view of this id. */
  static String widgetText(int widgetId, int viewId) {
    AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    return shadowOf(manager).getViewFor(widgetId).<TextView>findViewById(viewId).getText()
        .toString();
  }

  /** Places widgets as a home screen would, and waits until each shows a headline. */
  static int[] placeWidgets(int count) throws InterruptedException {
    AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    int[] ids = shadowOf(manager).createWidgets(NewsWidgetProvider.class, R.layout.news_widget,
        count);
    for (int id : ids) {
      waitFor(() -> !widgetText(id, R.id.Headline).isEmpty());
    }
    return ids;
  }

  /** The headline rows of a headline tree, in order. */
  static List<HeadlineListEntry> headlines(Headlines headlines) {
    List<HeadlineListEntry> list = new ArrayList<>();
    for (HeadlineListEntry entry : Common.filtered(TreeSynchronizer.flattened(
        headlines.getEntries()))) {
      list.add(entry);
    }
    return list;
  }

  /** The options menu the activity makes, with the item of this title clicked. */
  static RoboMenu clickMenu(Activity activity, String title) {
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    click(menu, title);
    return menu;
  }

  /**
   * The texts the list shows, one a row: each row's first visible non-empty TextView, passing
   * over the new marker.
   */
  static List<String> rows(ListView list) {
    List<String> rows = new ArrayList<>();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      rows.add(String.valueOf(firstText(adapter.getView(i, null, list))));
    }
    return rows;
  }

  static CharSequence firstText(View view) {
    if (view instanceof TextView && ((TextView) view).length() > 0
        && view.getVisibility() == View.VISIBLE && view.getId() != R.id.NewText) {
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
