package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;

/**
 * Stores a {@link HeadRelationshipType} as its code; a code no constant has reads back as null.
 */
public class HeadRelationshipTypeConverter implements PropertyConverter<HeadRelationshipType, String> {

    @Override
    public HeadRelationshipType convertToEntityProperty(String databaseValue) {
        return HeadRelationshipType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(HeadRelationshipType entityProperty) {
        // Null passes through as null. Rows hold the code, so a constant's code must not change
        // once data exists.
        return entityProperty == null ? null : entityProperty.code;
    }
}
