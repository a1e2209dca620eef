/*
 * Stand-in for MapLibre's Style (org.maplibre.gl:android-sdk), whose served class hands images,
 * sources and layers to the native renderer that cannot load under Robolectric. Compiled over the
 * served class of the same name; it keeps them in Java, in the order added, for the stand-in
 * MapView to draw. The style URI is kept but not fetched: the stand-in draws no base map.
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/** The loaded style of a map: its images, sources and layers. */
public class Style {

    private final String uri;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    Style(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public void addSource(Source source) {
        // A repeated id replaces the earlier source here, as in addLayer; MapLibre throws instead.
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    /** The layers in drawing order, the first at the bottom. */
    public List<Layer> getLayers() {
        return new ArrayList<>(layers.values());
    }

    /** Told once the style has loaded, when images, sources and layers may be added. */
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    /** What style to load. */
    public static class Builder {

        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }

        public String getUri() {
            return uri;
        }
    }
}
