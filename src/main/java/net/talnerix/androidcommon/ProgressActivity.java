/*
 * Activity base class that wraps resource sources so that each request reports progress to a
 * ProgressViewInterface and to the window progress bar, and is cancelled when the activity stops.
 * with() registers the request's RequestData as a canceller before the source runs. The wrapping
 * receiver removes it and hides the view on the first result or error. setProgressView must be
 * called before any progress arrives, because the updates use progressView without a null check.
 */
package net.talnerix.androidcommon;

import android.util.Log;
import android.view.Window;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.talnerix.resourcecore.AggregatingProgressReceiver;
import net.talnerix.resourcecore.Canceller;
import net.talnerix.resourcecore.ProgressProfile;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.resourcecore.SimpleProgressReceiver;
import net.talnerix.resourcecore.Value;

public abstract class ProgressActivity extends RefreshActivity {
	/**
	 * Entries are keyed by the id of the with() call, so every request through one wrapped source
	 * shares a key, and a newer request replaces the older entry.
	 */
	private final Map<Integer, Canceller> cancellers = Collections
			.synchronizedMap(new HashMap<Integer, Canceller>());
	private ProgressViewInterface progressView;
	private int id = 0;
	private static final String TAG = ProgressActivity.class.getName();

	void cancelAll() {
		// Iterates a copy so the map can change while cancellers run. The copy is taken under the
		// map's lock, as requests complete on other threads.
		HashSet<Canceller> pending;
		synchronized (cancellers) {
			pending = new HashSet<Canceller>(cancellers.values());
		}
		for (Canceller canceller : pending)
			canceller.cancel();
		cancellers.clear();
	}

	@Override
	protected void onStop() {
		// Cancelling before super.onStop stops outstanding requests once the activity is no longer
		// visible.
		cancelAll();
		super.onStop();
	}

	protected void setProgressView(ProgressViewInterface view) {
		progressView = view;
	}

	protected <A, B> ResourceSource<A, B> with(
			final ResourceSource<A, B> source, final ProgressProfile progressProfile) {
		id++;
		final int thisId = id;
		return new ResourceSource<A, B>() {
			@Override
			public void getResource(final B spec, final RequestData requestData,
					final Receiver<A> receiver) {
				// complete is set by the first result or error. Progress updates that run after
				// that are dropped.
				final Value<Boolean> complete = Value.of(false);
				final Value<StackTraceElement[]> lastStackTrace = new Value<StackTraceElement[]>(
						null);

				if (progressProfile != null) {
					AggregatingProgressReceiver aggregatingProgressReceiver = new AggregatingProgressReceiver(
							progressProfile, new SimpleProgressReceiver() {
								public void update(final float progress, final String title) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (complete.get())
												return;

											// A progress of exactly 0 marks the start of a
											// request. It shows the view with a cancel action that
											// cancels the whole request.
											if (progress == 0)
												progressView.show(new Runnable() {
													@Override
													public void run() {
														requestData.cancel();
													}
												});
											// The window progress bar runs from 0 to PROGRESS_END, so
											// 0.25 becomes 2500.
											setProgress((int) (progress * Window.PROGRESS_END));
											progressView.setProgress(progress, title);
										}
									});
								}

							});
					requestData.setProgressReceiver(aggregatingProgressReceiver);
				}
				// Registered so that onStop can cancel it through cancelAll, before the source runs,
				// so that a source that completes at once also removes it.
				cancellers.put(thisId, requestData);
				source.getResource(spec, requestData, new Receiver<A>() {
					// On a second completion, done logs the stack captured at the first one along
					// with the current stack, then returns without repeating its cleanup.
					private void done() {
						if (complete.get()) {
							for (StackTraceElement se : lastStackTrace.get())
								Log.i(TAG, se.toString());
							Thread.dumpStack();

							Log.w(TAG, "Multiple completes sent");
							return;
						}
						lastStackTrace.set(Thread.currentThread().getStackTrace());
						complete.set(true);
						cancellers.remove(thisId);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressView.hide();
							}
						});
					}

					@Override
					public void receive(A b) {
						done();
						receiver.receive(b);
					}

					@Override
					public void error(ReceiverException e) {
						done();
						receiver.error(e);
					}

				});
			}
		};
	}
}
