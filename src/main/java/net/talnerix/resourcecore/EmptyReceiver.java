/*
 * Receiver that discards results and handles errors through BaseReceiver.
 */
package net.talnerix.resourcecore;

public class EmptyReceiver<T> extends BaseReceiver<T> {
    @Override
    public void receive(T result) {
        // Do nothing
    }
}
