package io.objectbox;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for ObjectBox's Transaction (Arm has no ObjectBox native library; see BoxStore). It sees
 * the tables as the last commit left them; the first write to a table works on a copy, so that an
 * aborted transaction leaves nothing behind and readers on other threads keep their consistent
 * view. It also notes what it wrote, for the store's file.
 */
public class Transaction {

    final boolean readOnly;
    private final Map<String, Table> base;
    private Map<String, Table> tables;
    /** Per entity: the rows written in this transaction by id, null for a removed one. */
    final Map<String, Map<Long, Map<Integer, Object>>> changes = new LinkedHashMap<>();

    Transaction(BoxStore store, boolean readOnly) {
        this.readOnly = readOnly;
        this.base = store.committed;
        this.tables = base;
    }

    Map<String, Table> tables() {
        return tables;
    }

    Table table(String entity) {
        return tables.get(entity);
    }

    void put(String entity, long id, Map<Integer, Object> row) {
        written(entity).put(id, row);
        changes.get(entity).put(id, row);
    }

    boolean remove(String entity, long id) {
        boolean removed = written(entity).remove(id) != null;
        if (removed) {
            changes.get(entity).put(id, null);
        }
        return removed;
    }

    private Table written(String entity) {
        if (readOnly) {
            throw new IllegalStateException("Cannot write in a read transaction");
        }
        if (!changes.containsKey(entity)) {
            if (tables == base) {
                tables = new HashMap<>(base);
            }
            tables.put(entity, tables.get(entity).copy());
            changes.put(entity, new LinkedHashMap<>());
        }
        return tables.get(entity);
    }
}
