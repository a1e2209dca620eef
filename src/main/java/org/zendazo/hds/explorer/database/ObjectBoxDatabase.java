package org.zendazo.hds.explorer.database;

import android.content.Context;
import android.util.Log;

import io.objectbox.BoxStore;
import io.objectbox.exception.DbException;

import org.zendazo.hds.explorer.model.MyObjectBox;

/**
 * The app's one ObjectBox store, opened at start in the app's files directory
 * ({@link StoreRecovery#storeDir}, where the recovery screen copies it from).
 */
public final class ObjectBoxDatabase {

    private static final String TAG = "store";

    /** Null until a store has opened. */
    private static volatile BoxStore store;

    private ObjectBoxDatabase() { }

    /**
     * Opens the store. False when it cannot be opened; the store gate then sends every screen to
     * the recovery screen.
     */
    public static synchronized boolean init(Context context) {
        try {
            store = MyObjectBox.builder().directory(StoreRecovery.storeDir(context.getFilesDir())).build();
            return true;
        } catch (RuntimeException e) {
            // Any failure counts: a damaged file, a full disk or a store that cannot be built here.
            store = null;
            Log.e(TAG, "the store could not be opened", e);
            // Reports false instead of throwing, so start-up goes on and the store gate can send
            // screens to recovery.
            return false;
        }
    }

    /** The store; null when it never opened. */
    public static BoxStore get() {
        return store;
    }

    /** Whether the store opened and has not been closed since. */
    public static boolean isOpen() {
        // Read once, so a concurrent init cannot swap the store between the null check and
        // isClosed.
        BoxStore opened = store;
        return opened != null && !opened.isClosed();
    }

    /** Closes the store after a failure that leaves it unusable, so nothing goes on writing to it. */
    public static synchronized void closeAfter(DbException failure) {
        Log.e(TAG, "the store is closed after a failure", failure);
        // The field keeps the closed store, so get() still returns it while isOpen() turns false;
        // callers must ask isOpen, not test for null.
        if (store != null) {
            store.close();
        }
    }
}
