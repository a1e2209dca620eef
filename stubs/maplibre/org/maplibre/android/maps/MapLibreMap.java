/*
 * Stand-in for MapLibre's MapLibreMap (org.maplibre.gl:android-sdk), whose served class drives the
 * native renderer that cannot load under Robolectric. Compiled over the served class of the same
 * name; it keeps the style and the camera in Java and does the camera arithmetic itself, on the
 * Web Mercator projection with MapLibre's 512-pixel tiles, so the camera the app frames its
 * markers with is the one a real map would show.
 */
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/** The map shown by a {@link MapView}: its style and its camera. */
public final class MapLibreMap {

    /** Width of the world at zoom 0, in density-independent pixels. */
    private static final double TILE_SIZE = 512d;
    private static final double MAX_ZOOM = 25.5d;

    private final MapView view;
    private Style style;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0d, 0d)).zoom(0d).build();

    MapLibreMap(MapView view) {
        this.view = view;
    }

    /** Loads the style and then tells {@code loaded}, later on the main thread as MapLibre does. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
        Style next = new Style(builder.getUri());
        style = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (view.isDestroyed()) return;
            style = next;
            if (loaded != null) loaded.onStyleLoaded(next);
            view.invalidate();
        });
    }

    /** The loaded style, or null while it loads. */
    public Style getStyle() {
        return style;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves to the update's camera; the stand-in does not animate, so it arrives at once. */
    public void easeCamera(CameraUpdate update, int durationMs) {
        camera = update.getCameraPosition(this);
        view.invalidate();
    }

    /**
     * The camera that shows the bounds inside the view less the padding ({left, top, right,
     * bottom} in pixels), or null when the view leaves no room for them.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double density = view.getResources().getDisplayMetrics().density;
        double width = (view.getWidth() - padding[0] - padding[2]) / density;
        double height = (view.getHeight() - padding[1] - padding[3]) / density;
        if (width <= 0 || height <= 0) return null;
        double west = x(bounds.getLonWest());
        double east = x(bounds.getLonEast());
        double north = y(bounds.getLatNorth());
        double south = y(bounds.getLatSouth());
        // the zoom at which the bounds just fit, in whichever direction is tighter
        double scale = Math.min(width / ((east - west) * TILE_SIZE), height / ((south - north) * TILE_SIZE));
        double zoom = Math.max(0d, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        double worldPx = TILE_SIZE * Math.pow(2, zoom) * density;
        // uneven padding moves the centre of the free area away from the view's centre
        double centreX = (west + east) / 2 - (padding[0] - padding[2]) / 2d / worldPx;
        double centreY = (north + south) / 2 - (padding[1] - padding[3]) / 2d / worldPx;
        return new CameraPosition.Builder().target(latLngOf(centreX, centreY)).zoom(zoom).build();
    }

    /** Where a point shows in the view, in pixels from its top left corner: {x, y}. */
    double[] toScreen(double latitude, double longitude) {
        double worldPx = TILE_SIZE * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
        LatLng target = camera.target;
        return new double[]{
                (x(longitude) - x(target.getLongitude())) * worldPx + view.getWidth() / 2d,
                (y(latitude) - y(target.getLatitude())) * worldPx + view.getHeight() / 2d};
    }

    /** Longitude as a fraction of the world's width, from 0 at 180° W. */
    private static double x(double longitude) {
        return (longitude + 180d) / 360d;
    }

    /** Latitude as a Mercator fraction of the world's height, from 0 at the top. */
    private static double y(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private static LatLng latLngOf(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360d - 180d);
    }
}
