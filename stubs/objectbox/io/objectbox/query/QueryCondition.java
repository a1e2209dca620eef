package io.objectbox.query;

/**
 * Stand-in for ObjectBox's QueryCondition (see io.objectbox.BoxStore for why): a condition on an
 * entity's properties, made by a Property and combined with and/or.
 */
public interface QueryCondition<T> {

    QueryCondition<T> and(QueryCondition<T> other);

    QueryCondition<T> or(QueryCondition<T> other);
}
