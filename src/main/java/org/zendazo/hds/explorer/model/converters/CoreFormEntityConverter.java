package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/**
 * Stores a {@link CoreFormEntity} as its code; a code no constant has reads back as null.
 */
public class CoreFormEntityConverter implements PropertyConverter<CoreFormEntity, String> {

    @Override
    public CoreFormEntity convertToEntityProperty(String databaseValue) {
        return CoreFormEntity.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(CoreFormEntity entityProperty) {
        // Null passes through as null. Rows hold the code, so renaming a constant is harmless but
        // changing its code is not.
        return entityProperty == null ? null : entityProperty.code;
    }
}
