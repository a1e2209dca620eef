package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.PregnancyStatus;

/**
 * Stores a {@link PregnancyStatus} as its code; a code no constant has reads back as null.
 */
public class PregnancyStatusConverter implements PropertyConverter<PregnancyStatus, String> {

    @Override
    public PregnancyStatus convertToEntityProperty(String databaseValue) {
        return PregnancyStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(PregnancyStatus entityProperty) {
        // Null stays null. The persisted value is the code, so changing it orphans rows already
        // saved.
        return entityProperty == null ? null : entityProperty.code;
    }
}
