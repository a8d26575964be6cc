/*
 * Opens an HTTP connection on a worker thread, following 301 and 302 redirects and retrying both
 * the connect and the stream open. It then hands the input stream and its reported length to the
 * receiver, or passes it one error. The calling thread waits up to OPERATION_TIME_OUT_MILLISECONDS
 * and reports a time-out itself. Both sides check and set the shared finished flag before
 * reporting, so the later side normally stays silent. A canceller registered with the request sets
 * the interrupted flag, which the worker checks between attempts.
 */
package net.talnerix.resourcecore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class UrlConnectionToStreamAndSize implements
		ResourceSource<StreamAndSize, HttpURLConnection> {
	/**
	 * Redirects use up these attempts as well as failed connects, so a chain of ten redirects ends
	 * the loop.
	 */
	private static final int CONNECTION_ATTEMPTS = 10;
	private static final int OPEN_ATTEMPTS = 10;
	/**
	 * Largest reported content length accepted; a larger one ends in a ReceiverException.
	 */
	private final int cap;
	private static final long OPERATION_TIME_OUT_MILLISECONDS = 15000L;
	/**
	 * Connect and read time-out, set again on every redirect target.
	 */
	private static final int TIME_OUT_MILLISECONDS = 5000;

	public UrlConnectionToStreamAndSize(int cap) {
		this.cap = cap;
	}

	@Override
	public void getResource(final HttpURLConnection urlConnection,
			final RequestData request,
			final Receiver<StreamAndSize> receiver) {
		final ProgressTask progress = request
				.beginProgressTask(getClass().getName(), "Opening stream");
		// The worker's run method needs the canceller, which is only created after the thread
		// object, so it is passed through this holder.
		final Value<Canceller> canceller = Value.of();
		final Value<Boolean> finished = Value.of(false);
		// Set only by cancel; the worker returns without reporting when it sees this after a
		// failed attempt or after reading the length.
		final Value<Boolean> interrupted = Value.of(false);

		Thread worker = new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = urlConnection;
					connection.setConnectTimeout(TIME_OUT_MILLISECONDS);
					connection.setReadTimeout(TIME_OUT_MILLISECONDS);
					// Open a connection through which the remainder of the HTTP
					// conversation will be performed.
					connectionrequest: for (int attempt = 1; attempt <= CONNECTION_ATTEMPTS; ++attempt) {
						try {
							String message = (attempt == 1) ? "Connecting"
									: "Connecting (attempt " + attempt + " of "
											+ CONNECTION_ATTEMPTS + ")";
							request.update(progress, 0F, message);
							// getResponseCode sends the request, so failures here count as failed
							// attempts; any code other than 301 or 302 ends the loop.
							switch (connection.getResponseCode()) {
							case HttpURLConnection.HTTP_MOVED_PERM:
							case HttpURLConnection.HTTP_MOVED_TEMP:
								// The redirect target, read against the current address, replaces
								// the connection with the same time-outs, and the loop goes round
								// again, so each redirect uses up one of the CONNECTION_ATTEMPTS.
								URL base = new URL(connection.getURL(),
										connection.getHeaderField("Location"));
								connection = (HttpURLConnection) base
										.openConnection();
								connection.setConnectTimeout(TIME_OUT_MILLISECONDS);
								connection.setReadTimeout(TIME_OUT_MILLISECONDS);
								break;

							default:
								connection.connect();
								break connectionrequest;
							}
						} catch (IOException e) {
							// On the last attempt the exception goes to the outer handlers, which
							// map it by type.
							if (attempt == CONNECTION_ATTEMPTS) {
								throw e;
							}
							if (interrupted.get()) {
								return;
							}
							continue;
						}
					}

					InputStream stream = null;
					streamrequest: for (int attempt = 1; attempt <= OPEN_ATTEMPTS; ++attempt) {
						try {
							String message = (attempt == 1) ? "Opening stream"
									: "Opening stream (attempt " + attempt
											+ " of " + OPEN_ATTEMPTS
											+ ")";
							request.update(progress, 0.33F, message);
							stream = connection.getInputStream();
							if (stream != null) {
								break streamrequest;
							}
						} catch (IllegalStateException e) {
							// getInputStream throwing IllegalStateException is reported as no
							// internet rather than retried.
							throw new NoInternetException(e);
						} catch (IOException e) {
							if (attempt == OPEN_ATTEMPTS) {
								throw e;
							}
						}
						if (interrupted.get()) {
							return;
						}
					}
					// Reached when every attempt returned null without throwing.
					if (stream == null) {
						throw new NoInternetException(
								new NullResponseException("Null response"));
					}
					request.update(progress, 0.66F, "Calculating length");
					final int length = connection.getContentLength();
					if (interrupted.get()) {
						return;
					}
					// A length of -1, meaning the server reported none, passes these checks and is
					// handed on as it is. A stream that is not handed on is closed.
					if (length > cap) {
						stream.close();
						throw new ReceiverException("Cap size exceeded");
					}
					if (length == 0) {
						stream.close();
						throw new NoInternetException("Zero length stream");
					}
					if (length < -2) {
						stream.close();
						throw new ReceiverException("Negative length stream");
					}
					// If the caller already reported a time-out or cancellation, the stream is
					// closed rather than delivered.
					if (!finished.get()) {
						finished.set(true);
						request.complete(progress);
						receiver.receive(new StreamAndSize(stream, length));
					} else {
						stream.close();
					}
				} catch (FileNotFoundException e) {
					if (!finished.get()) {
						finished.set(true);
						request.complete(progress);
						receiver.error(new NotHaveException(urlConnection
								.getURL().toString(), e));
					}
				} catch (UnknownHostException e) {
					if (!finished.get()) {
						finished.set(true);
						request.complete(progress);
						receiver.error(new NoInternetException(e));
					}
				} catch (SocketException e) {
					if (!finished.get()) {
						finished.set(true);
						request.complete(progress);
						receiver.error(new NoInternetException(e));
					}
				} catch (SocketTimeoutException e) {
					if (!finished.get()) {
						finished.set(true);
						request.complete(progress);
						receiver.error(new NoInternetException(e));
					}
				} catch (IOException e) {
					if (!finished.get()) {
						finished.set(true);
						request.complete(progress);
						receiver.error(new ReceiverException(e));
					}
				} catch (ReceiverException e) {
					if (!finished.get()) {
						finished.set(true);
						request.complete(progress);
						receiver.error(e);
					}
				}
				// Runs after delivery or a handled error; the returns taken on interruption leave
				// the method before this line.
				request.removeCanceller(canceller.get());
			}
		};

		final Value<Boolean> cancelled = Value.of(false);
		canceller.set(new Canceller() {
			@Override
			public void cancel() {
				cancelled.set(true);
				interrupted.set(true);
				worker.interrupt();
			}
		});
		// Registered before the worker starts, so a cancel can arrive while it is connecting.
		request.addCanceller(canceller.get());

		try {
			worker.start();
			worker.join(OPERATION_TIME_OUT_MILLISECONDS);
			// If the wait ends with no result, the code takes the interruption path. For example,
			// after 15000 ms a worker still retrying leads to NoInternetException, and the
			// worker's later result finds finished set.
			if (!finished.get()) {
				throw new InterruptedException();
			}
		} catch (InterruptedException e) {
			if (!finished.get()) {
				finished.set(true);
				request.complete(progress);
				// Only a cancel sets this flag, which separates cancellation from a time-out or a
				// caller interrupt.
				if (cancelled.get()) {
					receiver.error(new CancelledException("Cancelled"));
				} else {
					receiver.error(new NoInternetException(e));
				}
			}
		}
	}
}
