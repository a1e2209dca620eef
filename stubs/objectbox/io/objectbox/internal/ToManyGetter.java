package io.objectbox.internal;

import java.util.List;

/**
 * Stand-in for ObjectBox's ToManyGetter (see io.objectbox.BoxStore for why): reads an entity's
 * list of related objects.
 */
public interface ToManyGetter<SOURCE, TARGET> {

    List<TARGET> getToMany(SOURCE entity);
}
