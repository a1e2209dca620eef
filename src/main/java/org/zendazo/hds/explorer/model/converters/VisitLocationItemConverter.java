package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.VisitLocationItem;

/**
 * Stores a {@link VisitLocationItem} as its code; a code no constant has reads back as null.
 */
public class VisitLocationItemConverter implements PropertyConverter<VisitLocationItem, String> {

    @Override
    public VisitLocationItem convertToEntityProperty(String databaseValue) {
        // Unlike the int converters, this passes null straight on, so getFrom's own handling of
        // null decides what a null column reads back as.
        return VisitLocationItem.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(VisitLocationItem entityProperty) {
        return entityProperty == null ? null : entityProperty.code;
    }
}
