/*
 * Shows one news article, named by the launching intent's "url" extra, inside an ArticleWebView.
 * refresh fetches the page through the shared article source with a progress profile, then either
 * loads it into the web view or, for pages with an embedded player, closes and hands the URL to an
 * external viewer. The options menu opens or shares the same URL, and the volume keys can page the
 * view when the user preference allows. The web view is looked up by id each time, so every path
 * relies on setContentView having run in onCreate.
 */
package net.talnerix.newswidget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import java.net.URI;

import net.talnerix.androidcommon.URIs;
import net.talnerix.resourcecore.ProgressProfile;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;

public class Browser extends ApplicationActivity {
	/**
	 * Each add pairs a processing step name with a weight; the five weights sum to about 1.0, with
	 * the connection-to-stream step taking about 0.77 of it. The profile is handed to with()
	 * alongside the article source on every refresh.
	 */
	private static final ProgressProfile progressProfile = new ProgressProfile()
			.add(
					"net.talnerix.resourcecore.UrlConnectionToStreamAndSize",
					0.76849735)
			.add("net.talnerix.resourcecore.StreamAndSizeToString",
					0.035850495)
			.add("QueueWrite", 0.118611746)
			.add("net.talnerix.resourceplus.QueuedResource", 0.025171624)
			.add("QueueReadarticles2", 0.051868804);

	/**
	 * Becomes true once any page has been received and never goes back to false; error passes it
	 * to showError.
	 */
	private boolean showing;

	@Override
	public void finish() {
		((ArticleWebView) findViewById(R.id.webview)).finish();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		((ArticleWebView) findViewById(R.id.webview))
				.setPreferences(Singletons.getPreferences(this));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("View in browser") //
				.setIcon(R.drawable.ic_menu_view)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						// Opens the article URL in whichever app handles ACTION_VIEW.
						i.setData(Uri.parse(getIntent().getStringExtra("url")));
						startActivity(i);
						return true;
					}
				});
		menu.add("Share") //
				.setIcon(R.drawable.ic_menu_share)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, getIntent()
								.getStringExtra("url"));

						// If no app can take the share, the exception is dropped and the item
						// still reports the click as handled.
						try {
							startActivity(Intent.createChooser(share,
									"Select an action"));
						} catch (ActivityNotFoundException ex) {
						}
						return true;
					}
				});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only a new intent and a user request load the article, and only a user request bypasses the
	 * cache. Any other reason does nothing.
	 */
	protected void refresh(int request) {
		if (request == REFRESH_REASON_NEW_INTENT || request == REFRESH_REASON_USER_REQUEST) {
			// The URL is interned through URIs and the same object is used both in the request and
			// when loading the page.
			final URI articleUri = URIs.internedURI(getIntent().getStringExtra(
					"url"));

			// Falls back to the default publisher when the intent names none or an unknown one.
			final Publisher publisher = Common.getPublisher(this, getIntent());

			final ResourceSource<WebPage, URIAndPublisher> articleFetch = Singletons
					.getArticleSource(getApplicationContext());

			// Runs at ARTICLE_IN_BROWSER_PRIORITY (1); for a new intent the request allows a
			// cached page.
			with(articleFetch, progressProfile).getResource(
					new URIAndPublisher(articleUri, publisher),
					new RequestData() //
							.setPriority(Common.ARTICLE_IN_BROWSER_PRIORITY) //
							.setCache(request != REFRESH_REASON_USER_REQUEST), //
					new Receiver<WebPage>() {

						@Override
						public void error(ReceiverException e) {
							showError(e, showing);
						}

						@Override
						public void receive(WebPage data) {
							showing = true;
							// Pages containing an embedded player are not rendered here. This
							// activity closes, and the original URL goes to whatever app handles
							// ACTION_VIEW. The page arrives off the UI thread, where finishing
							// would touch the web view.
							if (data.getString().contains("embeddedPlayer_")) {
								runOnUiThread(new Runnable() {
									public void run() {
										finish();
										Intent i = new Intent();
										i.setAction(Intent.ACTION_VIEW);
										i.setData(Uri.parse(getIntent().getStringExtra(
												"url")));
										startActivity(i);
									}
								});
							} else {
								((ArticleWebView) findViewById(R.id.webview))
										.load(data, publisher,
												getApplicationContext(),
												articleUri);
							}
						}

					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The preference is read on every key event, so a change takes effect without restarting
		// the activity. Returning true consumes the volume key so the system volume stays
		// unchanged; pageDown(false) moves one page rather than jumping to the end.
		if (Singletons.getPreferences(this).isOverrideVolumeButtons()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				((WebView) findViewById(R.id.webview)).pageDown(false);
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				((WebView) findViewById(R.id.webview)).pageUp(false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume key-up events are consumed too, matching onKeyDown, so neither half of the press
		// reaches the default handling.
		if (Singletons.getPreferences(this).isOverrideVolumeButtons()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

}
