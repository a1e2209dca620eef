package io.objectbox.internal;

import io.objectbox.relation.ToOne;

/**
 * Stand-in for ObjectBox's ToOneGetter (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): reads an entity's ToOne field.
 */
public interface ToOneGetter<SOURCE, TARGET> {

    ToOne<TARGET> getToOne(SOURCE entity);
}
