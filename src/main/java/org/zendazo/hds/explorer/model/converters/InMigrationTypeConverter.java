package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.InMigrationType;

/**
 * Stores a {@link InMigrationType} as its code; a code no constant has reads back as null.
 */
public class InMigrationTypeConverter implements PropertyConverter<InMigrationType, String> {

    @Override
    public InMigrationType convertToEntityProperty(String databaseValue) {
        return InMigrationType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(InMigrationType entityProperty) {
        // Null stays null. The persisted value is the code, so changing it orphans rows already
        // saved.
        return entityProperty == null ? null : entityProperty.code;
    }
}
