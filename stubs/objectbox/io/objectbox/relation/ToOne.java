package io.objectbox.relation;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.exception.DbException;

import java.lang.reflect.Field;

/**
 * Stand-in for ObjectBox's ToOne (Arm has no ObjectBox native library; see io.objectbox.BoxStore):
 * an entity's link to one object of another entity, held as the target's id. A target set before
 * it has an id is put by the source's cursor first, which gives it one. The target is loaded on
 * demand through the store the source entity holds in its {@code __boxStore} field.
 */
public class ToOne<TARGET> {

    private final Object entity;
    private final RelationInfo<?, TARGET> relationInfo;
    private long targetId;
    /** The target as last set or loaded, and the id it had then. */
    private TARGET target;
    private long resolvedTargetId;

    public ToOne(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.entity = sourceEntity;
        this.relationInfo = relationInfo;
    }

    public synchronized TARGET getTarget() {
        if (targetId != resolvedTargetId) {
            target = targetId == 0 ? null
                    : store(entity).boxFor(relationInfo.targetInfo.getEntityClass()).get(targetId);
            resolvedTargetId = targetId;
        }
        return target;
    }

    public synchronized void setTarget(TARGET target) {
        this.target = target;
        targetId = target == null ? 0 : relationInfo.targetInfo.getIdGetter().getId(target);
        resolvedTargetId = targetId;
    }

    public synchronized long getTargetId() {
        return targetId;
    }

    public synchronized void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public synchronized boolean internalRequiresPutTarget() {
        return target != null && targetId == 0;
    }

    public synchronized void internalPutTarget(Cursor<TARGET> targetCursor) {
        targetId = targetCursor.put(target);
        resolvedTargetId = targetId;
    }

    /** The store an entity was put into or read from, kept in its __boxStore field. */
    static BoxStore store(Object entity) {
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
        // ObjectBox throws DbDetachedException, a subclass of DbException, for a detached entity;
        // this stub throws plain DbException.
        throw new DbException("Cannot resolve relation for detached objects: put or read "
                + entity.getClass().getSimpleName() + " through a box first");
    }
}
