package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.ExternalInMigrationType;

/**
 * Stores a {@link ExternalInMigrationType} as its code; a code no constant has reads back as null.
 */
public class ExternalInMigrationTypeConverter implements PropertyConverter<ExternalInMigrationType, String> {

    @Override
    public ExternalInMigrationType convertToEntityProperty(String databaseValue) {
        return ExternalInMigrationType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(ExternalInMigrationType entityProperty) {
        // Null passes through as null. Stored rows hold this code, so a constant's code must not
        // change once data exists.
        return entityProperty == null ? null : entityProperty.code;
    }
}
