package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.VisitReason;

/**
 * Stores a {@link VisitReason} as its code; a code no constant has reads back as null.
 */
public class VisitReasonConverter implements PropertyConverter<VisitReason, String> {

    @Override
    public VisitReason convertToEntityProperty(String databaseValue) {
        // Null goes to getFrom unchecked, so a null column reads back as whatever getFrom gives
        // for null.
        return VisitReason.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(VisitReason entityProperty) {
        return entityProperty == null ? null : entityProperty.code;
    }
}
