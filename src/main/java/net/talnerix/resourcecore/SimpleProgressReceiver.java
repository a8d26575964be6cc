/*
 * Takes a single overall progress fraction and message, as fed by AggregatingProgressReceiver.
 */
package net.talnerix.resourcecore;

public interface SimpleProgressReceiver {
    void update(float progress, String message);
}
