package io.objectbox.query;

/**
 * Stand-in for ObjectBox's QueryCondition (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): a condition on an entity's properties, made by a Property and combined
 * with and/or.
 */
public interface QueryCondition<T> {

    QueryCondition<T> and(QueryCondition<T> other);

    QueryCondition<T> or(QueryCondition<T> other);
}
