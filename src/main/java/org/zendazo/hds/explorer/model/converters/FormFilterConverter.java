package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.data.FormFilter;

/**
 * Stores the subject type of a form, a {@link FormFilter}, by its constant name, since the
 * ordinal would change if the constants were reordered. An unknown name reads back as null.
 */
public class FormFilterConverter implements PropertyConverter<FormFilter, String> {

    @Override
    public FormFilter convertToEntityProperty(String databaseValue) {
        // Null is answered before the loop, so name() is never compared against a missing value.
        if (databaseValue == null) return null;
        for (FormFilter filter : FormFilter.values()) {
            // The match is exact and case-sensitive, so renaming a constant leaves rows stored
            // under the old name unmatched.
            if (filter.name().equals(databaseValue)) return filter;
        }
        return null;
    }

    @Override
    public String convertToDatabaseValue(FormFilter entityProperty) {
        return entityProperty == null ? null : entityProperty.name();
    }
}
