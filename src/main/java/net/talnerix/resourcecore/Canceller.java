/*
 * Callback that stops work when invoked; RequestData holds a set of these.
 */
package net.talnerix.resourcecore;

public interface Canceller {
    void cancel();
}
