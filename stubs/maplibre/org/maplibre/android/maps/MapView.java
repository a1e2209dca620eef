/*
 * Stand-in for MapLibre's MapView (org.maplibre.gl:android-sdk), whose served class renders through
 * a native OpenGL library (libGLESv3, libEGL, libandroid) that cannot load on a JVM under
 * Robolectric. Compiled over the served class of the same name (stubs/maplibre is a compile source
 * root), so layouts and the app's code use it unchanged. It draws plainly with the Android Canvas:
 * a blank background (no base map tiles are fetched), then each symbol layer's points with their
 * icon and title where the camera puts them.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.Point;

/** A view showing a {@link MapLibreMap}; the activity forwards its lifecycle to it. */
public class MapView extends FrameLayout {

    private final MapLibreMap map = new MapLibreMap(this);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE8));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Labels keep this fixed 12sp size; MapLibre would use the layer's text-size, 16 by
        // default.
        labelPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * These lifecycle calls do nothing here; in MapLibre they drive the native map's rendering.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    /** Kept for MapLibre's API; the stand-in fetches no style, so loading never fails. */
    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
    }

    /** Hands over the map later on the main thread, as MapLibre does once its renderer is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Style style = map.getStyle();
        if (style == null) return;
        for (Layer layer : style.getLayers()) {
            if (!(layer instanceof SymbolLayer)) continue;
            SymbolLayer symbols = (SymbolLayer) layer;
            Source source = style.getSource(symbols.getSourceId());
            if (!(source instanceof GeoJsonSource)) continue;
            Bitmap icon = symbols.iconImageId() == null ? null : style.getImage(symbols.iconImageId());
            boolean bottom = "bottom".equals(symbols.iconAnchorName());
            String textProperty = symbols.textPropertyName();
            // Every point is drawn; MapLibre hides symbols that would overlap unless overlap is
            // allowed.
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (!(feature.geometry() instanceof Point)) continue;
                Point point = (Point) feature.geometry();
                double[] at = map.toScreen(point.latitude(), point.longitude());
                float x = (float) at[0];
                float y = (float) at[1];
                if (icon != null) {
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f,
                            bottom ? y - icon.getHeight() : y - icon.getHeight() / 2f, null);
                }
                if (textProperty != null && feature.hasProperty(textProperty)) {
                    float below = icon == null || bottom ? 0 : icon.getHeight() / 2f;
                    canvas.drawText(feature.getStringProperty(textProperty), x,
                            y + below + labelPaint.getTextSize(), labelPaint);
                }
            }
        }
    }

    /** Told when the map's style could not be loaded. */
    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }
}
