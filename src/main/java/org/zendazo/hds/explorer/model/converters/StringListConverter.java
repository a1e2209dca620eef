package org.zendazo.hds.explorer.model.converters;

import io.objectbox.converter.PropertyConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Stores a list of strings, such as media file paths, as a JSON array, so a value may hold any
 * character, commas included.
 */
public class StringListConverter implements PropertyConverter<List<String>, String> {

    /**
     * The anonymous TypeToken subclass keeps the element type, so Gson reads back an ArrayList of
     * String rather than raw values.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<String>>() {}.getType();

    @Override
    public List<String> convertToEntityProperty(String databaseValue) {
        // Null stays null both ways; an empty list is stored as "[]" and reads back as an empty
        // list, not null.
        return databaseValue == null ? null : new Gson().fromJson(databaseValue, LIST_TYPE);
    }

    @Override
    public String convertToDatabaseValue(List<String> entityProperty) {
        return entityProperty == null ? null : new Gson().toJson(entityProperty, LIST_TYPE);
    }
}
