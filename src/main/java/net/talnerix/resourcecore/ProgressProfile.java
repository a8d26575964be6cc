/*
 * Holds two separate sets of per-task numbers. Fixed proportions added through add are used by
 * AggregatingProgressReceiver to weight tasks. Measured durations accumulated through register are
 * printed by dump as proportions.
 */
package net.talnerix.resourcecore;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class ProgressProfile {
    private static final String TAG = ProgressProfile.class.getName();
    private static final Logger log = Logger.getLogger(TAG);
    private final Map<String, Float> totals = new HashMap<>();
    private final Map<String, Float> knownProportions = new HashMap<>();

    public void register(ProgressTask progressTask, long period) {
        String uid = progressTask.getUid();
        // Accumulates milliseconds per uid; for example, 120 then 80 leave a total of 200.
        Float total = 0f;
        if (totals.containsKey(uid)) {
            total = totals.get(uid);
        }
        total += period;
        totals.put(uid, total);
    }

    /**
     * Logs the measured totals as a chain of add calls, each value being that task's total divided
     * by the sum. Totals a=300 and b=100 print add("a", 0.75) and add("b", 0.25), in HashMap
     * order. With no totals, only "new ProgressProfile();" is logged.
     */
    public void dump() {
        float sum = 0;
        for (Float value : totals.values()) {
            sum += value;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("new ProgressProfile()");
        for (String key : totals.keySet()) {
            sb.append(".add(\"");
            sb.append(key);
            sb.append("\", ");
            sb.append(totals.get(key) / sum);
            sb.append(")");
        }
        sb.append(";");
        log.info(sb.toString());
    }

    public ProgressProfile add(String progressTypeId, double proportion) {
        knownProportions.put(progressTypeId, (float) proportion);
        return this;
    }

    public float getProportion(String s) {
        if (knownProportions.containsKey(s)) {
            return knownProportions.get(s);
        }
        // Fallback weight for ids that were never added. getIds never returns such ids.
        return 0.25f;
    }

    public Iterable<String> getIds() {
        return knownProportions.keySet();
    }
}
