package net.talnerix.androidcommon;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;

/**
 * Each callback runs on a new thread, so the caller returns immediately and the order between
 * callbacks is not guaranteed.
 */
public class QuickReceiver<T> implements Receiver<T> {
	private QuickReceiver(final Receiver<T> original) {
		this.original = original;
	}

	private final Receiver<T> original;

	@Override
	public void error(final ReceiverException e) {
		// Ensure resources are fed to receivers off the main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				original.error(e);
			}
		});
		thread.start();
	}

	@Override
	public void receive(final T t) {
		// Ensure resources are fed to receivers off the main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				original.receive(t);
			}
		});
		thread.start();
	}

	/**
	 * The only way to create one, since the constructor is private.
	 */
	public static <T1> Receiver<T1> of(Receiver<T1> original) {
		return new QuickReceiver<T1>(original);
	}
}
