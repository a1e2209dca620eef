package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import org.zendazo.hds.explorer.model.enums.ProxyHeadRole;

/**
 * Stores a {@link ProxyHeadRole} as its code; a code no constant has reads back as null.
 */
public class ProxyHeadRoleConverter implements PropertyConverter<ProxyHeadRole, String> {

    @Override
    public ProxyHeadRole convertToEntityProperty(String databaseValue) {
        return ProxyHeadRole.getFrom(databaseValue);
    }

    @Override
    public String convertToDatabaseValue(ProxyHeadRole entityProperty) {
        // Null passes through as null. Rows hold the code, so changing it orphans rows already
        // saved.
        return entityProperty == null ? null : entityProperty.code;
    }
}
