package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.ImmunizationStatus;

/**
 * Stores a {@link ImmunizationStatus} as its code; a code no constant has reads back as null.
 */
public class ImmunizationStatusConverter implements PropertyConverter<ImmunizationStatus, String> {

    @Override
    public ImmunizationStatus convertToEntityProperty(String databaseValue) {
        return ImmunizationStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(ImmunizationStatus entityProperty) {
        // Null passes through as null. Rows hold the code, so a constant's code must not change
        // once data exists.
        return entityProperty == null ? null : entityProperty.code;
    }
}
