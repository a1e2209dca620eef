package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.NoVisitReason;

/**
 * Stores a {@link NoVisitReason} as its code; a code no constant has reads back as null.
 */
public class NoVisitReasonConverter implements PropertyConverter<NoVisitReason, String> {

    @Override
    public NoVisitReason convertToEntityProperty(String databaseValue) {
        return NoVisitReason.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(NoVisitReason entityProperty) {
        // Null passes through as null. Rows hold the code, so a constant's code must not change
        // once stored.
        return entityProperty == null ? null : entityProperty.code;
    }
}
