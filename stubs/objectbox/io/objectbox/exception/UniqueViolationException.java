package io.objectbox.exception;

/**
 * Stand-in for ObjectBox's UniqueViolationException (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): a put would give a unique property a value another object already has.
 */
public class UniqueViolationException extends DbException {

    public UniqueViolationException(String message) {
        super(message);
    }
}
