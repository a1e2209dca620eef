package org.zendazo.hds.explorer.main.maps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Locations;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.GpsSearchedListActivity;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.explorer.widget.LoadingDialog;
import org.zendazo.hds.explorer.widget.member_details.Distance;
import org.zendazo.hds.explorer.widget.member_details.GpsNearBySelectorDialog;

/**
 * Looks up a member's or household's GPS point and acts on it:
 *
 *  - show the point on the map,
 *  - search for others within a distance from that point,
 *  - search from the device's current position.
 */
public final class LocationActions {

    private LocationActions() {
    }

    /** Shows a HOUSEHOLD's point on the map, or explains that it has none. */
    public static void showHouseholdOnMap(FragmentActivity activity, Household household) {
        Location location = Locations.get().of(household);
        // A location without a GPS point gets the same message as a household with no location.
        if (location == null || location.isGpsNull()) {
            gpsNotAvailable(activity, R.string.member_list_gps_not_available_lbl);
            return;
        }
        ArrayList<MapMarker> markers = new ArrayList<>();
        markers.add(new MapMarker(location.gpsLatitude.doubleValue(), location.gpsLongitude.doubleValue(),
                household.nameOrCode(), household.code));
        openMap(activity, activity.getString(R.string.map_households), markers);
    }

    /** Searches within the chosen distance of a household's point. */
    public static void searchNearbyHouseholds(FragmentActivity activity, Household household) {
        Location location = Locations.get().of(household);
        if (location == null || location.isGpsNull()) {
            gpsNotAvailable(activity, R.string.member_list_gps_not_available_lbl);
            return;
        }
        GpsNearBySelectorDialog.createDialog(activity.getSupportFragmentManager(), new GpsNearBySelectorDialog.OnClickListener() {
            @Override
            public void onSelectedDistance(Distance distance) {
                Intent intent = new Intent(activity, GpsSearchedListActivity.class);
                // The household is the search centre here, sent together with its own coordinates.
                intent.putExtra("main_household", household);
                intent.putExtra("center_latitude", location.gpsLatitude);
                intent.putExtra("center_longitude", location.gpsLongitude);
                intent.putExtra("distance", distance);
                activity.startActivity(intent);
            }

            @Override
            public void onCancelClicked() {
            }
        }).show();
    }

    /** Shows a MEMBER's point on the map, or explains that it has none. */
    public static void showMemberOnMap(FragmentActivity activity, Member member) {
        Location location = Locations.get().of(member);
        if (location == null || location.isGpsNull()) {
            gpsNotAvailable(activity, R.string.member_list_member_gps_not_available_lbl);
            return;
        }
        ArrayList<MapMarker> markers = new ArrayList<>();
        markers.add(new MapMarker(location.gpsLatitude.doubleValue(), location.gpsLongitude.doubleValue(),
                member.name, member.code));
        openMap(activity, activity.getString(R.string.map_members_coordinates), markers);
    }

    /** Searches within the chosen distance of a member's point. */
    public static void searchNearbyMembers(FragmentActivity activity, Member member) {
        Location location = Locations.get().of(member);
        if (location == null || location.isGpsNull()) {
            gpsNotAvailable(activity, R.string.member_list_member_gps_not_available_lbl);
            return;
        }
        GpsNearBySelectorDialog.createDialog(activity.getSupportFragmentManager(), new GpsNearBySelectorDialog.OnClickListener() {
            @Override
            public void onSelectedDistance(Distance distance) {
                // the member's household is looked up only when the member has a household code
                Household memberHousehold = member.getHouseholdCode() == null
                        ? null
                        : Queries.getHouseholdBy(ObjectBoxDatabase.get().boxFor(Household.class),
                        ObjectBoxDatabase.get().boxFor(Residency.class), member.code);
                Intent intent = new Intent(activity, GpsSearchedListActivity.class);
                intent.putExtra("main_member", member);
                intent.putExtra("main_household", memberHousehold);
                intent.putExtra("distance", distance);
                activity.startActivity(intent);
            }

            @Override
            public void onCancelClicked() {
            }
        }).show();
    }

    // -------- search from the current position -----------------------------------------------

    /**
     * Asks for location permission when missing; otherwise finds the current position and opens
     * the distance dialog to search around it.
     */
    public static void searchNearbyFromCurrentLocation(FragmentActivity activity) {
        // Either fine or coarse permission is enough to go on.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The request is only made here; the search does not start on its own once permission
            // is granted.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    101);
            return;
        }
        findCurrentPosition(activity, new CurrentPosition() {
            @Override
            public void found(android.location.Location position) {
                askDistanceAndSearchFrom(activity, position);
            }

            @Override
            public void notFound() {
                gpsNotAvailable(activity, R.string.su_home_nearby_no_fix_lbl);
            }
        });
    }

    /** Receives the outcome of {@link #findCurrentPosition}. */
    public interface CurrentPosition {
        void found(android.location.Location position);
        void notFound();
        /** The person dismissed the "finding position" dialog. */
        default void cancelled() {}
    }

    /**
     * Reports a recent last known position, or else asks the enabled GPS and network providers
     * for a fresh one while a cancellable dialog is shown. Reports not found when permission is
     * missing or no provider can answer.
     */
    public static void findCurrentPosition(FragmentActivity activity, CurrentPosition position) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Checked again because this method is public and may be called without the caller's
            // check.
            position.notFound();
            return;
        }
        LocationManager locationman = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationman == null) {
            position.notFound();
            return;
        }
        // a recent position is answered at once, without asking the providers
        android.location.Location recent = getRecentLastKnownLocation(locationman);
        if (recent != null) {
            position.found(recent);
            return;
        }
        // only providers that exist and are enabled
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider must both exist and be enabled, or it is left out of the count that ends
            // the search.
            if (locationman.getAllProviders().contains(provider)
                    && locationman.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            position.notFound();
            return;
        }
        CancellationSignal cancellation = new CancellationSignal();
        // Arrays let the lambdas change these flags; all callbacks run on the main executor, so no
        // locking is needed.
        boolean[] settled = {false};
        int[] outstanding = {providers.size()};
        // the first fix wins and cancels the other requests; with no fix, the last answer ends it
        LoadingDialog loading = new LoadingDialog(activity);
        loading.setMessage(activity.getString(R.string.su_home_nearby_finding_position_lbl));
        loading.setListener(() -> {
            // Once a fix or the last answer has settled the search, dismissing the dialog reports
            // nothing more.
            if (settled[0]) return;
            settled[0] = true;
            cancellation.cancel();
            position.cancelled();
        });
        loading.show();
        loading.showCancelButton();
        for (String provider : providers) {
            LocationManagerCompat.getCurrentLocation(locationman, provider, cancellation,
                    ContextCompat.getMainExecutor(activity), fix -> {
                // Answers arriving after settling or cancelling are dropped, so found, notFound
                // and cancelled are reported at most once in total.
                if (settled[0]) return;
                outstanding[0]--;
                // Example: with GPS and network, a null from network leaves one outstanding; a
                // later null from GPS ends with notFound.
                if (fix != null || outstanding[0] <= 0) {
                    settled[0] = true;
                    cancellation.cancel();
                    // the person may have left the screen while the position was looked up
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    loading.dismiss();
                    if (fix == null) {
                        position.notFound();
                    } else {
                        position.found(fix);
                    }
                }
            });
        }
    }

    private static void askDistanceAndSearchFrom(FragmentActivity activity,
                                                 android.location.Location position) {
        // a placeholder household that carries the current position's label to the list screen
        Household searchCenter = new Household();
        // An empty code and a label name mark this centre as a position, not a real household.
        searchCenter.setCode("");
        searchCenter.setName(activity.getString(R.string.su_home_nearby_my_location_lbl));
        final double latitude = position.getLatitude();
        final double longitude = position.getLongitude();
        GpsNearBySelectorDialog.createDialog(activity.getSupportFragmentManager(), new GpsNearBySelectorDialog.OnClickListener() {
            @Override
            public void onSelectedDistance(Distance distance) {
                Intent intent = new Intent(activity, GpsSearchedListActivity.class);
                intent.putExtra("main_household", searchCenter);
                // Coordinates are copied out beforehand, so the extras hold plain doubles rather
                // than the Location object.
                intent.putExtra("center_latitude", latitude);
                intent.putExtra("center_longitude", longitude);
                intent.putExtra("distance", distance);
                activity.startActivity(intent);
            }

            @Override
            public void onCancelClicked() {
            }
        }).show();
    }

    /**
     * The most accurate last known position among the enabled providers that is recent enough
     * for {@link PositionAge}, or null. The age is measured on the elapsed-realtime clock.
     */
    private static android.location.Location getRecentLastKnownLocation(LocationManager locationman) {
        android.location.Location best = null;
        // Only enabled providers are read; stale or missing positions are skipped.
        for (String provider : locationman.getProviders(true)) {
            android.location.Location candidate = locationman.getLastKnownLocation(provider);
            if (candidate == null) {
                continue;
            }
            // Both times are on the elapsed-realtime clock, so changes to the wall clock do not
            // affect the age.
            long ageMillis = (SystemClock.elapsedRealtimeNanos()
                    - candidate.getElapsedRealtimeNanos()) / 1_000_000L;
            if (!PositionAge.isRecent(ageMillis)) {
                continue;
            }
            // A lower accuracy value means a tighter radius; on a tie the first provider's
            // position is kept.
            if (best == null || candidate.getAccuracy() < best.getAccuracy()) {
                best = candidate;
            }
        }
        return best;
    }

    // -------- shared plumbing -----------------------------------------------------------

    private static void openMap(FragmentActivity activity, String title, ArrayList<MapMarker> markers) {
        Intent intent = new Intent(activity, MapViewActivity.class);
        intent.putExtra("pageTitle", title);
        intent.putParcelableArrayListExtra("markersList", markers);
        activity.startActivity(intent);
    }

    private static void gpsNotAvailable(FragmentActivity activity, int messageRes) {
        DialogFactory.createMessageInfo(activity, R.string.map_gps_not_available_title_lbl, messageRes).show();
    }
}
