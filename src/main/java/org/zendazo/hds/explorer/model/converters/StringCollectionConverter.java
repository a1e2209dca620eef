package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stores a set of codes, such as module codes, as one comma-separated string, so a query can find a
 * code inside it with contains.
 */
public class StringCollectionConverter implements PropertyConverter<Set<String>, String> {

    private static final String SEPARATOR = ",";

    @Override
    public Set<String> convertToEntityProperty(String databaseValue) {
        // Unlike the write side, a null column reads back as an empty set, not null.
        return getCollectionFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(Set<String> entityProperty) {
        // Null stays null here. Only direct callers of getStringFrom get an empty string for a
        // null collection.
        return entityProperty == null ? null : getStringFrom(entityProperty);
    }

    /**
     * Joins the codes in their iteration order; null gives an empty string.
     */
    public static String getStringFrom(Collection<String> collection) {
        return collection == null ? "" : String.join(SEPARATOR, collection);
    }

    /**
     * Splits the string back into codes, trimmed and without blanks; null gives an empty set.
     */
    public static Set<String> getCollectionFrom(String text) {
        Set<String> codes = new LinkedHashSet<>();
        if (text == null) return codes;
        for (String code : text.split(SEPARATOR)) {
            // Trimming and skipping blanks means " a, ,b,,c" reads back as {a, b, c}, and a
            // repeated code is kept once.
            if (!code.trim().isEmpty()) codes.add(code.trim());
        }
        return codes;
    }
}
