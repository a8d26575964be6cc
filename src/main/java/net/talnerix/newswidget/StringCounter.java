/*
 * Wraps a string source and records each successful load on the download meter before passing the
 * string on. Each load is charged to background or attended usage, chosen by the background flag
 * in the request's user data. Errors pass through unchanged and are not counted.
 */
package net.talnerix.newswidget;

import android.util.Log;

import java.net.URI;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;

public class StringCounter implements ResourceSource<String, URI> {
  protected static final String TAG = ResourceSource.class.getName();

  private DownloadMeter downloadMeter;

  private ResourceSource<String, URI> source;

  public StringCounter(DownloadMeter downloadMeter, ResourceSource<String, URI> source) {
    this.downloadMeter = downloadMeter;
    this.source = source;
  }

  @Override
  public void getResource(final URI parameter, final RequestData request,
      final Receiver<String> receiver) {
    // A new receiver per request keeps both the URI and the request, so the charge uses the flag
    // of the request that made this load.
    source.getResource(parameter, request, new Receiver<String>() {

      @Override
      public void error(ReceiverException e) {
        receiver.error(e);
      }

      @Override
      public void receive(String data) {
        // The amount charged is the char count of the decoded string. A 500-character page adds
        // 500, as does the logged "bytes" figure.
        int length = data.length();
        Object o = request.getUserData(Common.BACKGROUND_KEY);
        // A missing flag counts as attended. A non-Boolean value under BACKGROUND_KEY makes the
        // cast throw ClassCastException.
        boolean background = o != null && (Boolean) o;

        if (background) {
          Log.i(TAG, "Background load: " + parameter.toString() + "=" + length + " bytes");
          downloadMeter.addBackgroundUsage(length);
        } else {
          Log.i(TAG, "Application load: " + parameter.toString() + "=" + length + " bytes");
          downloadMeter.addAttendedUsage(length);
        }

        receiver.receive(data);
      }
    });
  }

}
