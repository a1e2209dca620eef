package io.objectbox.query;

import io.objectbox.Property;

import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Part of the ObjectBox stand-in used on Arm (see io.objectbox.BoxStore): the conditions of the
 * stand-in's Property and QueryBuilder, tested on a stored row (property id to String, Long, Double
 * or byte[]). As in ObjectBox, a property without a value matches only isNull, not even notEqual.
 */
public final class Condition<T> implements QueryCondition<T> {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int GREATER = 2;
    public static final int GREATER_OR_EQUAL = 3;
    public static final int LESS = 4;
    public static final int LESS_OR_EQUAL = 5;
    public static final int CONTAINS = 6;
    public static final int STARTS_WITH = 7;
    public static final int ENDS_WITH = 8;

    private final Predicate<Map<Integer, Object>> test;

    private Condition(Predicate<Map<Integer, Object>> test) {
        this.test = test;
    }

    boolean matches(Map<Integer, Object> row) {
        return test.test(row);
    }

    @Override
    public QueryCondition<T> and(QueryCondition<T> other) {
        return new Condition<>(test.and(((Condition<T>) other).test));
    }

    @Override
    public QueryCondition<T> or(QueryCondition<T> other) {
        return new Condition<>(test.or(((Condition<T>) other).test));
    }

    public static <T> Condition<T> isNull(Property<T> property, boolean isNull) {
        return new Condition<>(row -> (row.get(property.id) == null) == isNull);
    }

    /**
     * Compares the property's value with the given one (a String, a Long for whole numbers,
     * booleans and dates, or a Double). The order says whether case counts for strings.
     */
    public static <T> Condition<T> compare(Property<T> property, int operator, Object value,
                                           QueryBuilder.StringOrder order) {
        boolean noCase = order == QueryBuilder.StringOrder.CASE_INSENSITIVE;
        return new Condition<>(row -> {
            Object stored = row.get(property.id);
            if (stored == null) {
                return false;
            }
            if (operator >= CONTAINS) {
                String text = noCase ? lower((String) stored) : (String) stored;
                String part = noCase ? lower((String) value) : (String) value;
                return operator == CONTAINS ? text.contains(part)
                        : operator == STARTS_WITH ? text.startsWith(part) : text.endsWith(part);
            }
            int c = compare(stored, value, noCase);
            switch (operator) {
                case EQUAL: return c == 0;
                case NOT_EQUAL: return c != 0;
                case GREATER: return c > 0;
                case GREATER_OR_EQUAL: return c >= 0;
                case LESS: return c < 0;
                default: return c <= 0;
            }
        });
    }

    /** Whether the value is one of the given ones, or with {@code not}, none of them. */
    public static <T> Condition<T> oneOf(Property<T> property, Object[] values, boolean not,
                                         QueryBuilder.StringOrder order) {
        boolean noCase = order == QueryBuilder.StringOrder.CASE_INSENSITIVE;
        return new Condition<>(row -> {
            Object stored = row.get(property.id);
            if (stored == null) {
                return false;
            }
            for (Object value : values) {
                if (compare(stored, value, noCase) == 0) {
                    return !not;
                }
            }
            return not;
        });
    }

    /** Stored values are compared as ObjectBox does: numbers by value, strings by their chars. */
    static int compare(Object a, Object b, boolean noCase) {
        if (a instanceof String) {
            return noCase ? ((String) a).compareToIgnoreCase((String) b) : ((String) a).compareTo((String) b);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }

    private static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }
}
