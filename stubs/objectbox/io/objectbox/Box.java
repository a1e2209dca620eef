package io.objectbox;

import io.objectbox.annotation.apihint.Internal;
import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.Function;

/**
 * Stand-in for ObjectBox's Box (Arm has no ObjectBox native library; see BoxStore): puts, gets,
 * counts and removes the objects of one entity through its generated cursor, in the thread's
 * transaction or in one of their own.
 */
public class Box<T> {

    private final BoxStore store;
    private final EntityInfo<T> info;

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
    }

    public BoxStore getStore() {
        return store;
    }

    public EntityInfo<T> getEntityInfo() {
        return info;
    }

    public long getId(T entity) {
        return info.getIdGetter().getId(entity);
    }

    public T get(long id) {
        return with(false, cursor -> cursor.get(id));
    }

    /** The objects with these ids, in that order; ids without an object are skipped. */
    public List<T> get(long[] ids) {
        return with(false, cursor -> {
            List<T> found = new ArrayList<>(ids.length);
            for (long id : ids) {
                T entity = cursor.get(id);
                if (entity != null) {
                    found.add(entity);
                }
            }
            return found;
        });
    }

    public List<T> getAll() {
        return with(false, Cursor::getAll);
    }

    public long count() {
        return internalRows().size();
    }

    public boolean contains(long id) {
        return internalRows().containsKey(id);
    }

    public long put(T entity) {
        return with(true, cursor -> cursor.put(entity));
    }

    /** All in one transaction: when one put fails, none is stored. */
    public void put(Collection<T> entities) {
        with(true, cursor -> {
            for (T entity : entities) {
                cursor.put(entity);
            }
            return null;
        });
    }

    public void remove(long... ids) {
        with(true, cursor -> {
            for (long id : ids) {
                cursor.deleteEntity(id);
            }
            return null;
        });
    }

    public void removeByIds(Collection<Long> ids) {
        with(true, cursor -> {
            for (Long id : ids) {
                cursor.deleteEntity(id);
            }
            return null;
        });
    }

    public boolean remove(T entity) {
        return with(true, cursor -> cursor.deleteEntity(getId(entity)));
    }

    public void remove(Collection<T> entities) {
        with(true, cursor -> {
            for (T entity : entities) {
                cursor.deleteEntity(getId(entity));
            }
            return null;
        });
    }

    public void removeAll() {
        with(true, cursor -> {
            for (Long id : new ArrayList<>(internalRows().keySet())) {
                cursor.deleteEntity(id);
            }
            return null;
        });
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this, 0, info.getDbName());
    }

    public QueryBuilder<T> query(QueryCondition<T> condition) {
        return query().apply(condition);
    }

    /**
     * Stand-in only, for Query: the rows of this entity by id, as the thread's transaction or else
     * the last commit sees them. A row maps property ids to stored values and is never changed.
     */
    @Internal
    public SortedMap<Long, Map<Integer, Object>> internalRows() {
        Transaction tx = store.activeTx.get();
        return (tx != null ? tx.tables() : store.committed).get(info.getDbName()).rows;
    }

    private <R> R with(boolean write, Function<Cursor<T>, R> work) {
        return store.callUnchecked(write, () -> {
            Cursor<T> cursor = store.cursor(info.getEntityClass(), store.activeTx.get());
            try {
                return work.apply(cursor);
            } finally {
                cursor.close();
            }
        });
    }
}
