package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Stores a {@link ResidencyEndType} as its code; a code no constant has reads back as null.
 */
public class ResidencyEndTypeConverter implements PropertyConverter<ResidencyEndType, String> {

    @Override
    public ResidencyEndType convertToEntityProperty(String databaseValue) {
        return ResidencyEndType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(ResidencyEndType entityProperty) {
        // Null passes through as null. Rows hold the code, so changing it leaves rows saved under
        // the old code unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
