package io.objectbox;

import io.objectbox.converter.PropertyConverter;
import io.objectbox.query.Condition;
import io.objectbox.query.QueryBuilder.StringOrder;
import io.objectbox.query.QueryCondition;

/**
 * Stand-in for ObjectBox's Property (Arm has no ObjectBox native library; see BoxStore): one
 * property of an entity as the generated {@code X_} classes declare it, and the query conditions
 * made from it. Booleans and dates are compared as the stored longs (1/0 and epoch milliseconds).
 */
public class Property<ENTITY> {

    public final EntityInfo<ENTITY> entity;
    public final int id;
    public final Class<?> type;
    public final String name;
    public final boolean isId;
    public final boolean isVirtual;
    public final Class<? extends PropertyConverter> converterClass;

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name) {
        this(entity, ordinal, id, type, name, false, false, name, null, null);
    }

    /** A property without a field of its own: the target id of a ToOne. */
    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name,
                    boolean isVirtual) {
        this(entity, ordinal, id, type, name, false, isVirtual, name, null, null);
    }

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName) {
        this(entity, ordinal, id, type, name, isId, false, dbName, null, null);
    }

    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    String dbName, Class<? extends PropertyConverter> converterClass, Class<?> customType) {
        this(entity, ordinal, id, type, name, isId, false, dbName, converterClass, customType);
    }

    /**
     * The ordinal, dbName and customType arguments are taken but not kept in this stub, unlike
     * ObjectBox's Property, which keeps each of them in a public field of the same name.
     */
    public Property(EntityInfo<ENTITY> entity, int ordinal, int id, Class<?> type, String name, boolean isId,
                    boolean isVirtual, String dbName, Class<? extends PropertyConverter> converterClass,
                    Class<?> customType) {
        this.entity = entity;
        this.id = id;
        this.type = type;
        this.name = name;
        this.isId = isId;
        this.isVirtual = isVirtual;
        this.converterClass = converterClass;
    }

    public QueryCondition<ENTITY> isNull() {
        return Condition.isNull(this, true);
    }

    public QueryCondition<ENTITY> notNull() {
        return Condition.isNull(this, false);
    }

    public QueryCondition<ENTITY> equal(boolean value) {
        return compare(Condition.EQUAL, value ? 1L : 0L);
    }

    public QueryCondition<ENTITY> equal(long value) {
        return compare(Condition.EQUAL, value);
    }

    public QueryCondition<ENTITY> greaterOrEqual(long value) {
        return compare(Condition.GREATER_OR_EQUAL, value);
    }

    public QueryCondition<ENTITY> less(long value) {
        return compare(Condition.LESS, value);
    }

    public QueryCondition<ENTITY> lessOrEqual(long value) {
        return compare(Condition.LESS_OR_EQUAL, value);
    }

    public QueryCondition<ENTITY> oneOf(long[] values) {
        return Condition.oneOf(this, boxed(values), false, null);
    }

    public QueryCondition<ENTITY> notOneOf(long[] values) {
        return Condition.oneOf(this, boxed(values), true, null);
    }

    /** As in ObjectBox, a string condition without an order is case sensitive. */
    public QueryCondition<ENTITY> equal(String value) {
        return equal(value, StringOrder.CASE_SENSITIVE);
    }

    public QueryCondition<ENTITY> notEqual(String value) {
        return notEqual(value, StringOrder.CASE_SENSITIVE);
    }

    public QueryCondition<ENTITY> contains(String value) {
        return contains(value, StringOrder.CASE_SENSITIVE);
    }

    public QueryCondition<ENTITY> equal(String value, StringOrder order) {
        return Condition.compare(this, Condition.EQUAL, value, order);
    }

    public QueryCondition<ENTITY> notEqual(String value, StringOrder order) {
        return Condition.compare(this, Condition.NOT_EQUAL, value, order);
    }

    public QueryCondition<ENTITY> contains(String value, StringOrder order) {
        return Condition.compare(this, Condition.CONTAINS, value, order);
    }

    public QueryCondition<ENTITY> startsWith(String value, StringOrder order) {
        return Condition.compare(this, Condition.STARTS_WITH, value, order);
    }

    public QueryCondition<ENTITY> oneOf(String[] values) {
        return oneOf(values, StringOrder.CASE_SENSITIVE);
    }

    public QueryCondition<ENTITY> oneOf(String[] values, StringOrder order) {
        return Condition.oneOf(this, values, false, order);
    }

    private QueryCondition<ENTITY> compare(int operator, long value) {
        return Condition.compare(this, operator, value, null);
    }

    private static Object[] boxed(long[] values) {
        Object[] boxed = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }
}
