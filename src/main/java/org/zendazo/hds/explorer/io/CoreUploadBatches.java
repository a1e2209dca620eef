package org.zendazo.hds.explorer.io;

import j$.util.DesugarCollections;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Cuts one queue of records into upload batches.
 *
 * <p>Batches are cut from the front of the queue, in the order it already has, and are limited
 * both by record count and by size.
 *
 * <p>A record the gate wants sent on its own stays alone in its batch.
 *
 * @param <T> the record being batched
 */
public final class CoreUploadBatches<T> {

    /**
     * Most records one request carries.
     */
    public static final int MAX_RECORDS = 40;

    /**
     * Most bytes one request carries. The first record of a batch is taken whatever its size.
     */
    public static final long MAX_BYTES = 100L * 1024L;

    /**
     * How the gate treats one record.
     */
    public enum Admit {

        /** Goes into the batch being cut. */
        SEND,

        /**
         * Taken off the queue without being sent. The records behind it move up.
         */
        HANDLED,

        /** Must travel by itself. */
        ALONE,
    }

    /**
     * Decides how a record is admitted, given the batch cut so far.
     */
    public interface Gate<T> {
        Admit admit(T record, List<T> batch);
    }

    /**
     * The size of a record in bytes.
     */
    public interface Size<T> {
        long bytesOf(T record);
    }

    /**
     * One batch, and whether its record was taken alone.
     */
    public static final class Batch<T> {
        public final List<T> records;
        public final boolean alone;

        Batch(List<T> records, boolean alone) {
            this.records = DesugarCollections.unmodifiableList(records);
            this.alone = alone;
        }

        public boolean isEmpty() {
            return records.isEmpty();
        }
    }

    private final int maxRecords;
    private final long maxBytes;

    public CoreUploadBatches() {
        this(MAX_RECORDS, MAX_BYTES);
    }

    public CoreUploadBatches(int maxRecords, long maxBytes) {
        // Clamped to at least 1. A limit of 0 would make take return empty batches, and cut would
        // then loop forever.
        this.maxRecords = Math.max(1, maxRecords);
        this.maxBytes = Math.max(1L, maxBytes);
    }

    /**
     * Takes the next batch off the front of the queue.
     *
     * The first record is always taken, whatever its size — a record too large for the limit
     * must still travel, or the queue behind it would wait on it forever. Once a batch holds
     * records, one that would pass the size limit is left for the next batch.
     *
     * A record the gate admits alone is never packed in with the rest: a batch being cut ends
     * before it is reached, and it is taken by itself on the next call.
     */
    public Batch<T> take(Deque<T> queue, Gate<T> gate, Size<T> size) {
        List<T> batch = new ArrayList<>();
        long bytes = 0L;

        // Stops at the count limit. With the default 40, a queue of 100 sendable records gives
        // batches of 40, 40 and 20.
        while (!queue.isEmpty() && batch.size() < maxRecords) {
            T next = queue.peekFirst();
            // The gate sees the batch cut so far, so its answer can depend on what is already
            // taken.
            Admit admit = gate.admit(next, batch);

            if (admit == Admit.HANDLED) {
                // Taken off the queue without being sent; the records behind it move up.
                queue.pollFirst();
                continue;
            }

            if (admit == Admit.ALONE) {
                if (batch.isEmpty()) {
                    queue.pollFirst();
                    List<T> alone = new ArrayList<>();
                    alone.add(next);
                    return new Batch<>(alone, true);
                }
                // The ALONE record is not polled and stays at the front, so the next call returns
                // it by itself.
                return new Batch<>(batch, false);
            }

            // Negative sizes count as zero and never lower the running total.
            long weight = Math.max(0L, size.bytesOf(next));

            // The first record is taken at any size. With a 100 KiB limit, records of 60 KiB and
            // 50 KiB go in separate batches (110 > 100). A batch that reaches exactly the limit
            // still fits.
            if (!batch.isEmpty() && bytes + weight > maxBytes) {
                break;
            }

            queue.pollFirst();
            batch.add(next);
            bytes += weight;
        }

        return new Batch<>(batch, false);
    }

    /**
     * Splits a list into batches with the same rules, every record admitted for sending.
     */
    public List<List<T>> cut(List<T> records, Size<T> size) {
        Deque<T> queue = new ArrayDeque<>(records);
        List<List<T>> batches = new ArrayList<>();

        while (!queue.isEmpty()) {
            // Every take with the SEND gate removes at least one record, so this loop ends. The
            // copy gives callers a list they can change, which the records view does not allow.
            batches.add(new ArrayList<>(take(queue, (record, batch) -> Admit.SEND, size).records));
        }

        return batches;
    }
}
