/*
 * Receives begin, update and completion events for individual progress tasks.
 */
package net.talnerix.resourcecore;

public interface ProgressReceiver {
    void beginProgressTask(ProgressTask ProgressTask);

    void complete(ProgressTask ProgressTask);

    void update(ProgressTask ProgressTask, float progress, String message);
}
