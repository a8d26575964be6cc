/*
 * Receiver error signalling that a request was cancelled, with an optional message.
 */
package net.talnerix.resourcecore;

public class CancelledException extends ReceiverException {
    public CancelledException(String s) {
        super(s);
    }

    public CancelledException() {
    }
}
