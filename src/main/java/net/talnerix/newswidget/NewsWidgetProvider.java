/*
 * Refreshes home-screen news widgets. Each widget id gets a background, cache-allowing request for
 * its feed's headlines; if that fails, it retries once without the cache and then shows an error
 * layout. The headlines are filtered and one is chosen, then its thumbnail is fetched. Only when
 * the bitmap arrives are the title, feed name, click intent and image pushed to the widget. A set
 * of titles shared across one update call keeps a widget from choosing a title already taken by
 * another.
 */
package net.talnerix.newswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RemoteViews;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import net.talnerix.resourcecore.EmptyReceiver;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.treeviewsync.TreeSynchronizer;

public class NewsWidgetProvider extends AppWidgetProvider {
  private static final String TAG = NewsWidgetProvider.class.getName();

  private static void finish(AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews
      remoteViews) {
    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    Log.i(HeadlinesActivity.class.toString(), "Finished updating widget: " + appWidgetId);
  }

  public static void update(final Context context, final AppWidgetManager appWidgetManager, int[]
      appWidgetIds) {
    // Shared by every widget in this pass; a title is added once a widget settles on it, and later
    // selections in the same pass skip it.
    final HashSet<String> avoidList = new HashSet<String>();
    for (int i = appWidgetIds.length - 1; i >= 0; i--) {
      final int appWidgetId = appWidgetIds[i];
      // Each widget gets its own request: widget priority, cached data allowed, and flagged as
      // background work.
      RequestData data = new RequestData().setPriority(Common.WIDGET_DATA_PRIORITY).setCache(true)
          .setUserData(Common.BACKGROUND_KEY, true);
      Log.i("NewsWidgetProvider", "Updating " + appWidgetId);
      updateWidget(context, appWidgetManager, avoidList, appWidgetId, data);
    }
  }

  static void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final
  HashSet<String> avoidList, final int appWidgetId, final RequestData upstreamRequest) {
    final FeedInfo feedInfo = Common.getFeedInfo(context, appWidgetId);
    final Publisher publisher = feedInfo.getPublisher();
    final URIAndPublisher headlineAndPublisher = new URIAndPublisher(feedInfo.getUri(), publisher);

    Common.getHeadlineSource(context).getResource(headlineAndPublisher, upstreamRequest, new
        Receiver<Headlines>() {
          @Override
          public void receive(Headlines headlines) {
            NewsWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId,
                Common.filtered(TreeSynchronizer.flattened(headlines.getEntries())),
                avoidList, upstreamRequest);
          }

          public void error(ReceiverException exception) {
            // The second attempt uses a copy with caching turned off; its receiver still passes
            // the original cache-allowing request on to the thumbnail fetch.
            RequestData data = new RequestData(upstreamRequest);
            data.setCache(false);
            Common.getHeadlineSource(context).getResource(headlineAndPublisher, data, new
                Receiver<Headlines>() {
                  @Override
                  public void receive(Headlines headlines) {
                    NewsWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId,
                        Common.filtered(TreeSynchronizer.flattened(headlines.getEntries())),
                        avoidList, upstreamRequest);
                  }

                  @Override
                  public void error(ReceiverException exception) {
                    Log.i(TAG, "Could not update widget as could not get headlines for " + feedInfo
                        .getName());
                    NewsWidgetProvider.updateWidgetWithError(context, appWidgetManager,
                        appWidgetId, feedInfo.getPublisher());
                  }
                }
            );
          }
        }
    );
  }

  /**
   * Updates the home screen widget using data from a feed and parameters.
   */
  static synchronized void updateWidget(final Context context, final AppWidgetManager
      appWidgetManager, final int appWidgetId, Iterable<HeadlineListEntry> headlines, Set<String>
      avoidList, RequestData upstreamRequest) {
    final RemoteViews views = new RemoteViews(context.getPackageName(),
        R.layout.news_widget);
    Log.d("NewsWidgetProvider", "Have headline for widget: " + appWidgetId);

    ClientHeadline headline1 = null;
    ClientHeadline headline2 = null;
    ClientHeadline headline3 = null;
    // Walks the headlines in order and skips any with no title, a title already in avoidList, no
    // thumbnail, a title the publisher rejects, or an outdated entry. Of the rest, headline1 takes
    // the first unseen unread one and stops the walk, headline3 the first seen unread one, and
    // headline2 the first read one.
    for (HeadlineListEntry headlineListEntry : headlines) {
      ClientHeadline headline = headlineListEntry.getClientHeadline();
      if (headline.getTitle() == null) {
        // no title
        continue;
      }

      if (avoidList.contains(headline.getTitle())) {
        // already shown this one
        continue;
      }

      if (headline.getThumbnail() == null) {
        // no thumbnail
        continue;
      }

      if (headline.getPublisher().inadequateHeadline(headline.getTitle())) {
        // publisher considers the headline inadequate
        continue;
      }

      if (headlineListEntry.isOutdated()) {
        continue;
      }

      if (headline.isRead()) {
        if (headline2 == null) {
          headline2 = headline;
        }
        continue;
      }

      if (!headline.isSeen()) {
        headline1 = headline;
        break;
      }

      if (headline3 == null) {
        headline3 = headline;
      }
    }

    // Prefer an unseen headline, then a seen one, and only then a read one.
    if (headline1 == null) {
      headline1 = headline3;
    }

    // Worked case: read A followed by seen B leaves headline2 as A and headline3 as B, so B is
    // shown; add an unseen C after them and C is shown instead.
    if (headline1 != null) {
      headline2 = headline1;
    }

    // With no candidate, nothing is pushed and the widget keeps what it last showed.
    if (headline2 == null) {
      return;
    }

    final ClientHeadline headline = headline2;
    URI thumbnail = headline.getThumbnail();
    Receiver<Bitmap> imageReceiver = new Receiver<Bitmap>() {
      @Override
      public void receive(Bitmap bitmap) {
        views.setTextViewText(R.id.Headline, headline.getTitle());

        FeedInfo feedInfo = Common.getFeedInfo(context, appWidgetId);
        String categoryName = feedInfo.getName();
        views.setTextViewText(R.id.Category, categoryName);

        Intent launchIntent = Common.getLaunchIntent(context, feedInfo.getName(), feedInfo.getUri
            ().toString(), headline.getLink().toString());
        launchIntent.putExtra("widgetId", appWidgetId);
        // The request code is the launch intent's hash, and FLAG_CANCEL_CURRENT cancels a matching
        // earlier pending intent, so a click carries this intent's extras, including the widget
        // id.
        views.setOnClickPendingIntent(R.id.MainLayout, PendingIntent.getActivity(context,
            launchIntent.hashCode(), launchIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        views.setImageViewBitmap(R.id.Thumbnail, bitmap);

        // With this preference on, the chosen article is also requested at pre-cache priority; the
        // result goes to an empty receiver.
        if (Singletons.getPreferences(context).isCacheWidgetArticles()) {
          Singletons.getArticleSource(context).getResource(
              new URIAndPublisher(headline.getLink(), headline.getPublisher()),
              new RequestData().setPriority(Common.PRE_CACHED_ARTICLES_PRIORITY)
                  .setUserData(Common.BACKGROUND_KEY, true),
              new EmptyReceiver<>());
        }

        NewsWidgetProvider.finish(appWidgetManager, appWidgetId, views);
      }

      public void error(ReceiverException exception) {
        exception.printStackTrace();
        NewsWidgetProvider.updateWidgetWithError(context, appWidgetManager, appWidgetId,
            headline.getPublisher());
      }
    };

    // The widget is pushed from either the bitmap callback or its error path, whichever runs.
    Singletons.getBitmapSource(context).getResource(thumbnail, upstreamRequest, imageReceiver);
    // The title is added before this synchronized method returns, so any later selection that
    // shares the set skips it, even while the bitmap is still loading.
    avoidList.add(headline2.getTitle());
  }

  /**
   * Updates the home screen widget with an error notification.
   */
  private static synchronized void updateWidgetWithError(final Context context, final
  AppWidgetManager appWidgetManager, final int appWidgetId, Publisher publisher) {
    final RemoteViews views = new RemoteViews(context.getPackageName(),
        R.layout.news_widget);

    Log.d(TAG, "Error for widget: " + appWidgetId);

    views.setTextViewText(R.id.Headline, "Headline will be available later");
    views.setTextViewText(R.id.Category, Common.getFeedInfo(context, appWidgetId).getName());
    // A null publisher leaves the thumbnail view as the layout defines it.
    if (publisher == null) {
      Log.d(TAG, "NULL PUBLISHER");
    } else {
      views.setImageViewResource(R.id.Thumbnail, publisher.getPlaceholder());
    }
    // Unlike the success path, a click here opens the headlines screen with no article or
    // widget-id extras.
    Intent intent = new Intent(context, HeadlinesActivity.class);
    views.setOnClickPendingIntent(R.id.MainLayout, PendingIntent.getActivity(context,
        intent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
    finish(appWidgetManager, appWidgetId, views);
  }

  @Override
  public void onReceive(Context context, final Intent intent) {
    String action = intent.getAction();
    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
      // A deleted broadcast is handled here: the single id is read from the extras and passed to
      // onDeleted as a one-element array, and a missing id ends the call. Every other action goes
      // through the default dispatch.
      final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        final int[] appWidgetIds = new int[] {appWidgetId};
        this.onDeleted(context, appWidgetIds);
      }
    } else {
      super.onReceive(context, intent);
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[]
      appWidgetIds) {
    update(context, appWidgetManager, appWidgetIds);
  }
}
