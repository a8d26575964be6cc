package net.talnerix.newswidget;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URI;

import net.talnerix.androidcommon.BitmapAdapter;
import net.talnerix.androidcommon.BitmapSizeClamper;
import net.talnerix.resourcecore.Cache;
import net.talnerix.resourcecore.FilenameToUrlConnection;
import net.talnerix.resourcecore.NullResponseException;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.ResourceLink;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.resourcecore.RetrySource;
import net.talnerix.resourcecore.StreamAndSize;
import net.talnerix.resourcecore.StreamAndSizeToBytes;
import net.talnerix.resourcecore.StreamAndSizeToString;
import net.talnerix.resourcecore.UrlConnectionToStreamAndSize;
import net.talnerix.resourcecore.WeakMap;
import net.talnerix.resourceplus.QueuedResource;
import net.talnerix.resourceplus.RunnableQueue;

/**
 * Singleton manager.
 */
class Singletons {
  /**
   * Size cap passed to every connection the internet source makes: 128 * 1024 = 131072 bytes.
   */
  private static final int RESOURCE_SIZE_CAP = 128 * 1024;
  private static RunnableQueue internetQueue;
  private static UserDatabase userDatabase;
  private static ResourceSource<StreamAndSize, URI> internetSource;
  private static DownloadMeter downloadMeter;
  private static ResourceSource<Bitmap, URI> bitmapSource;
  private static ResourceSource<WebPage, URIAndPublisher> articleSource;
  private static LogDatabase logDatabase;
  private static Bitmap defaultIcon;
  private static Preferences preferences;

  /**
   * The weak map fronts the whole chain and also sits in front of the network loader. A page
   * fetched over the network is therefore seen by later lookups without reading ArticleDb again.
   */
  public static ResourceSource<WebPage, URIAndPublisher> getArticleSource(Context context) {
    if (articleSource == null) {
      WeakMap<WebPage, URIAndPublisher> weakMap = new WeakMap<WebPage, URIAndPublisher>();

      Preferences preferences = getPreferences(context);
      ResourceSource<WebPage, URIAndPublisher> articleLoader = ResourceLink.of(
          new StreamSizeAndStringToStringAndSource(new StreamAndSizeToString(null)),
          new AllFeedsUrlRewriter(getInternetSource()));
      // Lookup order is memory, then ArticleDb, then the internet queue, then memory again, then
      // the network.
      ResourceSource<WebPage, URIAndPublisher> cachedLoader = Cache.of(weakMap, articleLoader);
      ResourceSource<WebPage, URIAndPublisher> queuedLoader =
          QueuedResource.of(getInternetQueue(), cachedLoader);
      ResourceSource<WebPage, URIAndPublisher> databaseLoader = Cache.of(
          new ArticleDb(context, preferences.getArticleDatabaseCap()), queuedLoader);
      articleSource = Cache.of(weakMap, databaseLoader);
    }

    return articleSource;
  }

  /**
   * Get the image manager singleton, creating if necessary.
   * 
   * @param context Context to use.
   * @return Image manager.
   */
  public static ResourceSource<Bitmap, URI> getBitmapSource(Context context) {
    // Created once on first call; later calls ignore their context and return the same chain.
    if (bitmapSource == null) {
      Preferences preferences = getPreferences(context);

      // Decoded bitmaps are passed through BitmapSizeClamper with these bounds, 200 by 150.
      int maxWidth = 200;
      int maxHeight = 150;
      ResourceSource<Bitmap, byte[]> bitmapDecoder = ResourceLink.of(new BitmapSizeClamper(maxWidth,
          maxHeight), new BitmapAdapter());
      // Bytes are counted by ByteCounter on the download meter before they reach the JVM cache,
      // the internet queue and BitmapDb. Only the bytes are stored; decoding and clamping happen
      // after the database.
      // This local shadows the field, so the field is assigned through Singletons at the end.
      ResourceSource<Bitmap, URI> bitmapSource =
          ResourceLink.of(
              bitmapDecoder,
              Cache.of(new BitmapDb(context, preferences.getBitmapDatabaseCap()), QueuedResource.of(
                  getInternetQueue(), Cache.jvmCache(new ByteCounter(getDownloadMeter(),
                      ResourceLink.of(new StreamAndSizeToBytes(), getInternetSource()))))));

      // The field is set only once the full chain is built, so callers never see a partial chain.
      Singletons.bitmapSource = Cache.jvmCache(bitmapSource);
    }
    return bitmapSource;
  }

  /**
   * Get the internet queue singleton, creating if necessary.
   * 
   * @return Queue used for internet access.
   */
  static RunnableQueue getInternetQueue() {
    if (internetQueue == null) {
      internetQueue = new RunnableQueue("Internet Queue");
    }
    return internetQueue;
  }

  /**
   * Get the log database singleton, creating if necessary.
   * 
   * @param context Context to use.
   * @return Log database.
   */
  public static LogDatabase getLogDatabase(Context context) {
    if (logDatabase == null) {
      logDatabase = new LogDatabase(context);
    }
    return logDatabase;
  }

  /**
   * Get the internet data source singleton, creating if necessary.
   * 
   * @return Data source.
   */
  public static ResourceSource<StreamAndSize, URI> getInternetSource() {
    // Only NullResponseException asks RetrySource for another try. Every other ReceiverException
    // gets no retry, and attempts is 5.
    if (internetSource == null) {
      ResourceSource<StreamAndSize, URI> connectionSource =
          ResourceLink.of(new UrlConnectionToStreamAndSize(RESOURCE_SIZE_CAP),
              new FilenameToUrlConnection("Mozilla/5.0"));
      int attempts = 5;
      internetSource = new RetrySource<StreamAndSize, URI>(connectionSource,
          new RetrySource.ShouldRetryHandler() {

        @Override
        public boolean shouldRetry(ReceiverException e) {
          return e instanceof NullResponseException;
        }
      }, attempts);
    }
    return internetSource;
  }

  /**
   * Shared with the ByteCounter in the bitmap chain, so all metered downloads land in one meter.
   */
  static DownloadMeter getDownloadMeter() {
    if (downloadMeter == null) {
      downloadMeter = new DownloadMeter();
    }
    return downloadMeter;
  }

  /**
   * Get the user database singleton, creating if necessary.
   * 
   * @param context Context to use when creating user database.
   * @return User database.
   */
  public static UserDatabase getUserDatabase(Context context) {
    if (userDatabase == null) {
      userDatabase = new UserDatabase(context, getPreferences(context));
    }
    return userDatabase;
  }

  /**
   * Holds the application context so the singleton does not keep a service or activity context
   * alive.
   */
  static Preferences getPreferences(Context context) {
    if (preferences == null) {
      preferences = new Preferences(context.getApplicationContext());
    }
    return preferences;
  }
}
