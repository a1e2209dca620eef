package io.objectbox.query;

/**
 * Stand-in for ObjectBox's QueryFilter (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): a test in Java that a query's objects must pass as well as its
 * conditions.
 */
public interface QueryFilter<T> {

    boolean keep(T entity);
}
