package io.objectbox.internal;

/**
 * Stand-in for ObjectBox's IdGetter (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): reads an entity's id.
 */
public interface IdGetter<T> {

    long getId(T entity);
}
