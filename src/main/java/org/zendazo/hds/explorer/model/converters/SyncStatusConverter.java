package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.SyncStatus;

/**
 * Stores a {@link SyncStatus} as its int code; a code no constant has reads back as null.
 */
public class SyncStatusConverter implements PropertyConverter<SyncStatus, Integer> {

    @Override
    public SyncStatus convertToEntityProperty(Integer databaseValue) {
        // A null column returns null before getFrom is reached, so getFrom never sees null.
        return databaseValue == null ? null : SyncStatus.getFrom(databaseValue);
    }

    @Override
    public Integer convertToDatabaseValue(SyncStatus entityProperty) {
        // A null status stores null, so the column stays empty rather than holding a code.
        return entityProperty == null ? null : entityProperty.code;
    }
}
