package org.zendazo.hds.explorer.main.sync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which rows the screen is downloading, what happens to them and in what order:
 * either a single row or a run over a list of rows, one after another.
 */
final class DownloadRun {

    /** Rows downloading now. */
    private final Set<Object> rows = new HashSet<>();

    /** The queue of a run over all rows, head first. */
    private final List<Object> queue = new ArrayList<>();

    /** The run's rows in the order they were given. */
    private final List<Object> order = new ArrayList<>();

    /** Rows not synchronized in this run: those that failed, and those a stop left out. */
    private final Set<Object> notSynchronized = new HashSet<>();

    /** Whether the run was stopped. */
    private boolean stopped;

    /** Whether a run over all rows is going on. */
    private boolean all;

    /** Whether anything is downloading. */
    boolean isActive() {
        // A run over all rows counts as active even between rows, when no row is marked as
        // downloading.
        return all || !rows.isEmpty();
    }

    boolean isAll() {
        return all;
    }

    /**
     * Begins a run over the given rows, or begins nothing when something is already
     * downloading or there are no rows.
     */
    boolean startAll(List<?> outOfDate) {
        // Refused while anything is downloading, so a run never overlaps a single-row download.
        if (isActive() || outOfDate == null || outOfDate.isEmpty()) return false;

        all = true;
        queue.clear();
        queue.addAll(outOfDate);
        order.clear();
        order.addAll(outOfDate);
        notSynchronized.clear();
        stopped = false;
        return true;
    }

    /** The row whose turn it is, or {@code null}. */
    Object current() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    /** Begins one row's download; {@code false} when anything is already downloading. */
    boolean startRow(Object row) {
        if (isActive()) return false;

        // A single row clears the previous run's order, so notSynchronized() then returns an empty
        // list.
        order.clear();
        notSynchronized.clear();
        stopped = false;
        rows.add(row);
        return true;
    }

    /** Marks a row of the run as downloading. */
    void rowOfAllStarted(Object row) {
        // Queue position is unchanged; only rowFinished advances the run.
        rows.add(row);
    }

    /**
     * Stops the run: the row at the head stays queued, every row behind it leaves the
     * queue as not synchronized.
     */
    void stop() {
        stopped = true;
        // Index 0 stays, because the head may still be downloading and must finish through
        // rowFinished.
        while (queue.size() > 1) {
            notSynchronized.add(queue.remove(1));
        }
    }

    boolean wasStopped() {
        return stopped;
    }

    /**
     * Records a row that finished. Returns the row to start next, or {@code null}.
     *
     * <p>Only the head of a run's queue advances it; it leaves the queue whether it failed
     * or not.
     */
    Object rowFinished(Object row, boolean failed) {
        rows.remove(row);

        if (!all) return null;
        // Finishing a single row, or any row other than the head, never advances the run.
        if (queue.isEmpty() || !queue.get(0).equals(row)) return null;

        queue.remove(0);
        if (failed) notSynchronized.add(row);

        // When the queue runs empty the run ends, and isActive may then become false.
        if (queue.isEmpty()) {
            all = false;
            return null;
        }
        return queue.get(0);
    }

    /** The run's rows that were not synchronized, in the run's order. */
    List<Object> notSynchronized() {
        List<Object> failed = new ArrayList<>();
        // Walks the given order, so the result is stable despite the hash set.
        for (Object row : order) {
            if (notSynchronized.contains(row)) failed.add(row);
        }
        return failed;
    }
}
