package org.zendazo.hds.explorer.fragment.search;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds a task that delivers its result only while it is still current.
 *
 * <p>{@code isCurrent} is checked before the producer runs, after it returns, and once
 * more on {@code producerThread} — the executor that hands the result to the consumer —
 * right before the consumer is called. A task that is no longer current stops at the
 * first failed check and its result is dropped.</p>
 */
public final class LatestOnly {

    private LatestOnly() { }

    public static <T> Runnable task(BooleanSupplier isCurrent,
                                    Supplier<T> producer,
                                    Executor producerThread,
                                    Consumer<T> consumer) {
        return () -> {
            // Checking before the producer skips the work when the task is already stale by the
            // time it starts.
            if (!isCurrent.getAsBoolean()) return;
            T result = producer.get();
            // Checking again after the producer avoids posting to the executor once the result is
            // already outdated.
            if (!isCurrent.getAsBoolean()) return;
            producerThread.execute(() -> {
                // This final check runs on the delivering thread, so the consumer never sees a
                // result that turned stale while the post was queued.
                if (isCurrent.getAsBoolean()) consumer.accept(result);
            });
        };
    }
}
