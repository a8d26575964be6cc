/*
 * Lists the preset feeds of the publisher named in the intent's publisher extra, in a list backed
 * by a TreeSynchronizer. Each row is also given the unread counts for that publisher. An unknown
 * publisher closes the activity during creation. A failure to get the feeds shows an error whose
 * action closes the activity.
 */
package net.talnerix.newswidget;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talnerix.resourcecore.RequestData;
import net.talnerix.treeviewsync.TreeSynchronizer;

public class SelectFeedPreset extends ApplicationActivity {
    private TreeSynchronizer treeSynchronizer;

    private BackgroundExecutor<Map<String, Integer>> getUnread;

    private Publisher publisher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feeds_preset);
        try {
            publisher = Common.getPublisher(this, getIntent().getStringExtra("publisher"));
        } catch (NoPublisherException e) {
            e.printStackTrace();
            publisher = null;
            // With no publisher there is nothing to list.
            finish();
            return;
        }
        setTitle(publisher.getName());

        ListView listView = (ListView) findViewById(R.id.ListView);
        List<Integer> layouts = new ArrayList<Integer>();
        layouts.add(R.layout.preset_feed_list_item);
        // Every row uses the single layout preset_feed_list_item.
        treeSynchronizer = new TreeSynchronizer(this, listView, layouts);
    }

    @Override
    protected void refresh(int type) {
        // A new executor is created on each refresh. Every FeedEntry built below receives it, so
        // all rows share one unread-count request.
        getUnread = new BackgroundExecutor<Map<String, Integer>>();
        // Counts are requested at FEEDS_IN_FEED_SELECT_PRIORITY and are delivered into getUnread
        // rather than returned.
        Singletons.getUserDatabase(getApplicationContext()).getUnreadCounts(getUnread, publisher,
                new RequestData().setPriority(Common.FEEDS_IN_FEED_SELECT_PRIORITY));

        try {
            List<AppTreeEntry> appTreeEntries = new ArrayList<AppTreeEntry>();

            // Each FeedDescription becomes a FeedEntry, in the order that getFeeds yields them.
            for (FeedDescription feed : publisher.getFeeds(this)) {
                appTreeEntries.add(new FeedEntry(getUnread, feed));
            }

            // The whole entry list is handed over again on every refresh.
            treeSynchronizer.setTreeEntries(appTreeEntries);
        } catch (GetFeedsException e) {
            showException("Cannot get feeds", e, true, new Runnable() {
                public void run() {
                    finish();
                }
            });
            e.printStackTrace();
        }
    }
}
