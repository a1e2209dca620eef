package io.objectbox.exception;

/**
 * Stand-in for ObjectBox's DbException (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): a store failure.
 */
public class DbException extends RuntimeException {

    public DbException(String message) {
        super(message);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
