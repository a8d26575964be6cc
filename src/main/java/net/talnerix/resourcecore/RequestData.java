/*
 * Per-request options and hooks passed down through resource sources: whether caches are used, a
 * priority, arbitrary user data, a set of cancellers and an optional progress receiver. cancel
 * fans out to every registered canceller. The progress methods forward only when a receiver is
 * set, so sources can report progress unconditionally.
 */
package net.talnerix.resourcecore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class RequestData implements Canceller {
    private static final String TAG = RequestData.class.getName();
    private static final Logger log = Logger.getLogger(TAG);

    private boolean cache = true;
    private Set<Canceller> cancellers = new HashSet<>();
    private ProgressReceiver progressReceiver;
    private int priority = 0;
    /**
     * The copy constructor does not carry this map over, so a copy starts with no user data.
     */
    private Map<String, Object> userData = new HashMap<>();

    public RequestData() {
    }

    /**
     * Copying constructor in the style of Java's ArrayList class.
     * A new set is created for cancellers.
     */
    public RequestData(RequestData requestData) {
        this.progressReceiver = requestData.progressReceiver;
        this.cache = requestData.cache;
        this.priority = requestData.priority;
        // The copy shares the canceller objects but not the set, so adding or removing a canceller
        // on one copy leaves the other unchanged.
        cancellers = new HashSet<>(requestData.cancellers);
    }

    public void addCanceller(Canceller canceller) {
        if (cancellers.contains(canceller)) {
            log.info("Tried to remove canceller already present");
        }

        // Set semantics apply: adding a canceller that is already present is logged and has no
        // further effect.
        cancellers.add(canceller);
    }

    /**
     * The task is created and returned even without a progress receiver, so callers can pass it to
     * update and complete either way.
     */
    public ProgressTask beginProgressTask(String name, String type) {
        ProgressTask progressTask = new ProgressTask(name, type);
        if (progressReceiver != null) {
            progressReceiver.beginProgressTask(progressTask);
        }
        return progressTask;
    }

    @Override
    public void cancel() {
        // Iterates over a snapshot, so a canceller may remove itself or others from the set while
        // cancel runs.
        for (Canceller canceller : new ArrayList<>(cancellers)) {
            canceller.cancel();
        }
    }

    public void complete(ProgressTask progressTask) {
        if (progressReceiver != null) {
            progressReceiver.complete(progressTask);
        }
    }

    public int getPriority() {
        return priority;
    }

    public Object getUserData(String name) {
        return userData.get(name);
    }

    public boolean isCache() {
        return cache;
    }

    public void removeCanceller(Canceller canceller) {
        if (!cancellers.contains(canceller)) {
            log.info("Tried to remove canceller not present");
        }

        // Removing a canceller that is not present is logged and otherwise changes nothing.
        cancellers.remove(canceller);
    }

    public RequestData setCache(boolean cache) {
        this.cache = cache;
        return this;
    }

    public RequestData setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public RequestData setProgressReceiver(ProgressReceiver progressReceiver) {
        this.progressReceiver = progressReceiver;
        return this;
    }

    public RequestData setUserData(String key, Object data) {
        userData.put(key, data);
        return this;
    }

    public void update(ProgressTask progressTask, float progress, String message) {
        if (progressReceiver != null) {
            progressReceiver.update(progressTask, progress, message);
        }
    }
}
