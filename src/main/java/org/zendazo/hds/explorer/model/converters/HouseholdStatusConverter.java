package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.HouseholdStatus;

/**
 * Stores a {@link HouseholdStatus} as its code; a code no constant has reads back as null.
 */
public class HouseholdStatusConverter implements PropertyConverter<HouseholdStatus, String> {

    @Override
    public HouseholdStatus convertToEntityProperty(String databaseValue) {
        return HouseholdStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(HouseholdStatus entityProperty) {
        // Null passes through as null. Rows hold the code, so a constant's code must stay fixed
        // once stored.
        return entityProperty == null ? null : entityProperty.code;
    }
}
