/*
 * Gathers shared helpers for the news app: request priority constants, feed and publisher lookup
 * from preferences or intents, per-widget preference storage, and the headline source. The
 * headline source either reads stored headlines from the user database or, when the request
 * disallows cache, downloads the feed, parses it as XML, stores the result and reads it back,
 * optionally pre-fetching articles and thumbnails. Per-widget settings live under a base key name
 * plus prefPostfix(widgetId), and updateWidgetInfo writes the same keys that getFeedInfo reads.
 */
package net.talnerix.newswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.talnerix.androidcommon.URIs;
import net.talnerix.listviewsync.ListEntry;
import net.talnerix.resourcecore.EmptyReceiver;
import net.talnerix.resourcecore.ProgressTask;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceLink;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.resourcecore.StreamAndSizeToString;
import net.talnerix.resourceplus.QueuedResource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class Common {
	/**
	 * Priorities are passed to RequestData.setPriority by callers across the app; several share a
	 * value, such as the read and seen marking priorities all at 4.
	 */
	static final int ARTICLE_FETCH_TO_GET_DATA_PRIORITY = 7;
	static final int ARTICLE_IN_BROWSER_PRIORITY = 1;
	static final int ARTICLE_PRE_CACHE_ON_HEADLINE_VIEW_ALL_PRIORITY = 24;
	static final int MARK_ALL_READ_PRIORITY = 4;
	static final int MARK_ARTICLE_READ_IN_BROWSER_PRIORITY = 4;
	static final int MARK_READ_PRIORITY = 4;
	static final int MARK_SEEN_PRIORITY = 4;
	static final int PRE_CACHED_ARTICLES_PRIORITY = 16;
	static final int REFRESH_READ_STATUS_PRIORITY = 4;
	static final int THUMBNAIL_ON_HEADLINE_VIEW_ALL_PRIORITY = 22;
	static final int THUMBNAIL_ON_HEADLINE_VIEW_ON_SCREEN_PRIORITY = 7;
	static final int WIDGET_DATA_PRIORITY = 10;
	static final int BACKGROUND_UPDATE_DEFAULT_FEED_PRIORITY = 20;
	static final int FEEDS_IN_FEED_SELECT_PRIORITY = 3;
	static final int HEADLINES_IN_HEADLINES_ACTIVITY_PRIORITY = 3;
	private static final int PRE_CACHED_IMAGES_PRIORITY = 16;
	private static final String TAG = Common.class.getName();
	/**
	 * Stands for the app's default feed rather than a widget; prefPostfix turns it into "m1", so
	 * its settings live under keys such as feedurlm1.
	 */
	protected static final int DEFAULT_FEED_ID = -1;

	private static final int UPDATE_WIDGET_FROM_APP_PRIORITY = 5;
	/**
	 * User-data key a request sets to Boolean true to have ByteCounter count its bytes as
	 * background usage.
	 */
	static public final String BACKGROUND_KEY = "BACKGROUND";

	public static String getExceptionString(Throwable t) {
		String exceptionTrace;
		// The stack trace is captured in memory and decoded as UTF-8; if that charset name were
		// rejected the method returns an empty string instead of throwing.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		t.printStackTrace(new PrintStream(baos));
		try {
			exceptionTrace = baos.toString("UTF8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			exceptionTrace = "";
		}
		return exceptionTrace;
	}

	public static FeedInfo getFeedInfo(Context context, int widgetId) {
		// Example: widgetId 42 reads feedname42, feedurl42 and publisher42; missing keys give the
		// name "Headlines", the default publisher's default feed, and the default publisher.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		Publisher defaultPublisher = Publishers.getDefaultPublisher(context);
		String defaultFeed = defaultPublisher.getDefaultFeed();

		Publisher publisher;
		try {
			// An unmatched stored publisher name falls back to the default publisher rather than
			// failing.
			publisher = getPublisher(context, settings.getString("publisher"
					+ prefPostfix(widgetId), defaultPublisher.toString()));
		} catch (NoPublisherException e) {
			e.printStackTrace();
			publisher = defaultPublisher;
		}

		// The stored feed URL is trimmed before interning, so surrounding whitespace saved with it
		// does not reach the URI.
		return new FeedInfo(settings.getString("feedname"
				+ prefPostfix(widgetId), "Headlines"), URIs
				.internedURI(settings.getString("feedurl"
						+ prefPostfix(widgetId), defaultFeed).trim()), publisher);
	}

	/**
	 * A feedName extra means the intent came from getLaunchIntent, whose action holds the feed
	 * URI. Otherwise the widgetId extra selects saved settings, with DEFAULT_FEED_ID when it is
	 * absent.
	 */
	public static FeedInfo getFeedInfo(Context context, Intent intent) {
		String name = intent.getStringExtra("feedName");
		if (name == null) {
			int widgetId = intent.getIntExtra("widgetId", DEFAULT_FEED_ID);
			return getFeedInfo(context, widgetId);
		}

		// Absent or unknown publisher extras yield the default publisher, as in the widget path.
		Publisher publisher = getPublisher(context, intent);
		return new FeedInfo(name, URIs.internedURI(intent.getAction()),
				publisher);
	}

	static Publisher getPublisher(Context context, Intent intent) {
		try {
			return getPublisher(context, intent.getStringExtra("publisher"));
		} catch (NoPublisherException e) {
			e.printStackTrace();
			return Publishers.getDefaultPublisher(context);
		}
	}

	/**
	 * Built on the first getHeadlineSource call and reused afterwards; the Context captured then
	 * serves every later request, whatever context later callers pass.
	 */
	private static ResourceSource<Headlines, URIAndPublisher> headlineCrawlAndFetch;

	public static ResourceSource<Headlines, URIAndPublisher> getHeadlineSource(
			final Context context) {
		if (headlineCrawlAndFetch == null) {
			XMLReader xr;
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				// Namespace awareness is set before the parser is created; a parser configuration
				// failure is rethrown unchecked because no headline source can be built without
				// it.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				xr = sp.getXMLReader();
			} catch (SAXException e) {
				throw new RuntimeException(e);
			} catch (ParserConfigurationException e) {
				throw new RuntimeException(e);
			}

			// Feeds come from the network; never resolve external entities
			try {
				xr.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				xr.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
			} catch (SAXException e) {
				// Parser does not support these features; keep its defaults
			}

			// This one XMLReader serves every parse, so swapping the handler and parsing must not
			// overlap between requests.
			headlineCrawlAndFetch = new ResourceSource<Headlines, URIAndPublisher>() {

				// Links the shared internet source with StreamAndSizeToString so a feed URI yields
				// its body as a String.
				ResourceSource<String, URI> stringFetcher = ResourceLink.of(
						new StreamAndSizeToString(null),
						Singletons.getInternetSource());

				// Feed downloads go through the internet queue; the fetched text is paired with
				// the request's publisher and then parsed into ClientHeadline objects.
				final ResourceSource<List<ClientHeadline>, URIAndPublisher> internetFetcher = QueuedResource
						.of(Singletons.getInternetQueue(),
								ResourceLink
										.of(new ResourceSource<List<ClientHeadline>, ContentAndPublisher>() {

											@Override
											public void getResource(
													ContentAndPublisher contentAndPublisher,
													RequestData requestData,
													Receiver<List<ClientHeadline>> receiver) {
												// The ParseXML progress task is completed on success
												// and on each caught failure, so it is closed before
												// the receiver hears the result.
												ProgressTask parse = requestData
														.beginProgressTask(
																"ParseXML",
																"Parse XML");

												try {
													NewsContentHandler handler = new NewsContentHandler(
															contentAndPublisher
																	.getPublisher());
													xr.setContentHandler(handler);

													// XML predefines no &pound; entity, so it is swapped
													// for the pound sign before parsing; left in, the
													// parser would reject the document as an undeclared
													// entity.
													xr.parse(new InputSource(
															new StringReader(
																	contentAndPublisher
																			.getContent()
																			.replace("&pound;",
																					"\u00a3"))));

													requestData
															.complete(parse);
													receiver.receive(handler
															.getHeadlines());
												} catch (SAXException e) {
													requestData.complete(parse);
													receiver.error(new ReceiverException(
															e));
												} catch (FactoryConfigurationError e) {
													requestData.complete(parse);
													receiver.error(new ReceiverException(
															e));
												} catch (IOException e) {
													requestData.complete(parse);
													receiver.error(new ReceiverException(
															e));
												}
											}
										},
												new ResourceSource<ContentAndPublisher, URIAndPublisher>() {

													@Override
													public void getResource(
															final URIAndPublisher parameter,
															RequestData requestData,
															final Receiver<ContentAndPublisher> receiver) {
														stringFetcher
																.getResource(
																		parameter
																				.getUri(),
																		requestData,
																		new Receiver<String>() {

																			@Override
																			public void error(
																					ReceiverException e) {
																				receiver.error(e);
																			}

																			@Override
																			public void receive(
																					String data) {
																				// Keeps the caller's publisher with the downloaded
																				// text so the parse step can build its
																				// NewsContentHandler for that publisher.
																				receiver.receive(new ContentAndPublisher(
																						data,
																						parameter
																								.getPublisher()));
																			}
																		});
													}
												}));

				@Override
				public void getResource(final URIAndPublisher parameter,
						final RequestData requestData,
						Receiver<Headlines> receiver) {

					// A cache request never touches the network; it only reads what the database
					// already holds, under the label GetHeadlinesCache.
					if (requestData.isCache()) {
						Singletons
								.getUserDatabase(context)
								.getHeadlinesFromDatabase(parameter, receiver,
										requestData, "GetHeadlinesCache");
					} else {
						getWithInternet(context, parameter, requestData,
								receiver);
					}
				}

				private void getWithInternet(final Context context,
						final URIAndPublisher values,
						final RequestData request,
						final Receiver<Headlines> receiver) {

					final Preferences preferences = Singletons
							.getPreferences(context);
					final UserDatabase userDatabase = Singletons
							.getUserDatabase(context);

					internetFetcher.getResource(values, request,
							new Receiver<List<ClientHeadline>>() {

								@Override
								public void error(ReceiverException e) {
									receiver.error(e);
								}

								@Override
								public void receive(
										final List<ClientHeadline> headlines) {
									// The downloaded list is stored first and then read back, so
									// callers receive Headlines built from the database rather
									// than the raw parse; a storage failure goes to the caller's
									// error.
									userDatabase.storeHeadlines(values,
											headlines, request,
											new Receiver<Void>() {

												@Override
												public void error(
														ReceiverException error) {
													receiver.error(error);
												}

												@Override
												public void receive(Void data) {
													userDatabase
															.getHeadlinesFromDatabase(
																	values,
																	receiver,
																	request,
																	"GetHeadlinesPostInternet");
												}
											});

									// Pre-fetching starts right after storeHeadlines is called,
									// without waiting for it to finish. Each headline's article
									// and any non-null thumbnail are requested at priority 16 with
									// an EmptyReceiver, so nothing is done here with their results
									// or errors.
									if (preferences.isDownloadInBackground()) {

										ResourceSource<WebPage, URIAndPublisher> articleSource = Singletons
												.getArticleSource(context);
										ResourceSource<Bitmap, URI> bitmapSource = Singletons
												.getBitmapSource(context);
										for (ClientHeadline headline : headlines) {
											articleSource.getResource(
													new URIAndPublisher(
															headline.getLink(),
															headline.getPublisher()),
													new RequestData()
															.setPriority(PRE_CACHED_ARTICLES_PRIORITY),
													new EmptyReceiver<WebPage>());

											URI thumb = headline.getThumbnail();
											if (thumb != null) {
												bitmapSource
														.getResource(
																thumb,
																new RequestData()
																		.setPriority(PRE_CACHED_IMAGES_PRIORITY),
																new EmptyReceiver<Bitmap>());
											}
										}
									}
								}
							});
				}
			};
		}
		return headlineCrawlAndFetch;
	}

	/**
	 * The feed URI rides in the intent action, which getFeedInfo(Context, Intent) reads back when
	 * feedName is present; FLAG_ACTIVITY_CLEAR_TOP brings an existing HeadlinesActivity forward by
	 * clearing activities above it.
	 */
	public static Intent getLaunchIntent(Context context, String feedName,
			String uri, String articleUrl) {
		Intent intent = new Intent(context, HeadlinesActivity.class);
		intent.putExtra("feedName", feedName);
		intent.setAction(uri);
		intent.putExtra("articleUrl", articleUrl);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Publisher getPublisher(Context context, String name)
			throws NoPublisherException {
		// A null name, as from an intent without a publisher extra, yields the default publisher.
		if (name == null) {
			Log.i(TAG, "Default publisher used");
			return Publishers.getDefaultPublisher(context);
		} else {
			// Matches on toString, the same form updateWidgetInfo stores; the first match wins and
			// no match throws NoPublisherException.
			for (Publisher p : Publishers.getAllPublishers()) {
				if (p.toString().equals(name)) {
					return p;
				}
			}
		}
		throw new NoPublisherException("Unidentified publisher, name was "
				+ name);
	}

	static boolean getUkEdition(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		CharSequence uk_edition_key = context.getText(R.string.uk_edition_key);

		// On first use the setting is seeded from the device time zone: a raw offset of 0, which
		// ZONE_OFFSET reports without daylight saving, stores true and any other offset stores
		// false.
		if (!settings.contains(uk_edition_key.toString())) {
			Calendar cal = Calendar.getInstance();
			int offset = cal.get(Calendar.ZONE_OFFSET);

			SharedPreferences.Editor editor = settings.edit();
			if (offset == 0) {
				editor.putBoolean(uk_edition_key.toString(), true);
			} else {
				editor.putBoolean(uk_edition_key.toString(), false);
			}
			editor.commit();
		}
		// The resource default is parsed as a number, nonzero meaning true, and applies only if
		// the key is absent when read; a non-numeric resource throws NumberFormatException.
		long ukEditionDefault = Long.parseLong(context
				.getText(R.string.uk_edition_default).toString());
		return settings.getBoolean(uk_edition_key.toString(), ukEditionDefault != 0);
	}

	static Iterable<HeadlineListEntry> filtered(
			Iterable<? extends ListEntry> adapter) {
		List<HeadlineListEntry> filtered = new ArrayList<HeadlineListEntry>();
		// Keeps only HeadlineListEntry items, in their original order, in a new list; every other
		// entry type is dropped.
		for (ListEntry headlineListEntry : adapter) {
			if (headlineListEntry instanceof HeadlineListEntry) {
				filtered.add((HeadlineListEntry) headlineListEntry);
			}
		}
		return filtered;
	}

	private static String prefPostfix(int widgetId) {
		// Minus signs are replaced in keys: -1 becomes "m1", 12 stays "12".
		return (widgetId + "").replace("-", "m");
	}

	public static void updateWidgetInfo(FeedInfo newFeed, int widgetId,
			Context context) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		// Writes the same three keys getFeedInfo reads, with the publisher stored by toString so
		// getPublisher can match it.
		editor.putString("feedurl" + prefPostfix(widgetId), newFeed.getUri()
				.toString());
		editor.putString("feedname" + prefPostfix(widgetId), newFeed.getName());
		editor.putString("publisher" + prefPostfix(widgetId), newFeed
				.getPublisher().toString());
		editor.commit();

		// The default feed has no widget to redraw, so only a toast is shown; a real widget is
		// also redrawn at priority 5, allowing cached data.
		if (widgetId == DEFAULT_FEED_ID) {
			Toast.makeText(context,
					"Changed default feed to " + newFeed.getName(),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context,
					"Changed widget feed to " + newFeed.getName(),
					Toast.LENGTH_SHORT).show();
			NewsWidgetProvider.updateWidget(context, AppWidgetManager
					.getInstance(context), new HashSet<String>(), widgetId,
					new RequestData().setPriority(UPDATE_WIDGET_FROM_APP_PRIORITY)
							.setCache(true));
		}
	}

}
