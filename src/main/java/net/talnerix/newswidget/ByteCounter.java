/*
 * Wraps a byte source and charges each successful download's size to a DownloadMeter, as
 * background usage when the request's BACKGROUND_KEY user data is Boolean true and as attended
 * usage otherwise. Failures pass straight through and are not counted.
 */
package net.talnerix.newswidget;

import android.util.Log;

import java.net.URI;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;

public class ByteCounter implements ResourceSource<byte[], URI> {
	protected static final String TAG = ByteCounter.class.getName();
	private DownloadMeter downloadMeter;

	private ResourceSource<byte[], URI> source;

	public ByteCounter(DownloadMeter downloadMeter,
			ResourceSource<byte[], URI> source) {
		this.downloadMeter = downloadMeter;
		this.source = source;
	}

	/**
	 * Counts bytes already in hand without fetching, then hands back the same array synchronously.
	 * A non-Boolean value under BACKGROUND_KEY would fail the cast.
	 */
	public void getResource(byte[] parameter, RequestData requestData,
			Receiver<byte[]> receiver) {
		int length = parameter.length;
		Object rd = requestData.getUserData(Common.BACKGROUND_KEY);
		if (rd != null && ((Boolean) rd)) {
			downloadMeter.addBackgroundUsage(length);
		} else {
			downloadMeter.addAttendedUsage(length);
		}
		receiver.receive(parameter);
	}

	@Override
	public void getResource(final URI parameter, final RequestData requestData,
			final Receiver<byte[]> receiver) {
		source.getResource(parameter, requestData, new Receiver<byte[]>() {

			@Override
			public void error(ReceiverException e) {
				receiver.error(e);
			}

			@Override
			public void receive(final byte[] data) {
				// Counting happens only after the wrapped source delivers and before the caller
				// sees the data; for example a 2048-byte body with no BACKGROUND_KEY adds 2048 to
				// attended usage.
				int length = data.length;
				Object rd = requestData.getUserData(Common.BACKGROUND_KEY);
				if (rd != null && ((Boolean) rd)) {
					Log.i(TAG, "Background load: " + parameter.toString()
							+ "=" + length + " bytes");
					downloadMeter.addBackgroundUsage(length);
				} else {
					Log.i(TAG, "Application load: " + parameter.toString() + "="
							+ length + " bytes");
					downloadMeter.addAttendedUsage(length);
				}
				receiver.receive(data);
			}
		});
	}

}
