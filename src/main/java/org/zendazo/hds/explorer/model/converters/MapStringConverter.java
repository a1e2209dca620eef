package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Stores a string map, such as a column mapping, as a JSON object. It reads back as a
 * LinkedHashMap, so the entries keep the order they were stored in.
 */
public class MapStringConverter implements PropertyConverter<Map<String, String>, String> {

    /**
     * Asking Gson for LinkedHashMap rather than Map fixes the concrete type returned, and the
     * JSON's key order becomes iteration order.
     */
    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, String>>() {}.getType();

    @Override
    public Map<String, String> convertToEntityProperty(String databaseValue) {
        return databaseValue == null ? null : new Gson().fromJson(databaseValue, MAP_TYPE);
    }

    @Override
    public String convertToDatabaseValue(Map<String, String> entityProperty) {
        // Null stays null, while an empty map is stored as "{}" and reads back as an empty map.
        return entityProperty == null ? null : new Gson().toJson(entityProperty, MAP_TYPE);
    }
}
