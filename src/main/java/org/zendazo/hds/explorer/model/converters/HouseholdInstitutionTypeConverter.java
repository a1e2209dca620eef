package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.HouseholdInstitutionType;

/**
 * Stores a {@link HouseholdInstitutionType} as its code; a code no constant has reads back as null.
 */
public class HouseholdInstitutionTypeConverter implements PropertyConverter<HouseholdInstitutionType, String> {

    @Override
    public HouseholdInstitutionType convertToEntityProperty(String databaseValue) {
        return HouseholdInstitutionType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(HouseholdInstitutionType entityProperty) {
        // Null stays null. The code is what gets persisted, so changing it leaves rows saved under
        // the old code unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
