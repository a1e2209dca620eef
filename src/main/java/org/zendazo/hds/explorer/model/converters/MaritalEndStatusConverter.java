package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;

/**
 * Stores a {@link MaritalEndStatus} as its code; a code no constant has reads back as null.
 */
public class MaritalEndStatusConverter implements PropertyConverter<MaritalEndStatus, String> {

    @Override
    public MaritalEndStatus convertToEntityProperty(String databaseValue) {
        return MaritalEndStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(MaritalEndStatus entityProperty) {
        // Null passes through as null. Rows hold the code, so changing a constant's code leaves
        // them unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
