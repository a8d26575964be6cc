package net.talnerix.resourceplus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * An implementation of a priority based queue. Lower priority has precedence.
 * 
 * @param <T>
 *            the type of job held in the queue
 */
public abstract class JobQueue<T> {
	private static final String TAG = JobQueue.class.getName();
	private final String queueName;
	private Thread executor = null;

	/**
	 * This is the entity encapsulated in a priority sub-queue
	 */
	private class JobContainer {
		private final T job;
		private final String name;

		public JobContainer(T job, String name) {
			this.job = job;
			this.name = name;
		}

		public T getAction() {
			return job;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * TreeMap keeps priorities ascending, so a walk over values reaches the lowest number, which
	 * runs first, before the others.
	 */
	private final Map<Integer, List<JobContainer>> subQueues = Collections
			.synchronizedMap(new TreeMap<Integer, List<JobContainer>>());
	private static final Logger log = Logger.getLogger(TAG);

	/**
	 * Constructs a queue.
	 * 
	 * @param queueName
	 *            the name the executing thread will take.
	 */
	public JobQueue(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * Adds an object to the queue with a suitable priority.
	 * 
	 * @param name
	 *            a name for the action - this will be used in logging so make
	 *            it informative.
	 * @param priority
	 *            the priority for this action. Numbers lower than this mean
	 *            things happen sooner.
	 * @param action
	 *            the action to be performed
	 */
	public synchronized void add(String name, int priority, T action) {
		final List<JobContainer> queue = getQueue(priority);
		final JobContainer container = new JobContainer(action, name);
		// Even priorities are queued at the back, odd priorities at the front.
		if (priority % 2 == 0) {
			queue.add(container);
		} else {
			queue.add(0, container);
		}
		startExecutor();
	}

	private void startExecutor() {
		// One executor thread runs while jobs remain. It exits once every sub-queue is empty, and
		// the next add starts a new one.
		if (executor == null) {
			executor = new Thread(queueName) {
				private boolean doHighestPriority() {
					// Walks a copy so sub-queues added meanwhile don't disturb the loop. It
					// returns after a single job, so each scan starts again from the lowest
					// priority.
					for (List<JobContainer> subqueue : new ArrayList<List<JobContainer>>(
							subQueues.values())) {
						JobContainer jobc;
						try {
							jobc = subqueue.remove(0);
						} catch (IndexOutOfBoundsException e) {
							// If an exception is thrown here then the queue is
							// known to be empty as the removal of _any_ item is
							// used to terminate. So we just continue on to the
							// next queue.
							continue;
						}
						if (jobc == null) {
							log.info("Null job found on queue");
							continue;
						}
						execute(jobc.getAction());
						return true;
					}
					return false;
				}

				@Override
				public void run() {
					onThreadStart();
					try {
						while (doHighestPriority()) {
							;
						}
					} finally {
						// Clearing the executor takes the same instance lock as add, so add sees
						// either the running thread or null; a job added after the last scan found
						// the queues empty gets a new thread from close.
						close();
					}
				}
			};
			executor.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					log.info("Uncaught exception on " + queueName);
					e.printStackTrace();
				}
			});
			executor.start();
		}
	}

	/**
	 * Cancels a job
	 * 
	 * @param job
	 *            the job to remove from the queue
	 * @return true if the job was found, false otherwise
	 */
	public synchronized boolean cancel(T job) {
		// Jobs are matched by identity, not equals, and only the first match is removed. The
		// instance lock keeps add from adding a priority meanwhile, and each sub-queue's lock keeps
		// the executor from taking a job while it is searched.
		for (Integer priority : subQueues.keySet()) {
			List<JobContainer> queue = subQueues.get(priority);
			synchronized (queue) {
				for (int index = 0; index != queue.size(); index++) {
					JobContainer container = queue.get(index);
					if (container.getAction() == job) {
						log.info("Cancelling job " + container.getName());
						queue.remove(index);
						return true;
					}
				}
			}
		}
		log.info("Was not able to cancel job " + job.toString());
		return false;
	}

	/**
	 * This runs on the terminating thread at exit.
	 */
	public void onThreadEnd() {
	}

	/**
	 * This runs on the executing thread at start up.
	 */
	public void onThreadStart() {
	}

	private synchronized void close() {
		executor = null;
		onThreadEnd();
		for (List<JobContainer> queue : subQueues.values()) {
			if (!queue.isEmpty()) {
				startExecutor();
				return;
			}
		}
	}

	/**
	 * @return List corresponding to priority, created if not yet present
	 */
	private List<JobContainer> getQueue(int priority) {
		List<JobContainer> queue = subQueues.get(priority);
		if (queue == null) {
			queue = Collections
					.synchronizedList(new ArrayList<JobContainer>());
			subQueues.put(priority, queue);
		}
		return queue;
	}

	private void log() {
		log.info(queueName);
		log.info(queueName + ": current status of queue");
		for (Integer priority : subQueues.keySet()) {
			List<JobContainer> queue = subQueues.get(priority);
			int count = queue.size();
			int index = 1;
			for (JobContainer container : queue) {
				log.info(queueName + ": " + priority + " (" + index + "/"
						+ count + ") " + container.getName());
				index++;
			}
		}
		log.info(queueName);
	}

	/**
	 * Waits for the executing thread to close.
	 */
	public void waitClose() {
		// Returns at once when no executor thread is running. The thread is read once, as it clears
		// the field itself when it ends.
		Thread executor = this.executor;
		if (executor != null) {
			try {
				executor.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This is the function that implementing classes need to provide.
	 * 
	 * @param job
	 *            the job to execute
	 */
	public abstract void execute(T job);
}
