package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.MaritalStatus;

/**
 * Stores a {@link MaritalStatus} as its code; a code no constant has reads back as null.
 */
public class MaritalStatusConverter implements PropertyConverter<MaritalStatus, String> {

    @Override
    public MaritalStatus convertToEntityProperty(String databaseValue) {
        return MaritalStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(MaritalStatus entityProperty) {
        // Null passes through as null. Rows hold the code, so changing it leaves rows already
        // saved unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
