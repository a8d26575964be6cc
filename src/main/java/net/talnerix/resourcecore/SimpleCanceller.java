/*
 * Canceller that only records that cancel was called, so work can poll isCancelled later.
 */
package net.talnerix.resourcecore;

public class SimpleCanceller implements Canceller {
    private boolean cancelled = false;

    @Override
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
