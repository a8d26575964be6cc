/*
 * Callback that gets either a result or an error for one request.
 */
package net.talnerix.resourcecore;

public interface Receiver<T> {
    void error(ReceiverException e);

    void receive(T data);
}
