package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.OutMigrationType;

/**
 * Stores a {@link OutMigrationType} as its code; a code no constant has reads back as null.
 */
public class OutMigrationTypeConverter implements PropertyConverter<OutMigrationType, String> {

    @Override
    public OutMigrationType convertToEntityProperty(String databaseValue) {
        return OutMigrationType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(OutMigrationType entityProperty) {
        // Null stays null. Stored rows hold this code, so changing a constant's code leaves them
        // unmatched on reading.
        return entityProperty == null ? null : entityProperty.code;
    }
}
