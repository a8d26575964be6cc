package net.talnerix.resourceplus;

/**
 * A JobQueue implementation that executes a Runnable object
 * 
 */
public class RunnableQueue extends JobQueue<Runnable> {
	/**
	 * Create the queue.
	 * 
	 * @param queueName
	 *            the name the executing thread will take.
	 */
	public RunnableQueue(String queueName) {
		super(queueName);
	}

	/**
	 * This just runs the Runnable.
	 */
	@Override
	public void execute(Runnable runnable) {
		// Runs on the queue's single executor thread, so a long job delays every job behind it.
		runnable.run();
	}
}
