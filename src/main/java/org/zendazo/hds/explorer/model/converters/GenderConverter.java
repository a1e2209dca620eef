package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.Gender;

/**
 * Stores a {@link Gender} as its code; a code no constant has reads back as null.
 */
public class GenderConverter implements PropertyConverter<Gender, String> {

    @Override
    public Gender convertToEntityProperty(String databaseValue) {
        return Gender.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(Gender entityProperty) {
        // Null stays null. Rows hold the code, so a constant's code must stay fixed once any data
        // uses it.
        return entityProperty == null ? null : entityProperty.code;
    }
}
