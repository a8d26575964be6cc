package net.talnerix.newswidget;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

/**
 * The tab set depends on the multi-sources preference, so there are two or three tabs. The
 * headlines tab is always added last.
 */
public class MainTabActivity extends TabActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);

		Intent intentSource = getIntent();

		int tabCount = 0;

		tabHost.setup();
		TabHost.TabSpec spec;

		FeedInfo feedInfo = Common.getFeedInfo(this, getIntent());

		Preferences preferences = Singletons.getPreferences(this);

		if (preferences.isMultiSources()) {
			spec = tabHost.newTabSpec("Publishers");
			spec.setContent(new Intent(getIntent()).setClass(this,
					PublisherActivity.class));
			spec.setIndicator("Publishers");
			tabHost.addTab(spec);
			// tabCount is 3 with the Publishers tab and 2 without, so the final setCurrentTab
			// picks index 2 or 1. Either way it lands on the headlines tab.
			tabCount++;
		}

		spec = tabHost.newTabSpec("Feeds");
		Intent intent = new Intent(getIntent());
		intent.putExtra("publisher", feedInfo.getPublisher().toString());
		spec.setContent(intent.setClass(this, SelectFeedPreset.class));
		spec.setIndicator("Feeds");
		tabHost.addTab(spec);
		tabCount++;

		spec = tabHost.newTabSpec("Headlines");

		spec.setContent(new Intent(intentSource).setClass(this,
				HeadlinesActivity.class));
		// This tab is labelled with the feed's name, not a fixed string like the other tabs.
		spec.setIndicator(feedInfo.getName());
		tabHost.addTab(spec);
		tabCount++;

		// Select the last tab
		tabHost.setCurrentTab(tabCount - 1);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
				final Context context = this;

				MenuItem settings = menu.add(getText(R.string.about));
				settings.setIcon(R.drawable.ic_menu_info_details);
				settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent i = new Intent(context, About.class);
						i.putExtra("feedUrl", Common
								.getFeedInfo(context, getIntent()).getUri().toString());
						context.startActivity(i);
						// Returning false leaves the click unconsumed, so other menu handling can
						// still run.
						return false;
					}
				});

		return super.onCreateOptionsMenu(menu);
	}

}
