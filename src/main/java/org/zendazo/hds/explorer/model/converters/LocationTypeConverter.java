package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.LocationType;

/**
 * Stores a {@link LocationType} as its code; a code no constant has reads back as null.
 */
public class LocationTypeConverter implements PropertyConverter<LocationType, String> {

    @Override
    public LocationType convertToEntityProperty(String databaseValue) {
        return LocationType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(LocationType entityProperty) {
        // Null stays null. Rows hold the code, so changing a constant's code leaves existing rows
        // unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
