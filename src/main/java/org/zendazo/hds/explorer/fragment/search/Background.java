package org.zendazo.hds.explorer.fragment.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Runs query work on a single background thread and hands the result to the main thread.
 */
public final class Background {

    /**
     * One thread runs every task in order, so a slow query delays all later ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Background() {
    }

    public static <T> void run(Supplier<T> task, Consumer<T> onResult) {
        // Without a currentness check the result is always delivered.
        run(() -> true, task, onResult);
    }

    public static <T> void run(BooleanSupplier current, Supplier<T> task, Consumer<T> onResult) {
        // The result is posted to the main thread, so onResult may touch views.
        Runnable worker = LatestOnly.task(current, task, MAIN::post, onResult);
        EXECUTOR.execute(() -> {
            // Only runtime exceptions are caught; on failure onResult is not called and the caller
            // keeps its interim state.
            try {
                worker.run();
            } catch (RuntimeException error) {
                // A failed search is logged rather than crashing the app.
                Log.e("SearchBackground", "search failed", error);
            }
        });
    }
}
