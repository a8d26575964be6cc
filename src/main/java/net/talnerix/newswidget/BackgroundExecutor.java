package net.talnerix.newswidget;

import java.util.ArrayList;
import java.util.List;

import net.talnerix.resourcecore.Receiver;
import net.talnerix.resourcecore.ReceiverException;

/** Holds the result of a background task and hands it to the receivers that ask for it. Make one per task. */
public class BackgroundExecutor<T> implements Receiver<T> {

	private final List<Receiver<T>> receivers = new ArrayList<Receiver<T>>();
	private T value;
	private boolean finished = false;
	private ReceiverException wasThrown = null;

	/**
	 * Fetch the result from the background task, or fetch it from future when it becomes available, or
	 * as soon as it is known the value will never become available.
	 */
	public void fetchResult(final Receiver<T> receiver) {
		// If the computation is complete, hand over the stored value or error.
		if (finished) {
			// A null wasThrown means success, even when the value itself is null.
			if (wasThrown == null)
				receiver.receive(value);
			else
				receiver.error(wasThrown);
			return;
		}

		// Receivers that arrive before completion are called once when it completes, then dropped.
		receivers.add(receiver);
	}

	public void error(ReceiverException e) {
		// Stored so that later fetchResult calls get the same error.
		wasThrown = e;
		finished = true;
		for (Receiver<T> receiver : receivers)
			receiver.error(wasThrown);
		receivers.clear();
	}

	public void receive(T value) {
		this.value = value;
		finished = true;
		for (Receiver<T> receiver : receivers)
			receiver.receive(value);
		receivers.clear();
	}
}
