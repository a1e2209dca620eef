/*
 * Stand-in for MapLibre's GeoJsonSource (org.maplibre.gl:android-sdk), whose served class hands
 * its features to the native renderer that cannot load under Robolectric. Compiled over the served
 * class of the same name; it keeps the features in Java so the stand-in MapView can draw them and
 * querySourceFeatures can answer with them.
 */
package org.maplibre.android.style.sources;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** A source holding GeoJSON features. */
public class GeoJsonSource extends Source {

    private final List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        if (features != null && features.features() != null) {
            this.features.addAll(features.features());
        }
    }

    /**
     * The source's features. Filter expressions need the native renderer; only {@code null}
     * (every feature) is answered here.
     */
    public final List<Feature> querySourceFeatures(Expression filter) {
        if (filter != null) {
            throw new UnsupportedOperationException("the map stand-in does not evaluate filters");
        }
        return new ArrayList<>(features);
    }
}
