package io.objectbox.internal;

import java.util.List;

/**
 * Stand-in for ObjectBox's ToManyGetter (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): reads an entity's list of related objects.
 */
public interface ToManyGetter<SOURCE, TARGET> {

    List<TARGET> getToMany(SOURCE entity);
}
