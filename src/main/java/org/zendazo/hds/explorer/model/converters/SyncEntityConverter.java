package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.SyncEntity;

/**
 * Stores a {@link SyncEntity} as its int code; a code no constant has reads back as null.
 */
public class SyncEntityConverter implements PropertyConverter<SyncEntity, Integer> {

    @Override
    public SyncEntity convertToEntityProperty(Integer databaseValue) {
        // getFrom takes an int, so a null column must be caught here; unboxing it would throw a
        // NullPointerException.
        return databaseValue == null ? null : SyncEntity.getFrom(databaseValue);
    }

    @Override
    public Integer convertToDatabaseValue(SyncEntity entityProperty) {
        return entityProperty == null ? null : entityProperty.code;
    }
}
