package io.objectbox.relation;

import io.objectbox.Property;
import io.objectbox.query.QueryCondition;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for ObjectBox's ToMany (Arm has no ObjectBox native library; see io.objectbox.BoxStore),
 * as the entities use it: the backlink list of a ToOne, that is the target entity's objects whose
 * ToOne points at this entity. It is loaded when first read, through the store the entity holds in
 * __boxStore. The project only reads these lists, so the stand-in's list cannot be changed.
 */
public class ToMany<TARGET> extends AbstractList<TARGET> {

    private final Object entity;
    private final RelationInfo<Object, TARGET> relationInfo;
    private List<TARGET> targets;

    @SuppressWarnings("unchecked")
    public ToMany(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.entity = sourceEntity;
        this.relationInfo = (RelationInfo<Object, TARGET>) relationInfo;
    }

    @Override
    public synchronized TARGET get(int index) {
        return targets().get(index);
    }

    @Override
    public synchronized int size() {
        return targets().size();
    }

    @SuppressWarnings("unchecked")
    private List<TARGET> targets() {
        // Once read, the list is kept for good; ObjectBox's ToMany also offers reset() to read it
        // again.
        if (targets == null) {
            long id = relationInfo.sourceInfo.getIdGetter().getId(entity);
            QueryCondition<TARGET> pointsHere = ((Property<TARGET>) relationInfo.targetIdProperty).equal(id);
            targets = ToOne.store(entity).boxFor(relationInfo.targetInfo.getEntityClass())
                    .query(pointsHere).build().find();
        }
        return targets;
    }
}
