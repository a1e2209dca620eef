package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ObjectBox's Query (Arm has no ObjectBox native library; see io.objectbox.BoxStore):
 * finds the objects whose stored rows meet the conditions, ordered by the given properties (as in
 * ObjectBox, strings without regard to case and objects without a value first, a descending order
 * turning that round; ties by id), then kept by the filter. Each call reads one consistent state.
 */
public class Query<T> {

    private final Box<T> box;
    private final Condition<T> condition;
    private final List<Property<T>> orderBy;
    private final List<Boolean> descending;
    private final QueryFilter<T> filter;

    Query(Box<T> box, Condition<T> condition, List<Property<T>> orderBy, List<Boolean> descending,
          QueryFilter<T> filter) {
        this.box = box;
        this.condition = condition;
        this.orderBy = new ArrayList<>(orderBy);
        this.descending = new ArrayList<>(descending);
        this.filter = filter;
    }

    public List<T> find() {
        return box.getStore().callInReadTx(() -> {
            List<T> found = box.get(ids(rows()));
            if (filter != null) {
                found.removeIf(entity -> !filter.keep(entity));
            }
            return found;
        });
    }

    /** The results from the given offset on, at most limit of them (0 for no limit). */
    public List<T> find(long offset, long limit) {
        List<T> found = find();
        int from = (int) Math.min(offset, found.size());
        int to = limit == 0 ? found.size() : (int) Math.min(from + limit, found.size());
        return new ArrayList<>(found.subList(from, to));
    }

    public T findFirst() {
        List<T> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    public long[] findIds() {
        return box.getStore().callInReadTx(() -> ids(rows()));
    }

    public long count() {
        return findIds().length;
    }

    /** Removes the matching objects; returns how many. */
    public long remove() {
        long[] removed = new long[1];
        box.getStore().runInTx(() -> {
            long[] ids = ids(rows());
            box.remove(ids);
            removed[0] = ids.length;
        });
        return removed[0];
    }

    public PropertyQuery property(Property<T> property) {
        return new PropertyQuery(this::rows, property);
    }

    /** The matching rows in result order, the id of each under the id property's id. */
    private List<Map<Integer, Object>> rows() {
        List<Map<Integer, Object>> rows = new ArrayList<>();
        for (Map<Integer, Object> row : box.internalRows().values()) {
            if (condition == null || condition.matches(row)) {
                rows.add(row);
            }
        }
        for (int i = orderBy.size() - 1; i >= 0; i--) {
            rows.sort(order(orderBy.get(i), descending.get(i)));
        }
        return rows;
    }

    private long[] ids(List<Map<Integer, Object>> rows) {
        int idProperty = box.getEntityInfo().getIdProperty().id;
        long[] ids = new long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (Long) rows.get(i).get(idProperty);
        }
        return ids;
    }

    private static Comparator<Map<Integer, Object>> order(Property<?> property, boolean descending) {
        Comparator<Map<Integer, Object>> order = (a, b) -> {
            Object x = a.get(property.id);
            Object y = b.get(property.id);
            if (x == null || y == null) {
                return x == y ? 0 : x == null ? -1 : 1;
            }
            return Condition.compare(x, y, true);
        };
        return descending ? order.reversed() : order;
    }
}
