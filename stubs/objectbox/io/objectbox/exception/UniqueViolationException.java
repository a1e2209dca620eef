package io.objectbox.exception;

/**
 * Stand-in for ObjectBox's UniqueViolationException (see io.objectbox.BoxStore for why): a put
 * would give a unique property a value another object already has.
 */
public class UniqueViolationException extends DbException {

    public UniqueViolationException(String message) {
        super(message);
    }
}
