package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;

/**
 * Stores a {@link HeadRelationshipStartType} as its code; a code no constant has reads back as
 * null.
 */
public class HeadRelationshipStartTypeConverter implements PropertyConverter<HeadRelationshipStartType, String> {

    @Override
    public HeadRelationshipStartType convertToEntityProperty(String databaseValue) {
        return HeadRelationshipStartType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(HeadRelationshipStartType entityProperty) {
        // Null stays null. The persisted value is the code, so changing a constant's code orphans
        // rows already saved with it.
        return entityProperty == null ? null : entityProperty.code;
    }
}
