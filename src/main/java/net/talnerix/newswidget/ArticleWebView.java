/*
 * WebView that shows a stored article page with JavaScript off and a saved zoom level. load
 * rewrites the page's viewport tag so that the page opens at the saved zoom. It then loads the
 * page, after the publisher's HTML rewrite, with the source as an http base URL, and marks the
 * article read. finish saves the current scale back as a percentage. setPreferences has to be
 * called before load or finish, since both read preferences.
 */
package net.talnerix.newswidget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URI;

import net.talnerix.resourcecore.EmptyReceiver;
import net.talnerix.resourcecore.RequestData;

public class ArticleWebView extends WebView {
	public ArticleWebView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;

		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(false);
		settings.setBuiltInZoomControls(preferences.isZoomEnabled());
	}

	private Preferences preferences;
	/**
	 * Captured at construction, so it holds the view's starting scale. It is used to turn the
	 * saved percentage into a viewport scale.
	 */
	private float initialScale = getScale();

	public void finish() {
		float scale = getScale();
		// Stored as a whole percent, so a scale of 1.5 saves 150.
		preferences.setZoomLevel((int) (scale * 100));
	}

	public void load(final WebPage stringAndSource, final Publisher publisher, Context context, URI article) {
		final String text = stringAndSource.getString();

		post(new Runnable() {
			public void run() {
				// Renames any existing viewport tag so that it is ignored, then adds a new one
				// before </head>. With a saved zoom of 150 and an initialScale of 1.0,
				// initial-scale becomes 150 / (100 × 1.0) = 1.5.
				String html = text.replace("<meta name=\"viewport\"", "<meta name=\"ignoreviewport\"")
						.replace("</head>","<meta name='viewport' content='user-scalable=yes, initial-scale=" + preferences.getZoomLevel() / (100.0f * initialScale) + ", maximum-scale=5.0, minimum-scale=1'></head>");
				Uri.Builder builder = Uri.parse(stringAndSource.getSource().toString()).buildUpon();
				// The base URL's scheme is forced to http, whatever the source's scheme is.
				builder.scheme("http");
				String httpurl = builder.build().toString();
				loadDataWithBaseURL(httpurl, publisher.rewriteHtml(html), "text/html", "utf-8", "");
			}
		});

		Singletons.getUserDatabase(context).markRead(article, true,
				new RequestData().setPriority(Common.MARK_ARTICLE_READ_IN_BROWSER_PRIORITY),
				new EmptyReceiver<Void>());
	}
}
