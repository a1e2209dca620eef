/*
 * Stand-in for MapLibre's entry point (org.maplibre.gl:android-sdk), whose native renderer
 * (libGLESv3, libEGL, libandroid) cannot load on a JVM under Robolectric. Compiled over the served
 * class of the same name (stubs/maplibre is a compile source root), it keeps only what the app
 * calls: the one-time initialisation before a MapView is inflated.
 */
package org.maplibre.android;

import android.content.Context;

/** The process-wide MapLibre instance; the stand-in has no renderer to set up. */
public final class MapLibre {

    private static MapLibre instance;

    private MapLibre() {
    }

    /**
     * Unlike MapLibre, this never keeps the context.
     */
    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) {
            instance = new MapLibre();
        }
        return instance;
    }
}
