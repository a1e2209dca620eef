package io.objectbox;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Part of the ObjectBox stand-in used on Arm (see BoxStore): the stored objects of one entity, as
 * rows of property id to value (String, Long, Double or byte[]), with a lookup per unique property.
 * A table that a commit has published is never changed again: a write transaction changes a copy.
 */
final class Table {

    final TreeMap<Long, Map<Integer, Object>> rows;
    /** Per unique property id: value to the id of the object that holds it. */
    private final Map<Integer, Map<Object, Long>> unique;
    /**
     * The highest id given out since the store opened: ids of removed objects are not given out
     * again while it stays open. A store opened anew starts from the highest id still stored.
     */
    long lastId;

    Table(Set<Integer> uniqueIds) {
        rows = new TreeMap<>();
        unique = new HashMap<>();
        for (Integer id : uniqueIds) {
            unique.put(id, new HashMap<>());
        }
    }

    private Table(Table from) {
        rows = new TreeMap<>(from.rows);
        unique = new HashMap<>();
        from.unique.forEach((id, values) -> unique.put(id, new HashMap<>(values)));
        lastId = from.lastId;
    }

    Table copy() {
        return new Table(this);
    }

    /** The id of the object whose unique property holds the value, or null. */
    Long holder(int propertyId, Object value) {
        Map<Object, Long> values = unique.get(propertyId);
        return values == null ? null : values.get(value);
    }

    void put(long id, Map<Integer, Object> row) {
        remove(id);
        rows.put(id, row);
        unique.forEach((propertyId, values) -> {
            Object value = row.get(propertyId);
            if (value != null) {
                values.put(value, id);
            }
        });
        lastId = Math.max(lastId, id);
    }

    Map<Integer, Object> remove(long id) {
        Map<Integer, Object> old = rows.remove(id);
        if (old != null) {
            unique.forEach((propertyId, values) -> values.remove(old.get(propertyId)));
        }
        return old;
    }
}
