package io.objectbox.relation;

import io.objectbox.Cursor;

/**
 * Stand-in for ObjectBox's ToOne (Arm has no ObjectBox native library; see io.objectbox.BoxStore):
 * an entity's link to one object of another entity, held as the target's id. A target set before
 * it has an id is put by the source's cursor first, which gives it one.
 */
public class ToOne<TARGET> {

    private final RelationInfo<?, TARGET> relationInfo;
    private long targetId;
    /** The target last set, kept until the source's cursor has put it. */
    private TARGET target;

    public ToOne(Object sourceEntity, RelationInfo<?, TARGET> relationInfo) {
        this.relationInfo = relationInfo;
    }

    public synchronized void setTarget(TARGET target) {
        this.target = target;
        targetId = target == null ? 0 : relationInfo.targetInfo.getIdGetter().getId(target);
    }

    public synchronized long getTargetId() {
        return targetId;
    }

    public synchronized void setTargetId(long targetId) {
        this.targetId = targetId;
        target = null;
    }

    public synchronized boolean internalRequiresPutTarget() {
        return target != null && targetId == 0;
    }

    public synchronized void internalPutTarget(Cursor<TARGET> targetCursor) {
        targetId = targetCursor.put(target);
    }
}
