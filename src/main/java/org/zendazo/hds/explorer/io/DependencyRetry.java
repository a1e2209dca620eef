package org.zendazo.hds.explorer.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Records refused because they depend on another record get a bounded number of automatic
 * further passes, as long as each pass accepts something.
 */
public final class DependencyRetry<T> {

    public static final int MAX_PASSES = 5;

    private final int maxPasses;
    /**
     * Passes count from 1, and the first pass is not a retry.
     */
    private int pass = 1;
    private int acceptedInPass;
    private final List<T> waiting = new ArrayList<>();

    public DependencyRetry(int maxPasses) {
        // With 1 pass nextPass never returns records.
        this.maxPasses = Math.max(1, maxPasses);
    }

    public DependencyRetry() {
        this(MAX_PASSES);
    }

    public void accepted() {
        acceptedInPass++;
    }

    public void refusedAsDependency(T record) {
        if (record != null) {
            waiting.add(record);
        }
    }

    public int pass() {
        return pass;
    }

    public boolean isRetryPass() {
        return pass > 1;
    }

    /**
     * Moves to the next pass only if the pass just closed accepted something, records are
     * waiting and passes remain; returns the records to retry, or an empty list.
     */
    public List<T> nextPass() {
        List<T> records = new ArrayList<>();
        // A pass that accepted nothing stops the retries. With 5 passes there are at most 4 retry
        // passes.
        if (!waiting.isEmpty() && acceptedInPass > 0 && pass < maxPasses) {
            records.addAll(waiting);
            pass++;
        }
        // Cleared in every case, so records not retried are no longer tracked.
        waiting.clear();
        acceptedInPass = 0;
        return records;
    }
}
