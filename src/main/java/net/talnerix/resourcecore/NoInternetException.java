/*
 * Receiver error for connectivity failures; StreamAndSizeToString raises it on socket timeouts.
 */
package net.talnerix.resourcecore;

public class NoInternetException extends ReceiverException {
    public NoInternetException(Exception e) {
        super(e);
    }

    public NoInternetException(String s) {
        super(s);
    }

    public NoInternetException() {
    }
}
