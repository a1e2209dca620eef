package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;

/**
 * Stores a {@link ResidencyStartType} as its code; a code no constant has reads back as null.
 */
public class ResidencyStartTypeConverter implements PropertyConverter<ResidencyStartType, String> {

    @Override
    public ResidencyStartType convertToEntityProperty(String databaseValue) {
        return ResidencyStartType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(ResidencyStartType entityProperty) {
        // Null stays null. The persisted value is the code, so changing a constant's code orphans
        // rows already saved.
        return entityProperty == null ? null : entityProperty.code;
    }
}
