/*
 * Drives the nearby search with Robolectric. Before each test, three locations and households are
 * stored at growing distances north of a fixed point, and home opens as a field worker.
 * searchWithinOneKilometre presses home's nearby button, grants the location permissions, sets a
 * GPS fix at that point, delivers the permission result and picks the 1 km row; the list and map
 * tests start from the list screen it opens. The other two tests cover a tablet whose providers
 * are all disabled and a member search started straight from an intent.
 */
package org.zendazo.hds.explorer.main.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.homeAsFieldWorker;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.opened;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import io.objectbox.BoxStore;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.main.ScreenTestSupport;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.main.GpsSearchedListActivity;
import org.zendazo.hds.explorer.main.HomeActivity;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.explorer.widget.member_details.Distance;

/**
 * The nearby search from home: the location permission is asked for and the search goes on once
 * granted, the tablet's position (Robolectric's location shadow) is the centre, the households
 * within the chosen distance are listed, and the map shows them around that position; without a
 * position the search says so, and a member's search centres on the member's home.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyFromHomeTest {

    /**
     * The fix used as the tablet's position; the households are placed relative to it.
     */
    private static final double LAT = -25.9650;
    private static final double LON = 32.5800;

    private HomeActivity home;

    @Before
    public void householdsAroundTheTablet() {
        BoxStore store = ObjectBoxDatabase.get();
        // 0 m, about 330 m north and about 5.5 km north of the tablet
        store.boxFor(Location.class).put(Arrays.asList(location("L1", LAT, LON),
                location("L2", LAT + 0.003, LON), location("L3", LAT + 0.05, LON)));
        // Each household refers to its location by code: H1 to L1, H2 to L2, H3 to L3.
        store.boxFor(Household.class).put(Arrays.asList(household("H1", "Banda", "L1"),
                household("H2", "Chongo", "L2"), household("H3", "Far", "L3")));
        home = homeAsFieldWorker();
    }

    @After
    public void signOut() {
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void listsTheHouseholdsWithinTheChosenDistanceOfTheTablet() {
        GpsSearchedListActivity list = searchWithinOneKilometre();

        // Two of the three households lie within 1 km, and the summary names the origin My
        // location.
        assertEquals("2 households within 1.00 km of My location",
                ((TextView) list.findViewById(R.id.txtNearbySummary)).getText().toString());
        RecyclerListView rows = list.findViewById(R.id.lvNearbyList);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The first row is H1; the second row's detail line shows H2's code and its distance in
        // metres.
        assertEquals("Banda", ((TextView) rows.getChildAt(0).findViewById(R.id.txtNearbyName)).getText().toString());
        assertEquals("H2 · 334 m", ((TextView) rows.getChildAt(1).findViewById(R.id.txtNearbyDetails)).getText().toString());
    }

    @Test
    public void theMapShowsTheFoundHouseholdsAroundTheTablet() {
        GpsSearchedListActivity list = searchWithinOneKilometre();
        // The map button starts MapViewActivity with an intent, which is built into an activity
        // below.
        list.findViewById(R.id.btNearbyShowMap).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), opened.getComponent().getClassName());

        MapViewActivity mapScreen = Robolectric.buildActivity(MapViewActivity.class, opened).setup().get();
        idle();
        MapLibreMap[] ready = new MapLibreMap[1];
        ((MapView) mapScreen.findViewById(R.id.mapView)).getMapAsync(map -> ready[0] = map);
        idle();
        Style style = ready[0].getStyle();
        // The households source holds both found households, and the origin source holds the
        // search centre.
        List<Feature> households = ((GeoJsonSource) style.getSource("hds-households")).querySourceFeatures(null);
        assertEquals(Arrays.asList("Banda", "Chongo"),
                Arrays.asList(households.get(0).getStringProperty("title"), households.get(1).getStringProperty("title")));
        List<Feature> origin = ((GeoJsonSource) style.getSource("hds-origin")).querySourceFeatures(null);
        assertEquals("My location", origin.get(0).getStringProperty("title"));
        // the camera frames both points: its centre lies between them
        CameraPosition camera = ready[0].getCameraPosition();
        assertTrue(camera.target.getLatitude() > LAT && camera.target.getLatitude() < LAT + 0.003);
        assertTrue(camera.zoom > 10 && camera.zoom <= 16);
    }

    @Test
    public void withoutAPositionTheSearchSaysSo() {
        // The permission is granted but both providers are disabled, so no position is available
        // and a message dialog appears in place of a list.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        home.findViewById(R.id.btHomeNearby).performClick();
        idle();

        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals(home.getString(R.string.su_home_nearby_no_fix_lbl),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }

    /** A member's search, as the members screen sends it: no centre, so it is the member's home. */
    @Test
    public void aMemberSearchListsTheNeighboursAroundTheMembersHome() {
        // M1 lives in H1, the centre; only M2 in H2 lies within 1 km, and the count of one shows
        // M1 itself is left out of its own list.
        Member ana = member("M1", "Ana", "H1");
        ObjectBoxDatabase.get().boxFor(Member.class).put(Arrays.asList(ana, member("M2", "Rui", "H2"), member("M3", "Eva", "H3")));
        // The intent carries only main_member and the distance, with no centre.
        Intent intent = new Intent(home, GpsSearchedListActivity.class)
                .putExtra("main_member", ana).putExtra("distance", Distance.KM1);

        GpsSearchedListActivity list = Robolectric.buildActivity(GpsSearchedListActivity.class, intent).setup().get();
        idle();

        RecyclerListView rows = list.findViewById(R.id.lvNearbyList);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Rui", ((TextView) rows.getChildAt(0).findViewById(R.id.memberItemName)).getText().toString());
        assertEquals("334 m", ((TextView) rows.getChildAt(0).findViewById(R.id.memberItemExtra)).getText().toString());
    }

    /** Home's nearby button, the permission asked and granted, and 1 km chosen. */
    private GpsSearchedListActivity searchWithinOneKilometre() {
        home.findViewById(R.id.btHomeNearby).performClick();
        // Home asks for the permission with request code 101, and the same code is sent back
        // below.
        assertEquals(101, shadowOf(home).getLastRequestedPermission().requestCode);

        Application app = home.getApplication();
        // Both permissions are granted on the application shadow before the result is delivered,
        // so the search can read the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Wall-clock and elapsed-realtime stamps taken now make the fix's age close to zero.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The test calls the callback itself with both permissions granted, and the search goes on
        // from there.
        home.onRequestPermissionsResult(101,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();

        // pickRow selects the row at KM1's ordinal, so it relies on the selector listing distances
        // in the enum's order.
        DialogFragment distances = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("GpsNearBySelectorDialog");
        ScreenTestSupport.pickRow(distances.getDialog(), Distance.KM1.ordinal());
        idle();
        // opened returns the list activity that the pick started.
        GpsSearchedListActivity list = opened(home, GpsSearchedListActivity.class);
        idle();
        return list;
    }

    /**
     * Builds an unsaved location named after its code; the nulls are passed to setPoint as given.
     */
    private static Location location(String code, double latitude, double longitude) {
        Location location = new Location();
        location.code = code;
        location.name = code;
        location.setPoint(latitude, longitude, null, null);
        return location;
    }

    /**
     * Builds an unsaved member; the member test stores it with the others.
     */
    private static Member member(String code, String name, String householdCode) {
        Member member = new Member();
        member.code = code;
        member.name = name;
        member.householdCode = householdCode;
        return member;
    }

    private static Household household(String code, String name, String location) {
        Household household = new Household();
        household.code = code;
        household.name = name;
        household.location = location;
        return household;
    }
}
