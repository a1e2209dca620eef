package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.MaritalStartStatus;

/**
 * Stores a {@link MaritalStartStatus} as its code; a code no constant has reads back as null.
 */
public class MaritalStartStatusConverter implements PropertyConverter<MaritalStartStatus, String> {

    @Override
    public MaritalStartStatus convertToEntityProperty(String databaseValue) {
        return MaritalStartStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(MaritalStartStatus entityProperty) {
        // Null stays null. The persisted value is the code, so a constant's code must not change
        // once stored.
        return entityProperty == null ? null : entityProperty.code;
    }
}
