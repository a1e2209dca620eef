package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;

/**
 * Stores a {@link PregnancyVisitType} as its code; a code no constant has reads back as null.
 */
public class PregnancyVisitTypeConverter implements PropertyConverter<PregnancyVisitType, String> {

    @Override
    public PregnancyVisitType convertToEntityProperty(String databaseValue) {
        return PregnancyVisitType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(PregnancyVisitType entityProperty) {
        // Null passes through as null. Rows hold the code, so changing a constant's code leaves
        // existing rows unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
