package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.BirthPlace;

/**
 * Stores a {@link BirthPlace} as its code; a code no constant has reads back as null.
 */
public class BirthPlaceConverter implements PropertyConverter<BirthPlace, String> {

    @Override
    public BirthPlace convertToEntityProperty(String databaseValue) {
        return BirthPlace.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(BirthPlace entityProperty) {
        // Null passes through as null. Rows hold the code, so changing a constant's code leaves
        // already saved rows unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
