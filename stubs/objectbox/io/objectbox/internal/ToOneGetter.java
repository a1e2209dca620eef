package io.objectbox.internal;

import io.objectbox.relation.ToOne;

/**
 * Stand-in for ObjectBox's ToOneGetter (see io.objectbox.BoxStore for why): reads an entity's
 * ToOne field.
 */
public interface ToOneGetter<SOURCE, TARGET> {

    ToOne<TARGET> getToOne(SOURCE entity);
}
