/*
 * Stand-in for MapLibre's Layer (org.maplibre.gl:android-sdk), whose served class sets its
 * properties through the native renderer that cannot load under Robolectric. Compiled over the
 * served class of the same name; the properties are kept in Java, by name, for the stand-in
 * MapView to draw with.
 */
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/** A styled layer of the map. */
public abstract class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    /** The value set under a property name ("icon-image", "text-field", ...), or null. */
    Object valueOf(String name) {
        PropertyValue<?> value = properties.get(name);
        return value == null ? null : value.value;
    }
}
