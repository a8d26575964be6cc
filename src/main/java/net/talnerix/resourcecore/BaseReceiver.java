/*
 * Base receiver for subclasses that supply receive. On error it logs a cancellation's message at
 * info level, when there is one, and prints the stack trace of any other exception.
 */
package net.talnerix.resourcecore;

import java.util.logging.Logger;

public abstract class BaseReceiver<T> implements Receiver<T> {
    private static final String TAG = BaseReceiver.class.getName();
    private static final Logger log = Logger.getLogger(TAG);

    @Override
    public void error(ReceiverException exception) {
        if (exception instanceof CancelledException) {
            String message = exception.getMessage();
            if (message != null)
                log.info(message);
        } else {
            exception.printStackTrace();
        }
    }
}
