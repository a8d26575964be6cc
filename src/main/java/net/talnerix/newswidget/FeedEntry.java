/*
 * Shows one feed as a list row and acts when the row is tapped. If the activity was started for
 * ACTION_PICK, a tap hands the feed's URL, name, widget id and publisher back as the result.
 * Otherwise it opens the headlines screen with the same extras. The row shows the name at once. An
 * unread count is filled in later, from a map keyed by feed URL that a background executor
 * supplies.
 */
package net.talnerix.newswidget;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import net.talnerix.resourcecore.BaseReceiver;

public class FeedEntry extends AppTreeEntry {
  private FeedDescription description;
  private BackgroundExecutor<Map<String, Integer>> getUnread;

  public FeedEntry(BackgroundExecutor<Map<String, Integer>> getUnreadCounts,
      FeedDescription description) {
    this.getUnread = getUnreadCounts;
    this.description = description;
  }

  @Override
  public boolean clicked(final Activity activity) {
    final Intent intent = new Intent();
    // The feed URL travels as the intent's action string rather than as an extra.
    intent.setAction(description.getUrl());
    intent.putExtra("feedName", description.getName());
    // The widget id is passed on from the launching intent, or DEFAULT_FEED_ID when that intent
    // has none.
    intent.putExtra("widgetId",
        activity.getIntent().getIntExtra("widgetId", Common.DEFAULT_FEED_ID));
    intent.putExtra("publisher", description.getPublisher().toString());

    if (Intent.ACTION_PICK.equals(activity.getIntent().getAction())) {
      activity.setResult(Activity.RESULT_OK, intent);
      activity.finish();
    } else {
      intent.setClass(activity, HeadlinesActivity.class);
      activity.startActivity(intent);
    }
    return true;
  }

  @Override
  public void customizeView(final View view, final Activity activity) {
    final TextView entry = (TextView) view.findViewById(R.id.text1);
    entry.setText(description.getName());
    final TextView unread = (TextView) view.findViewById(R.id.UnreadCount);
    unread.setVisibility(View.INVISIBLE);
    // The tag records the URL hash of the feed this row shows. A count that arrives late is
    // applied only if the row still carries that hash. Feeds missing from the map keep the count
    // hidden.
    unread.setTag(description.getUrl().hashCode());

    getUnread.fetchResult(new BaseReceiver<Map<String, Integer>>() {
      @Override
      public void receive(final Map<String, Integer> data) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (unread.getTag().equals(description.getUrl().hashCode())) {
              if (data.containsKey(description.getUrl())) {
                unread.setText("" + data.get(description.getUrl()));
                unread.setVisibility(View.VISIBLE);
                view.invalidate();
              }
            }
          }
        });
      }
    });
  }

  @Override
  public int getLayoutId() { return R.layout.preset_feed_list_item; }
}
