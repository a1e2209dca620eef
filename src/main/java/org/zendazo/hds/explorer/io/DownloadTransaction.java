package org.zendazo.hds.explorer.io;

import io.objectbox.BoxStore;

import java.util.concurrent.Callable;

/**
 * Wraps one download's ObjectBox transaction. After a failure, a no-op transaction is run on the
 * same store before the failure is rethrown.
 */
public final class DownloadTransaction {

    private DownloadTransaction() {
    }

    /**
     * Runs the callable inside a transaction and returns its result.
     *
     * On a failure, a no-op transaction runs first and the failure then propagates unchanged;
     * a runtime exception from the no-op transaction is ignored.
     *
     * @param box      the store that runs the transaction
     * @param callable the work to run in the transaction
     * @param <T>      the callable's result type
     * @return the callable's result
     */
    public static <T> T call(BoxStore box, Callable<T> callable) throws Exception {
        try {
            return box.callInTx(callable);
        } catch (Exception | Error e) {
            try {
                // An empty transaction runs on the same store before the failure goes on.
                box.runInTx(() -> {
                });
            } catch (RuntimeException cleanup) {
                // The original failure is the one reported.
            }
            throw e;
        }
    }
}
