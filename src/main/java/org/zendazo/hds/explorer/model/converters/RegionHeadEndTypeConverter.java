package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadEndType;

/**
 * Stores a {@link RegionHeadEndType} as its code; a code no constant has reads back as null.
 */
public class RegionHeadEndTypeConverter implements PropertyConverter<RegionHeadEndType, String> {

    @Override
    public RegionHeadEndType convertToEntityProperty(String databaseValue) {
        return RegionHeadEndType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(RegionHeadEndType entityProperty) {
        // Null passes through as null. Rows hold the code, so changing a constant's code leaves
        // existing rows unmatched.
        return entityProperty == null ? null : entityProperty.code;
    }
}
