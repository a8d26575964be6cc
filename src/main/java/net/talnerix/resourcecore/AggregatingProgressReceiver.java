/*
 * Combines progress from a sequence of named tasks into one overall fraction for a
 * SimpleProgressReceiver. Only one task may run at a time. beginProgressTask starts a task at 0,
 * update records its fraction, and complete sets it to 1, clears the current task and adds the
 * elapsed milliseconds to the ProgressProfile. On each update, every task id known to the profile
 * is weighted by its proportion, and the weighted average is passed on to the child.
 */
package net.talnerix.resourcecore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class AggregatingProgressReceiver implements ProgressReceiver {
    private static final String TAG = AggregatingProgressReceiver.class.getName();
    private static final Logger log = Logger.getLogger(TAG);

    /**
     * Last reported fraction for each task uid. Entries are never removed, so a completed task
     * keeps counting as 1 in later averages.
     */
    private final Map<String, Float> currentProgresses = new HashMap<>();
    private final ProgressProfile profile;
    private final SimpleProgressReceiver child;
    private ProgressTask progressTask;
    private ProgressTask lastProgressType;
    /**
     * Wall-clock milliseconds when the last task completed. The value 0 means no task has
     * completed yet, which skips the gap check below.
     */
    private long endTime = 0;
    private Date timeBegun;

    public AggregatingProgressReceiver(ProgressProfile profile, SimpleProgressReceiver child) {
        this.profile = profile;
        this.child = child;

        profile.dump();
    }

    @Override
    public void beginProgressTask(ProgressTask progressTask) {
        if (progressTask == null) {
            throw new RuntimeException("Tried to set null progress task");
        }
        if (this.progressTask != null) {
            throw new RuntimeException("Tried to begin progress task (" + progressTask.getName() +
                    ") but one is already in progress (" + this.progressTask.getName() + ")");
        }
        this.progressTask = progressTask;
        timeBegun = new Date();

        // A gap of more than 250 ms between one task's completion and the next task's start is
        // logged with both task names.
        if (endTime != 0) {
            long delta = timeBegun.getTime() - endTime;
            if (delta > 250) {
                log.info("Lengthy duration " + delta + " between '" + lastProgressType.getName() +
                        "' and '" + progressTask.getName() + "'");
            }
        }

        update(progressTask, 0f, progressTask.getName());
    }

    @Override
    public void complete(ProgressTask progressType) {
        if (progressTask != progressType) {
            log.warning("Tried to complete progress task but was not in progress");
            return;
        }
        // This must run before progressTask is cleared, because update ignores any task that is
        // not the current one.
        update(progressType, 1F, "");
        progressTask = null;
        Date now = new Date();
        profile.register(progressType, now.getTime() - timeBegun.getTime());
        endTime = now.getTime();
        lastProgressType = progressType;
    }

    @Override
    public void update(ProgressTask progressType, float progress, String message) {
        if (progressTask != progressType) {
            log.warning("Tried to update a progress task that was not in progress");
            return;
        }

        String uid = progressType.getUid();
        if (currentProgresses.containsKey(uid)) {
            if (progress < currentProgresses.get(uid)) {
                log.info("Reported lower than existing progress on task, " + message);
            }
        }
        currentProgresses.put(uid, progress);
        // Example: with proportions a=0.5 and b=0.5, a finished at 1.0 and b at 0.4, the numerator
        // is 0.5+0.2=0.7 over a sum of 1.0, so the child gets 0.7. With no ids in the profile the
        // division is 0/0, which yields NaN. Fractions for ids absent from the profile are stored
        // but never weighted.
        float sum = 0f;
        float numerator = 0f;
        for (String progressTypeId : profile.getIds()) {
            float proportion = profile.getProportion(progressTypeId);
            sum += proportion;
            if (currentProgresses.containsKey(progressTypeId)) {
                numerator += proportion * currentProgresses.get(progressTypeId);
            }
        }
        child.update(numerator / sum, message);
    }
}
