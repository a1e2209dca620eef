package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;

/**
 * Stores a {@link HeadRelationshipEndType} as its code; a code no constant has reads back as null.
 */
public class HeadRelationshipEndTypeConverter implements PropertyConverter<HeadRelationshipEndType, String> {

    @Override
    public HeadRelationshipEndType convertToEntityProperty(String databaseValue) {
        return HeadRelationshipEndType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(HeadRelationshipEndType entityProperty) {
        // Null passes through as null. Stored rows hold this code, so changing a constant's code
        // leaves them unmatched on reading.
        return entityProperty == null ? null : entityProperty.code;
    }
}
