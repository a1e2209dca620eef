package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.NewBornStatus;

/**
 * Stores a {@link NewBornStatus} as its code; a code no constant has reads back as null.
 */
public class NewBornStatusConverter implements PropertyConverter<NewBornStatus, String> {

    @Override
    public NewBornStatus convertToEntityProperty(String databaseValue) {
        return NewBornStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(NewBornStatus entityProperty) {
        // Null stays null. The persisted value is the code, so changing it leaves rows saved
        // earlier unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
