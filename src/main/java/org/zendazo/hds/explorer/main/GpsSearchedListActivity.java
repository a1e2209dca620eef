/*
 * Reads the centre subject and the distance from the intent and fixes the centre point. It then
 * fills the list either with members, when a main member came, or with households, using
 * NearbyMembers or NearbyHouseholds over the ObjectBox store. Which mode runs depends only on
 * whether the main member is non-null; in household mode the main household must be present. While
 * filling, each row also appends its household code and map marker, so the list position,
 * householdCodes and markers stay aligned. A click opens householdCodes at that position, and the
 * map button sends all the markers at once.
 */
package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.database.Locations;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.details.VisitGpsCheck;
import org.zendazo.hds.explorer.main.maps.DistanceLabel;
import org.zendazo.hds.explorer.main.maps.MapMarker;
import org.zendazo.hds.explorer.main.maps.MapViewActivity;
import org.zendazo.hds.explorer.main.maps.NearbyHouseholds;
import org.zendazo.hds.explorer.main.maps.NearbyMembers;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.explorer.widget.member_details.Distance;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * What lies within a chosen distance of a point, opened by {@code LocationActions}: the members
 * around a member ("main_member"), or else the households around a household or the tablet's
 * position ("main_household"; for the position a stand-in household with an empty code). Each row
 * shows how far it is from the centre; a row opens its household, and the map button shows them
 * all around the centre.
 */
public class GpsSearchedListActivity extends TextsAppCompatActivity {

    /**
     * Only one of these is read as the centre: the member when it is non-null, otherwise the
     * household, which then must not be null.
     */
    private Household mainHousehold;
    private Member mainMember;
    /**
     * Degrees of the point that distances are measured from; set once in onCreate.
     */
    private double centerLatitude;
    private double centerLongitude;

    /** The rows' households (for members, the household each lives in) and map markers. */
    private final List<String> householdCodes = new ArrayList<>();
    /**
     * Parallel to householdCodes, one marker per row in row order; it is an ArrayList because it
     * goes into the intent as a parcelable list.
     */
    private final ArrayList<MapMarker> markers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_searched_list);
        AppBar.setup(this, R.string.nearby_title_lbl);

        Intent intent = getIntent();
        mainHousehold = (Household) intent.getSerializableExtra("main_household");
        mainMember = (Member) intent.getSerializableExtra("main_member");
        // Required, since its label and km are read without a null check.
        Distance distance = (Distance) intent.getSerializableExtra("distance");

        // The member search sends no centre: it is the point of the member's home.
        if (intent.hasExtra("center_latitude")) {
            // A missing longitude reads as 0, the default given here.
            centerLatitude = intent.getDoubleExtra("center_latitude", 0);
            centerLongitude = intent.getDoubleExtra("center_longitude", 0);
        } else {
            // Locations.of gives the home point of the member or household; its coordinates become
            // the centre.
            Location home = mainMember != null ? Locations.get().of(mainMember) : Locations.get().of(mainHousehold);
            centerLatitude = home.gpsLatitude;
            centerLongitude = home.gpsLongitude;
        }

        String centre = mainMember != null ? mainMember.name : mainHousehold.nameOrCode();
        AppBar.setSubtitle(this, getString(R.string.nearby_subtitle_lbl, distance.label(), centre));

        RecyclerListView list = findViewById(R.id.lvNearbyList);
        // The fill also builds householdCodes and markers, and returns the row count.
        int count = mainMember != null ? showMembers(list, distance) : showHouseholds(list, distance);
        TextView summary = findViewById(R.id.txtNearbySummary);
        // The count picks the plural form and is also the first format argument, before the
        // distance label and the centre's name.
        summary.setText(getResources().getQuantityString(mainMember != null
                ? R.plurals.nearby_members_found : R.plurals.nearby_households_found, count, count, distance.label(), centre));

        list.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id) {
                // Rows and householdCodes were filled together, so the position indexes the right
                // code; for a member row it is the member's household.
                openHousehold(householdCodes.get(position));
            }

            @Override
            public void onItemLongClick(View view, int position, long id) {
            }
        });

        View showMap = findViewById(R.id.btNearbyShowMap);
        // Hidden when nothing was found, since there would be no markers.
        showMap.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        showMap.setOnClickListener(v -> openMap(centre));
    }

    /** Lists the households in range but the centre household itself; returns how many. */
    private int showHouseholds(RecyclerListView list, Distance distance) {
        String mainCode = mainHousehold.code;
        List<NearbyHouseholds.Found> found = NearbyHouseholds.find(ObjectBoxDatabase.get(),
                centerLatitude, centerLongitude, distance.km, household -> !household.code.equals(mainCode));
        List<String[]> rows = new ArrayList<>();
        for (NearbyHouseholds.Found item : found) {
            householdCodes.add(item.household.code);
            markers.add(markerOf(item.location, item.household.nameOrCode(), item.household.code));
            // The title is nameOrCode; the details join the code and the distance with " · ".
            rows.add(new String[]{item.household.nameOrCode(), item.household.code + " · " + distanceTo(item.location)});
        }
        list.setAdapter(new HouseholdRows(rows));
        return found.size();
    }

    /** Lists the members of the households in range but the centre member; returns how many. */
    private int showMembers(RecyclerListView list, Distance distance) {
        List<Member> members = new ArrayList<>();
        List<String> distances = new ArrayList<>();
        for (NearbyMembers.Found item : NearbyMembers.find(ObjectBoxDatabase.get(),
                centerLatitude, centerLongitude, distance.km, null)) {
            // Skipped by code, so the centre member does not list itself.
            if (item.member.code.equals(mainMember.code)) continue;
            members.add(item.member);
            distances.add(distanceTo(item.location));
            // The member's household, which a click on this row opens.
            householdCodes.add(item.member.householdCode);
            markers.add(markerOf(item.location, item.member.name, item.member.code));
        }
        MemberAdapter adapter = new MemberAdapter(this, members, distances);
        adapter.setShowExtraDetails(true);
        list.setAdapter(adapter);
        return members.size();
    }

    private String distanceTo(Location location) {
        // distanceMetres may return null; that row then shows no distance text.
        Double metres = VisitGpsCheck.distanceMetres(centerLatitude, centerLongitude,
                location.gpsLatitude, location.gpsLongitude);
        // Metres become kilometres for the label: 1500 m is passed as 1.5.
        return metres == null ? "" : DistanceLabel.of(metres / 1000.0);
    }

    private static MapMarker markerOf(Location location, String title, String code) {
        return new MapMarker(location.gpsLatitude, location.gpsLongitude, title, code);
    }

    private void openHousehold(String householdCode) {
        BoxStore store = ObjectBoxDatabase.get();
        // If no household has this code, the click does nothing.
        Household household = Queries.getHouseholdByCode(store.boxFor(Household.class), householdCode);
        if (household == null) return;
        Intent intent = new Intent(this, HouseholdDetailsActivity.class);
        // The id goes under "household", the extra HouseholdDetailsActivity reads.
        intent.putExtra("household", household.id);
        startActivity(intent);
    }

    /** The found points around the centre, which gets its own marker. */
    private void openMap(String centre) {
        Intent intent = new Intent(this, MapViewActivity.class);
        intent.putExtra("pageTitle", getString(mainMember != null ? R.string.map_members_coordinates : R.string.map_households));
        intent.putParcelableArrayListExtra("markersList", markers);
        // The centre gets its own marker, titled with the centre label and keyed by the member's
        // or household's code.
        intent.putExtra("originMarker", new MapMarker(centerLatitude, centerLongitude, centre,
                mainMember != null ? mainMember.code : mainHousehold.code));
        startActivity(intent);
    }

    /** Household rows: the name, then the code and the distance from the centre. */
    private static final class HouseholdRows extends RecyclerView.Adapter<HouseholdRows.Holder> {

        /**
         * Each entry is {title, details}, as built in showHouseholds.
         */
        private final List<String[]> rows;

        HouseholdRows(List<String[]> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself.
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.gps_searched_household_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Index 0 is the title; index 1 is the code and distance line.
            holder.name.setText(rows.get(position)[0]);
            holder.details.setText(rows.get(position)[1]);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        static final class Holder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView details;

            Holder(@NonNull View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.txtNearbyName);
                details = itemView.findViewById(R.id.txtNearbyDetails);
            }
        }
    }
}
