package io.objectbox.internal;

/**
 * Stand-in for ObjectBox's IdGetter (see io.objectbox.BoxStore for why): reads an entity's id.
 */
public interface IdGetter<T> {

    long getId(T entity);
}
