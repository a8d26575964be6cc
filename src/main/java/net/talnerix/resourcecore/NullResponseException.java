/*
 * Receiver error carrying a message about a null response.
 */
package net.talnerix.resourcecore;

public class NullResponseException extends ReceiverException {
    public NullResponseException(String message) {
        super(message);
    }
}
