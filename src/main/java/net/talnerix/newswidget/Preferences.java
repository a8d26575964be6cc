/*
 * Wraps the app's default SharedPreferences, turning string-resource keys and defaults into typed
 * reads and writes. Numeric and boolean settings both go through private helpers that look up the
 * key text and parse the default text as a long from resources. Booleans treat any nonzero default
 * as true. The refresh time, last version and zoom level are also written back, each write
 * committing synchronously. Most getters resolve key text through the context on every call, so
 * the context must stay usable for the object's whole life.
 */
package net.talnerix.newswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class Preferences {

	/**
	 * The zoom key is a literal rather than a resource string, so it is not tied to the settings
	 * XML keys.
	 */
	private static final String ZOOM_KEY = "net.talnerix.newswidget.zoomlevel";

	/**
	 * Kept so that key and default strings can be resolved from resources on each call rather than
	 * cached.
	 */
	Context context;

	/**
	 * Resolved once in the constructor; every read and write in this class goes through this same
	 * store.
	 */
	SharedPreferences defaultSharedPreferences;

	public Preferences(Context context) {
		this.context = context;

		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				context);
	}

	public long getArticleDatabaseCap() {
		return getLongPreference(R.string.article_database_cap_key,
				R.string.article_database_cap_default);
	}

	public long getBitmapDatabaseCap() {
		return getLongPreference(R.string.bitmap_database_cap_key,
				R.string.bitmap_database_cap_default);
	}

	public long getLastRefreshedTime() {
		String key_refreshed_time = context.getText(R.string.refreshed_time_key)
				.toString();
		// Returns 0 until setLastRefreshedTime has stored a value.
		return defaultSharedPreferences.getLong(key_refreshed_time, 0);
	}

	public long getLogDatabaseCap() {
		return getLongPreference(R.string.log_database_cap_key,
				R.string.log_database_cap_default);
	}

	/**
	 * The default resource text must parse as a long, or Long.parseLong throws
	 * NumberFormatException; for example, a default text of "50" yields 50 whenever the key is
	 * absent.
	 */
	private long getLongPreference(int keyId, int defaultId) {
		long defaultValue = Long.parseLong(context.getText(defaultId).toString());
		String key = context.getText(keyId).toString();
		return defaultSharedPreferences.getLong(key, defaultValue);
	}

	public long getMaximumHeadlines() {
		return getLongPreference(R.string.maximum_headlines_key,
				R.string.maximum_headlines_default);
	}

	public long getUpdateFrequencyScreenOff() {
		return getLongPreference(R.string.update_frequency_screen_off_key,
				R.string.update_frequency_screen_off_default);
	}

	public long getUpdateFrequencyScreenOn() {
		return getLongPreference(R.string.update_frequency_screen_on_key,
				R.string.update_frequency_screen_on_default);
	}

	public long getUserDatabaseCap() {
		return getLongPreference(R.string.user_database_cap_key,
				R.string.user_database_cap_default);
	}

	/**
	 * Boolean defaults are stored as numeric text too: "0" gives false, any other number such as
	 * "1" gives true, and non-numeric text throws NumberFormatException.
	 */
	private boolean isBoolPreference(int keyId, int defaultId) {
		long defaultValue = Long.parseLong(context.getText(defaultId).toString());
		String key = context.getText(keyId).toString();
		return defaultSharedPreferences.getBoolean(key, defaultValue != 0);
	}

	public boolean isCacheAheadInApplication() {
		return isBoolPreference(R.string.cache_ahead_in_application_key,
				R.string.cache_ahead_in_application_default);
	}

	public boolean isCacheWidgetArticles() {
		return isBoolPreference(R.string.cache_widget_articles_key,
				R.string.cache_widget_articles_default);
	}

	public boolean isDownloadInBackground() {
		return isBoolPreference(R.string.download_in_background_key,
				R.string.download_in_background_default);
	}

	public boolean isJumpToUnseenArticles() {
		return isBoolPreference(R.string.jump_to_unseen_articles_key,
				R.string.jump_to_unseen_articles_default);
	}

	public boolean isMultiSources() {
		return isBoolPreference(R.string.multi_sources_key,
				R.string.multi_sources_default);
	}

	public boolean isNotify() {
		return isBoolPreference(R.string.breaking_news_notifications_key,
				R.string.breaking_news_notifications_default);
	}

	public boolean isOverrideVolumeButtons() {
		return isBoolPreference(R.string.volume_controls_page_up_and_down_key,
				R.string.volume_controls_page_up_and_down_default);
	}

	public boolean isSmartLowerUpdates() {
		return isBoolPreference(R.string.smart_lower_updates_key,
				R.string.smart_lower_updates_default);
	}

	public boolean isUsePhoneBrowser() {
		return isBoolPreference(R.string.use_phone_browser_key,
				R.string.use_phone_browser_default);
	}

	public boolean isZoomEnabled() {
		return isBoolPreference(R.string.zoom_enabled_key,
				R.string.zoom_enabled_default);
	}

	public void setLastRefreshedTime(long lastRefreshed) {
		SharedPreferences.Editor editor = defaultSharedPreferences.edit();
		String key_refreshed_time = context.getText(R.string.refreshed_time_key)
				.toString();
		editor.putLong(key_refreshed_time, lastRefreshed);
		// commit writes synchronously and returns only after the value is stored, unlike apply.
		editor.commit();
	}

	/**
	 * @return the useLargeText
	 */
	public boolean isLargeText() {
		return isBoolPreference(R.string.large_text_key, R.string.large_text_default);
	}

	/**
	 * @return the lastVersion
	 */
	public long getLastVersion() {
		// There are three cases. If the version key is present, its stored value is returned.
		// Otherwise, the presence of the older refresh-time key reports 1, so data from that key
		// is treated as version 1. If neither key exists, the result is -1.
		if (defaultSharedPreferences.contains(context.getText(R.string.last_version_key)
				.toString())) {
			return defaultSharedPreferences.getLong(context.getText(R.string.last_version_key)
					.toString(), -1);
		} else if (defaultSharedPreferences.contains(context
				.getText(R.string.refreshed_time_old_key).toString())) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * @param lastVersion
	 *          the lastVersion to set
	 */
	public void setLastVersion(long lastVersion) {
		SharedPreferences.Editor editor = defaultSharedPreferences.edit();
		// Writes the same key that getLastVersion checks first, so once set, this value takes
		// priority over the older-key fallback.
		editor.putLong(context.getText(R.string.last_version_key).toString(), lastVersion);
		editor.commit();
	}

	public int getZoomLevel() {
		// Returns 100 when no zoom level has been saved.
		return defaultSharedPreferences.getInt(ZOOM_KEY, 100);
	}

	public void setZoomLevel(int zoomLevel) {
		SharedPreferences.Editor editor = defaultSharedPreferences.edit();
		editor.putInt(ZOOM_KEY, zoomLevel);
		editor.commit();
	}
}
