package io.objectbox.relation;

import io.objectbox.BoxStore;
import io.objectbox.Property;
import io.objectbox.exception.DbException;
import io.objectbox.query.QueryCondition;

import java.lang.reflect.Field;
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
        if (targets == null) {
            long id = relationInfo.sourceInfo.getIdGetter().getId(entity);
            QueryCondition<TARGET> pointsHere = ((Property<TARGET>) relationInfo.targetIdProperty).equal(id);
            targets = store().boxFor(relationInfo.targetInfo.getEntityClass())
                    .query(pointsHere).build().find();
        }
        return targets;
    }

    private BoxStore store() {
        try {
            Field field = entity.getClass().getDeclaredField("__boxStore");
            field.setAccessible(true);
            BoxStore store = (BoxStore) field.get(entity);
            if (store != null) {
                return store;
            }
        } catch (ReflectiveOperationException e) {
            // handled below, as a detached object
        }
        throw new DbException("Cannot resolve relation for detached objects: put or read "
                + entity.getClass().getSimpleName() + " through a box first");
    }
}
