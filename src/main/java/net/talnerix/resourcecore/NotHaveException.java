/*
 * Receiver error meaning the requested item is absent, as MapStore reports on a miss.
 */
package net.talnerix.resourcecore;

import java.io.FileNotFoundException;

public class NotHaveException extends ReceiverException {
    public NotHaveException(String message) {
        super(message);
    }

    public NotHaveException(String message, FileNotFoundException e) {
        super(message, e);
    }
}
