package io.objectbox.query;

import io.objectbox.Property;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Stand-in for ObjectBox's PropertyQuery (Arm has no ObjectBox native library; see
 * io.objectbox.BoxStore): the stored values of one property of a query's objects, in result order,
 * leaving out objects without a value.
 */
public class PropertyQuery {

    private final Supplier<List<Map<Integer, Object>>> rows;
    private final Property<?> property;
    private boolean distinct;

    PropertyQuery(Supplier<List<Map<Integer, Object>>> rows, Property<?> property) {
        this.rows = rows;
        this.property = property;
    }

    /** Each value once; as in ObjectBox, strings that differ only in case count as one. */
    public PropertyQuery distinct() {
        distinct = true;
        return this;
    }

    public String[] findStrings() {
        List<String> values = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map<Integer, Object> row : rows.get()) {
            String value = (String) row.get(property.id);
            if (value != null && (!distinct || seen.add(value.toLowerCase(Locale.ROOT)))) {
                values.add(value);
            }
        }
        return values.toArray(new String[0]);
    }
}
