package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ObjectBox's QueryBuilder (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore). Conditions added one after the other must all hold; or() joins the last
 * condition with the next one instead. Results come in id order unless ordered by properties.
 */
public class QueryBuilder<T> {

    /** Whether case counts when strings are compared. */
    public enum StringOrder {
        CASE_INSENSITIVE,
        CASE_SENSITIVE
    }

    private final Box<T> box;
    private final List<QueryCondition<T>> conditions = new ArrayList<>();
    /** Set by or(): the next condition is joined with the last one, either of them to hold. */
    private boolean joinWithOr;
    private final List<Property<T>> orderBy = new ArrayList<>();
    private final List<Boolean> descending = new ArrayList<>();
    private QueryFilter<T> filter;

    public QueryBuilder(Box<T> box, long storeHandle, String entityName) {
        this.box = box;
    }

    public QueryBuilder<T> apply(QueryCondition<T> condition) {
        if (joinWithOr) {
            // With no condition before or(), this throws IndexOutOfBoundsException. ObjectBox
            // throws IllegalStateException there.
            condition = conditions.remove(conditions.size() - 1).or(condition);
            joinWithOr = false;
        }
        conditions.add(condition);
        return this;
    }

    public QueryBuilder<T> or() {
        joinWithOr = true;
        return this;
    }

    public QueryBuilder<T> isNull(Property<T> property) {
        return apply(property.isNull());
    }

    public QueryBuilder<T> equal(Property<T> property, String value, StringOrder order) {
        return apply(property.equal(value, order));
    }

    public QueryBuilder<T> notEqual(Property<T> property, String value, StringOrder order) {
        return apply(property.notEqual(value, order));
    }

    public QueryBuilder<T> startsWith(Property<T> property, String value, StringOrder order) {
        return apply(property.startsWith(value, order));
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return apply(property.equal(value));
    }

    public QueryBuilder<T> greaterOrEqual(Property<T> property, long value) {
        return apply(property.greaterOrEqual(value));
    }

    public QueryBuilder<T> in(Property<T> property, String[] values, StringOrder order) {
        return apply(property.oneOf(values, order));
    }

    public QueryBuilder<T> order(Property<T> property) {
        return order(property, false);
    }

    public QueryBuilder<T> orderDesc(Property<T> property) {
        return order(property, true);
    }

    private QueryBuilder<T> order(Property<T> property, boolean descending) {
        orderBy.add(property);
        this.descending.add(descending);
        return this;
    }

    public QueryBuilder<T> filter(QueryFilter<T> filter) {
        this.filter = filter;
        return this;
    }

    public Query<T> build() {
        // An or() with no condition after it is dropped silently here, whereas ObjectBox's build()
        // throws IllegalStateException.
        QueryCondition<T> all = null;
        for (QueryCondition<T> condition : conditions) {
            all = all == null ? condition : all.and(condition);
        }
        return new Query<>(box, (Condition<T>) all, orderBy, descending, filter);
    }
}
