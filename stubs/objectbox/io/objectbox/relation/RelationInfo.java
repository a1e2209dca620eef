package io.objectbox.relation;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;

/**
 * Stand-in for ObjectBox's RelationInfo (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): the generated {@code X_} classes describe each relation with it; ToOne
 * and ToMany take their entities and the target id's property from it.
 */
public class RelationInfo<SOURCE, TARGET> {

    /**
     * The getters passed to the constructors are dropped, whereas ObjectBox's RelationInfo keeps
     * them in public fields.
     */
    public final EntityInfo<SOURCE> sourceInfo;
    public final EntityInfo<TARGET> targetInfo;
    /** For the list side: the target's property that holds the source's id. */
    public final Property<?> targetIdProperty;

    /** A to-one relation, whose target id is the given property. */
    public RelationInfo(EntityInfo<SOURCE> sourceInfo, EntityInfo<TARGET> targetInfo,
                        Property<SOURCE> targetIdProperty, ToOneGetter<SOURCE, TARGET> toOneGetter) {
        this.sourceInfo = sourceInfo;
        this.targetInfo = targetInfo;
        this.targetIdProperty = targetIdProperty;
    }

    /** The list side of a to-one relation of the target entity. */
    public RelationInfo(EntityInfo<SOURCE> sourceInfo, EntityInfo<TARGET> targetInfo,
                        ToManyGetter<SOURCE, TARGET> toManyGetter, Property<TARGET> targetIdProperty,
                        ToOneGetter<TARGET, SOURCE> backlinkToOneGetter) {
        this.sourceInfo = sourceInfo;
        this.targetInfo = targetInfo;
        this.targetIdProperty = targetIdProperty;
    }
}
