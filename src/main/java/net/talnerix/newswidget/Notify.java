/*
 * Posts breaking-news notifications for a feed's headlines, but only when notifications are
 * enabled and the app's activity is not in focus. A headline qualifies when it is not outdated, is
 * neither alerted nor seen, and has a thumbnail URL containing "breaking" or "_bn-". Each
 * notification opens the headline's article, cancels itself when tapped, and is followed by a
 * low-priority request to mark that headline alerted in the user database.
 */
package net.talnerix.newswidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.net.URI;

import net.talnerix.resourcecore.EmptyReceiver;
import net.talnerix.resourcecore.RequestData;

class Notify {
  /**
   * Posts a notification for each unalerted, unseen breaking news headline.
   */
  static void considerNotify(Context context, FeedInfo feedInfo, Iterable<HeadlineListEntry>
      headlines) {
    if (!Singletons.getPreferences(context).isNotify()) {
      return;
    }
    if (ApplicationActivity.isFocused()) {
      return;
    }

    for (HeadlineListEntry headlineListEntry : headlines) {

      if (headlineListEntry.isOutdated()) {
        continue;
      }

      ClientHeadline clientHeadline = headlineListEntry.getClientHeadline();

      if (clientHeadline.isAlerted() || clientHeadline.isSeen()) {
        continue;
      }

      URI uri = clientHeadline.getThumbnail();
      if (uri == null) {
        continue;
      }

      String thumbnailString = uri.toString();
      if (thumbnailString == null) {
        continue;
      }

      // The thumbnail URL is the only breaking-news signal checked here; for example, an image
      // path containing "_bn-" passes, while a plain story image is skipped.
      if (!(thumbnailString.contains("breaking") || thumbnailString.contains("_bn-"))) {
        continue;
      }

      Notification myNotification = new Notification();
      myNotification.icon = R.drawable.notify_bbc;
      myNotification.contentView = new RemoteViews("net.talnerix.newswidget", R.layout
          .notification);

      myNotification.contentView.setTextViewText(R.id.Title, "Breaking news: " + clientHeadline
          .getTitle());
      Intent intent = Common.getLaunchIntent(context, feedInfo.getName(), feedInfo.getUri()
          .toString(), clientHeadline.getLink().toString());
      // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so when a pending intent
      // matches an earlier one, it is given this intent's extras.
      myNotification.contentIntent = PendingIntent.getActivity(context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
      myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
      NotificationManager notificationManager = (NotificationManager) context
          .getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(intent.hashCode(), myNotification);
      Singletons.getUserDatabase(context).markAlerted(headlineListEntry.getClientHeadline()
          .getLink(), new RequestData().setPriority(4), new EmptyReceiver<Void>());
    }
  }
}
