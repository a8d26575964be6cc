/*
 * Screen listing publishers grouped under region and topic headings. onCreate registers the two
 * row layouts with a TreeSynchronizer. refresh rebuilds the whole tree from fixed publisher
 * constants on each call and hands it to the synchronizer. Headings are PublisherCategory rows,
 * each holding PublisherListEntry children.
 */
package net.talnerix.newswidget;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.talnerix.treeviewsync.TreeEntry;
import net.talnerix.treeviewsync.TreeSynchronizer;

public class PublisherActivity extends ApplicationActivity {
	private TreeSynchronizer synchronizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publishers);

		ListView lv = (ListView) findViewById(R.id.ListView);
		List<Integer> layouts = new ArrayList<Integer>();
		// Both row types built in refresh must have their layout listed here: publisher_list_item
		// for entries and category for headings, matching each row's getLayoutId.
		layouts.add(R.layout.publisher_list_item);
		layouts.add(R.layout.category);
		synchronizer = new TreeSynchronizer(this, lv, layouts);
	}

	@Override
	protected void refresh(int mode) {
		// The mode argument is ignored; every call produces the same tree.
		ArrayList<TreeEntry> rows = new ArrayList<TreeEntry>();

		PublisherCategory international = new PublisherCategory("International");
		rows.add(international);
		international.addChild(new PublisherListEntry(Publishers.PUBLISHER_BBC_INTERNATIONAL));

		PublisherCategory usa = new PublisherCategory("USA");
		rows.add(usa);
		usa.addChild(new PublisherListEntry(Publishers.PUBLISHER_YAHOO_USA));

		PublisherCategory uk = new PublisherCategory("UK");
		rows.add(uk);
		uk.addChild(new PublisherListEntry(Publishers.PUBLISHER_BBC_UK));
		uk.addChild(new PublisherListEntry(Publishers.PUBLISHER_ITN));

		PublisherCategory au = new PublisherCategory("Australia");
		rows.add(au);
		au.addChild(new PublisherListEntry(Publishers.PUBLISHER_ABC));

		PublisherCategory tech = new PublisherCategory("Technology");
		rows.add(tech);
		tech.addChild(new PublisherListEntry(Publishers.PUBLISHER_THE_REGISTER));

		synchronizer.setTreeEntries(rows);
	}
}
