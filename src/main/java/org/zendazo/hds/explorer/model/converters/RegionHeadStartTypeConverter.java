package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadStartType;

/**
 * Stores a {@link RegionHeadStartType} as its code; a code no constant has reads back as null.
 */
public class RegionHeadStartTypeConverter implements PropertyConverter<RegionHeadStartType, String> {

    @Override
    public RegionHeadStartType convertToEntityProperty(String databaseValue) {
        return RegionHeadStartType.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(RegionHeadStartType entityProperty) {
        // Null stays null. Stored rows hold this code, so a constant's code must not change once
        // data exists.
        return entityProperty == null ? null : entityProperty.code;
    }
}
