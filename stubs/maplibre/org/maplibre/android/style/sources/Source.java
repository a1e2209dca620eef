/*
 * Stand-in for MapLibre's Source (org.maplibre.gl:android-sdk), whose served class is a handle on
 * the native renderer that cannot load under Robolectric. Compiled over the served class of the
 * same name; only the id, which the style keys its sources by, is kept.
 */
package org.maplibre.android.style.sources;

/** A named source of map data. */
public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
