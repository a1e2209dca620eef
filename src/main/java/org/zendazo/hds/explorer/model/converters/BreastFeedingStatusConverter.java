package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.BreastFeedingStatus;

/**
 * Stores a {@link BreastFeedingStatus} as its code; a code no constant has reads back as null.
 */
public class BreastFeedingStatusConverter implements PropertyConverter<BreastFeedingStatus, String> {

    @Override
    public BreastFeedingStatus convertToEntityProperty(String databaseValue) {
        return BreastFeedingStatus.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(BreastFeedingStatus entityProperty) {
        // Null stays null. The stored value is the code, so a constant's code must stay fixed once
        // rows hold it.
        return entityProperty == null ? null : entityProperty.code;
    }
}
