/*
 * Builds the settings screen from an XML resource and wires click actions onto specific keys: feed
 * selection, log viewing, log mailing and a download-counter reset. Picking a feed starts
 * SelectFeedPreset for a result. onActivityResult then saves the chosen feed against the widget id
 * taken from the launching intent. Each time the activity stops, it starts UpdateService.
 */
package net.talnerix.newswidget;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import java.util.Date;

/**
 * Settings screen. An optional "widgetId" extra, DEFAULT_FEED_ID when absent, decides whether the
 * feed choice applies to one widget or to the default.
 */
public class PreferencesActivity extends PreferenceActivity {
	private static final String TAG = "net.talnerix.newswidget.PreferencesActivity";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns without changing any widget's feed.
		if (resultCode == RESULT_OK) {
			FeedInfo feedDescription = Common.getFeedInfo(this, data);

			Common.updateWidgetInfo(feedDescription,
					getIntent().getIntExtra("widgetId", Common.DEFAULT_FEED_ID),
					this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		PreferenceScreen prefScreen = getPreferenceScreen();

		// The cast requires the "widget_program" entry in the XML to be a PreferenceScreen; a
		// missing entry or another type fails here.
		PreferenceScreen feedPreference = (PreferenceScreen) prefScreen.findPreference("widget_program");
		int widgetId = getIntent().getIntExtra("widgetId", Common.DEFAULT_FEED_ID);

		if (widgetId == Common.DEFAULT_FEED_ID) {
			feedPreference.setTitle("Change default feed");
		} else {
			feedPreference.setTitle("Change widget feed");
		}

		feedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Toast.makeText(PreferencesActivity.this, "Select feed", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(PreferencesActivity.this, SelectFeedPreset.class);
				intent.setAction(Intent.ACTION_PICK);
				startActivityForResult(intent, 0);
				// Returning false leaves the click unconsumed, so the framework's default handling
				// still runs.
				return false;
			}
		});

		Preference.OnPreferenceClickListener showLogAction = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(PreferencesActivity.this, ViewLogActivity.class));
				return false;
			}
		};

		prefScreen.findPreference("view_log").setOnPreferenceClickListener(
				showLogAction);

		Preference.OnPreferenceClickListener mailLogAction = new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LogBack.mailLog(PreferencesActivity.this);
				return false;
			}
		};

		prefScreen.findPreference("mail_log").setOnPreferenceClickListener(
				mailLogAction);

		final DownloadMeter downloadMeter = Singletons.getDownloadMeter();
		Date since = downloadMeter.getSince();
		long now = new Date().getTime();
		long sinceResetMillisecondsAgo = now - since.getTime();
		// Integer division truncates; for example, 125000 ms elapsed gives 2 minutes.
		long sinceResetMinutesAgo = sinceResetMillisecondsAgo / 60000L;

		Preference counter = prefScreen.findPreference("reset_counter");
		// The counter row is optional; when it is absent, the usage summaries below are not filled
		// in either.
		if (null != counter) {
			counter.setSummary("Last reset " + since.toLocaleString() +
					" (" + sinceResetMinutesAgo + " minutes ago)");
			Preference.OnPreferenceClickListener resetCounterAction = new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					downloadMeter.reset();
					// The screen closes right after the reset, rather than keep showing summaries
					// computed before it.
					finish();
					return false;
				}
			};
			counter.setOnPreferenceClickListener(resetCounterAction);

			prefScreen.findPreference("background_usage").setSummary(
					downloadMeter.getBackgroundUsage() + " bytes");

			prefScreen.findPreference("attended_usage").setSummary(
					downloadMeter.getAttendedUsage() + " bytes");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This also runs when the feed picker or log viewer covers this screen, not only when the
		// user leaves settings.
		startService(new Intent(getApplicationContext(), UpdateService.class));
	}
}
