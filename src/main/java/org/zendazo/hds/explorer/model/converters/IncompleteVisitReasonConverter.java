package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;

/**
 * Stores a {@link IncompleteVisitReason} as its code; a code no constant has reads back as null.
 */
public class IncompleteVisitReasonConverter implements PropertyConverter<IncompleteVisitReason, String> {

    @Override
    public IncompleteVisitReason convertToEntityProperty(String databaseValue) {
        return IncompleteVisitReason.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(IncompleteVisitReason entityProperty) {
        // Null passes through as null. Stored rows hold this code, so a constant's code must stay
        // fixed once used.
        return entityProperty == null ? null : entityProperty.code;
    }
}
