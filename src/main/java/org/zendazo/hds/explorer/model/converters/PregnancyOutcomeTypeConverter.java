package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;

/**
 * Stores a {@link PregnancyOutcomeType} as its code; a code no constant has reads back as null.
 */
public class PregnancyOutcomeTypeConverter implements PropertyConverter<PregnancyOutcomeType, String> {

    @Override
    public PregnancyOutcomeType convertToEntityProperty(String databaseValue) {
        return PregnancyOutcomeType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(PregnancyOutcomeType entityProperty) {
        // Null passes through as null. Rows hold the code, so a constant's code must stay fixed
        // once data exists.
        return entityProperty == null ? null : entityProperty.code;
    }
}
