/*
 * Shows the lines held in the log database as a list, one entry per line, in the order they
 * arrive. onCreate builds a ListSynchronizer over the layout's list view before the base class
 * setup runs. refresh, an ApplicationActivity override, fetches every line through a
 * ResourceSource and hands the resulting entries to that synchronizer.
 */
package net.talnerix.newswidget;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.talnerix.androidcommon.AlertingReceiver;
import net.talnerix.listviewsync.ListSynchronizer;
import net.talnerix.resourcecore.ProgressProfile;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;

/**
 * Simple message viewer.
 */
public class ViewLogActivity extends ApplicationActivity {
    /**
     * Set in onCreate, and refresh's receiver writes to it, so refresh must not deliver before
     * onCreate has run.
     */
    private ListSynchronizer listSynchronizer;

    @Override
    protected void refresh(int reason) {
        // Loads all log lines and shows one list entry per line, in the order they are received;
        // reason is not used.
        with(new ResourceSource<List<String>, Void>() {
            @Override
            public void getResource(Void input, RequestData requestData, Receiver<List<String>> receiver) {
                LogDatabase logDatabase = Singletons.getLogDatabase(ViewLogActivity.this);
                logDatabase.getLines(receiver, requestData, "GetLogs");
            }
        }, new ProgressProfile()).getResource(null, new RequestData(), new AlertingReceiver<List<String>>(this) {
            public void receive(List<String> strings) {
                List<LogLineListEntry> topLevelItems = new ArrayList<>();
                for (String string : strings) {
                    topLevelItems.add(new LogLineListEntry(string));
                }
                listSynchronizer.setEntries(topLevelItems);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.view_log);

        ArrayList<Integer> listItemLayouts = new ArrayList<>();
        listItemLayouts.add(R.layout.log_line_list_item);

        ListView listView = (ListView) findViewById(R.id.ListView);
        listSynchronizer = new ListSynchronizer(this, listView, listItemLayouts);

        // Called last, after setContentView and the synchronizer are in place.
        super.onCreate(savedInstanceState);
    }
}
