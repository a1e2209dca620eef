/*
 * Stand-in for MapLibre's SymbolLayer (org.maplibre.gl:android-sdk), whose served class is created
 * by the native renderer that cannot load under Robolectric. Compiled over the served class of the
 * same name; it keeps its source id and the icon and text properties the stand-in MapView draws.
 */
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Icons and labels drawn at a source's points. */
public class SymbolLayer extends Layer {

    private final String sourceId;

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }

    /** The image id set with iconImage(String), or null. */
    public String iconImageId() {
        Object value = valueOf("icon-image");
        return value instanceof String ? (String) value : null;
    }

    /** "bottom" or "center" as set with iconAnchor; MapLibre's default is "center". */
    public String iconAnchorName() {
        Object value = valueOf("icon-anchor");
        return value instanceof String ? (String) value : "center";
    }

    /**
     * The feature property a textField(get(name)) expression reads, or null for any other text
     * field; the stand-in evaluates no other expression.
     */
    public String textPropertyName() {
        Object value = valueOf("text-field");
        if (!(value instanceof Expression)) return null;
        Object[] parts = ((Expression) value).toArray();
        return parts.length == 2 && "get".equals(parts[0]) ? String.valueOf(parts[1]) : null;
    }
}
