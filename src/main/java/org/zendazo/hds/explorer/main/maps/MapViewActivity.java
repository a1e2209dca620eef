/*
 * Shows a MapLibre map of household markers, plus an optional origin marker, passed in through the
 * launching intent, then moves the camera to frame them. onCreate reads the intent extras and then
 * asks for the map asynchronously. Once the style from the URL string resource has loaded,
 * showMarkers registers icons, GeoJSON sources and symbol layers, and hands the collected
 * positions to showAll for camera placement. Each lifecycle callback is forwarded to the MapView
 * so it can start, pause, save and release its own resources in step with the activity.
 */
package org.zendazo.hds.explorer.main.maps;

import static org.maplibre.android.style.expressions.Expression.get;
import static org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap;
import static org.maplibre.android.style.layers.PropertyFactory.iconAnchor;
import static org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.textAnchor;
import static org.maplibre.android.style.layers.PropertyFactory.textColor;
import static org.maplibre.android.style.layers.PropertyFactory.textField;
import static org.maplibre.android.style.layers.PropertyFactory.textFont;
import static org.maplibre.android.style.layers.PropertyFactory.textOffset;
import static org.maplibre.android.style.layers.PropertyFactory.textOptional;
import static org.maplibre.android.style.layers.PropertyFactory.textSize;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.AppBar;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

public class MapViewActivity extends TextsAppCompatActivity {

    private static final String TAG = "MapViewActivity";

    /**
     * Source, image and layer ids in the map style; symbolLayer ties each layer to its source id
     * and image name, so each set must match, and the household and origin sets differ so both can
     * be added to one style.
     */
    private static final String HOUSEHOLD_SOURCE = "hds-households";
    private static final String HOUSEHOLD_ICON = "hds-household-icon";
    private static final String HOUSEHOLD_LAYER = "hds-households-layer";

    private static final String ORIGIN_SOURCE = "hds-origin";
    private static final String ORIGIN_ICON = "hds-origin-icon";
    private static final String ORIGIN_LAYER = "hds-origin-layer";

    /**
     * Property key written by featureOf and read by textField(get(TITLE)); the two must stay the
     * same or the labels come out blank.
     */
    private static final String TITLE = "title";
    /**
     * Also serves as the zoom for a lone position, and as the ceiling applied to a fitted camera.
     */
    private static final double MAX_ZOOM = 16d; //prevent single point from zooming so close

    private MapView mapView;
    private MapMarker originMarker;
    private ArrayList<MapMarker> markersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MapLibre has to be initialised with a context before the layout containing the MapView
        // is inflated.
        MapLibre.getInstance(this);

        setContentView(R.layout.map_view);

        AppBar.setup(this, R.string.title_map);

        mapView = findViewById(R.id.mapView);
        // The MapView needs its own onCreate, given the saved state, before getMapAsync is used.
        mapView.onCreate(savedInstanceState);

        // Fills markersList and originMarker, which showMarkers reads later in the style callback.
        initialize();
        mapView.addOnDidFailLoadingMapListener(message -> Log.w(TAG, "map style did not load: " + message));
        mapView.getMapAsync(map -> {
            Style.Builder style = new Style.Builder().fromUri(getString(R.string.map_style_url));
            // Markers are added only once the style has loaded, since images, sources and layers
            // are added to that loaded Style.
            map.setStyle(style, loadedStyle -> showMarkers(map, loadedStyle));
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mapView is assigned in onCreate; the null check keeps each forwarded callback from
        // failing if it was never set.
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * Either extra may be absent, leaving the field null; a null markersList makes showMarkers
     * draw nothing, and a null originMarker just skips the origin layer.
     */
    private void initialize() {
        Intent intent = getIntent();

        String title = intent.getStringExtra("pageTitle");

        markersList = intent.getParcelableArrayListExtra("markersList");
        originMarker = intent.getParcelableExtra("originMarker");

        if (title != null) AppBar.setSubtitle(this, title);
    }

    // Font stack used for the marker labels.
    private static final String[] LABEL_FONT = {"Noto Sans Regular"};

    private void showMarkers(MapLibreMap map, Style style) {
        // Without a household list nothing is drawn and the camera is not moved, even when an
        // origin marker was passed.
        if (markersList == null) return;

        int labelColor = getResources().getColor(R.color.ui_text);
        List<LatLng> positions = new ArrayList<>();

        // One source holding every household marker, each carrying its title
        // as a property for the label.
        List<Feature> features = new ArrayList<>();
        for (MapMarker marker : markersList) {
            features.add(featureOf(marker));
            positions.add(latLngOf(marker));
        }
        // The icon is registered before the layer that names it, and the source holds every
        // household feature before the layer reads from it.
        style.addImage(HOUSEHOLD_ICON, bitmapOf(R.drawable.ic_map_household));
        style.addSource(new GeoJsonSource(HOUSEHOLD_SOURCE, FeatureCollection.fromFeatures(features)));
        // The icon is anchored at its bottom so it stands above the point; the label hangs below
        // the point, 0.3 ems down from its top edge.
        style.addLayer(symbolLayer(
                HOUSEHOLD_LAYER, HOUSEHOLD_SOURCE, HOUSEHOLD_ICON, "bottom",
                labelColor, "top", new Float[]{0f, 0.3f}));

        // The user's own position, shown with its own icon and layer.
        if (originMarker != null) {
            style.addImage(ORIGIN_ICON, bitmapOf(R.drawable.ic_map_my_position));
            style.addSource(new GeoJsonSource(
                    ORIGIN_SOURCE, FeatureCollection.fromFeature(featureOf(originMarker))));
            // The origin icon is centred on the point, so its label is pushed 1.2 ems down to
            // clear the icon's lower half.
            style.addLayer(symbolLayer(
                    ORIGIN_LAYER, ORIGIN_SOURCE, ORIGIN_ICON, "center",
                    labelColor, "top", new Float[]{0f, 1.2f}));
            positions.add(latLngOf(originMarker));
        }

        showAll(map, positions);
    }

    private SymbolLayer symbolLayer(String layerId, String sourceId, String image, String anchor,
                                    int textColor, String textAnchor, Float[] textOffset) {
        // Icons may overlap and ignore placement, so every marker icon is drawn however crowded;
        // labels are optional, so a colliding label is dropped while its icon stays.
        return new SymbolLayer(layerId, sourceId).withProperties(
                iconImage(image),
                iconAnchor(anchor),
                iconAllowOverlap(true),
                iconIgnorePlacement(true),
                textField(get(TITLE)),
                textFont(LABEL_FONT),
                textColor(textColor),
                textSize(12f),
                textAnchor(textAnchor),
                textOffset(textOffset),
                textOptional(true)
        );
    }

    // A single position has nothing to frame, so it is centred at the default
    // zoom, capped so a lone household is not blown up.
    private void showAll(MapLibreMap map, List<LatLng> positions) {
        // With no positions the camera is left where it is.
        if (positions.isEmpty()) return;

        CameraPosition camera = null;
        // Identical positions give a zero-size box with nothing to fit. The 96 dp padding is
        // converted to pixels per side, e.g. density 2.0 gives 192 px.
        if (!allTheSame(positions)) {
            int padding = Math.round(96 * getResources().getDisplayMetrics().density);
            camera = map.getCameraForLatLngBounds(
                    new LatLngBounds.Builder().includes(positions).build(),
                    new int[]{padding, padding, padding, padding});
        }

        // If fitting gave no camera or no target, the first position is centred at MAX_ZOOM; a fit
        // tighter than the cap, say zoom 18 for two neighbouring households, is reset to 16 while
        // keeping its target.
        if (camera == null || camera.target == null) {
            camera = new CameraPosition.Builder()
                    .target(positions.get(0))
                    .zoom(MAX_ZOOM)
                    .build();
        } else if (camera.zoom > MAX_ZOOM) {
            camera = new CameraPosition.Builder(camera).zoom(MAX_ZOOM).build();
        }

        // Animates to the chosen camera over 800 ms rather than jumping.
        map.easeCamera(CameraUpdateFactory.newCameraPosition(camera), 800);
    }

    /**
     * Compares coordinates with exact double equality; a one-element list is reported as all the
     * same.
     */
    private static boolean allTheSame(List<LatLng> positions) {
        LatLng first = positions.get(0);
        for (LatLng position : positions) {
            if (position.getLatitude() != first.getLatitude()
                    || position.getLongitude() != first.getLongitude()) return false;
        }
        return true;
    }

    private static LatLng latLngOf(MapMarker mapMarker) {
        return new LatLng(mapMarker.getGpsLatitude(), mapMarker.getGpsLongitude());
    }

    // GeoJSON coordinates are (lng, lat). A null title is stored as empty.
    private static Feature featureOf(MapMarker mapMarker) {
        Feature feature = Feature.fromGeometry(Point.fromLngLat(
                mapMarker.getGpsLongitude(), mapMarker.getGpsLatitude()));
        feature.addStringProperty(TITLE,
                mapMarker.getTittle() == null ? "" : mapMarker.getTittle());
        return feature;
    }

    /**
     * Rasterises a drawable for the map image registry.
     *
     * @param drawableRes the drawable to rasterise at its intrinsic size.
     */
    private Bitmap bitmapOf(int drawableRes) {
        // The bitmap takes the drawable's intrinsic size, so the drawable must report a positive
        // width and height.
        Drawable drawable = AppCompatResources.getDrawable(this, drawableRes);
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        // Bounds must be set to the bitmap size before drawing, or the drawable is not drawn
        // across the bitmap.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

}
