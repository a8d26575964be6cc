package net.talnerix.resourceplus;

import java.security.InvalidParameterException;

import net.talnerix.resourcecore.CancelledException;
import net.talnerix.resourcecore.Canceller;
import net.talnerix.resourcecore.ProgressTask;
import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.RequestData;
import net.talnerix.resourcecore.ResourceSource;
import net.talnerix.resourcecore.Value;

/**
 * 
 * A wrapper class for ResourceSource which takes a RunnableQueue to prioritize
 * requests submitted to the source. The source is called on the queue thread.
 * 
 * @param <ReturnType>
 *            the type of resource returned
 * @param <ParameterType>
 *            the type of parameter identifying the resource
 */
public class QueuedResource<ReturnType, ParameterType> implements
		ResourceSource<ReturnType, ParameterType> {
	private final ResourceSource<ReturnType, ParameterType> source;
	private final RunnableQueue queue;

	/**
	 * The factory's type arguments are parameter then result, while the class takes result then
	 * parameter.
	 */
	public static <T1, U1> QueuedResource<U1, T1> of(RunnableQueue queue,
			ResourceSource<U1, T1> source) {
		return new QueuedResource<U1, T1>(queue, source);
	}

	private QueuedResource(RunnableQueue queue,
			ResourceSource<ReturnType, ParameterType> source) {
		if (queue == null) {
			throw new InvalidParameterException("Null queue parameter");
		}
		this.source = source;
		this.queue = queue;
	}

	@Override
	public void getResource(final ParameterType parameter,
			final RequestData request, final Receiver<ReturnType> receiver) {
		final ProgressTask progress = request.beginProgressTask(getClass()
				.getName(), "Queuing");
		final Value<Canceller> canceller = Value.of();
		// Once the job starts, queuing is over: its progress task completes and its canceller is
		// removed. From then on only the source's own cancellers apply.
		final Runnable job = new Runnable() {
			@Override
			public void run() {
				request.complete(progress);
				request.removeCanceller(canceller.get());
				source.getResource(parameter, request, receiver);
			}
		};
		canceller.set(new Canceller() {
			@Override
			public void cancel() {
				// Only a job still waiting in the queue can be cancelled here. If the executor has
				// already taken it, cancel returns false and no error is sent.
				if (queue.cancel(job)) {
					request.removeCanceller(this);
					receiver.error(new CancelledException("Cancelled "
							+ parameter));
				}
			}
		});
		request.addCanceller(canceller.get());
		// The request's priority picks the sub-queue, and lower numbers run first.
		queue.add("Getting " + parameter, request.getPriority(), job);
	}
}
