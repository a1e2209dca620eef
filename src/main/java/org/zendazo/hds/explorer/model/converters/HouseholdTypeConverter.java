package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.HouseholdType;

/**
 * Stores a {@link HouseholdType} as its code; a code no constant has reads back as null.
 */
public class HouseholdTypeConverter implements PropertyConverter<HouseholdType, String> {

    @Override
    public HouseholdType convertToEntityProperty(String databaseValue) {
        return HouseholdType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(HouseholdType entityProperty) {
        // Null stays null. Stored rows hold this code, so changing a constant's code leaves them
        // unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
