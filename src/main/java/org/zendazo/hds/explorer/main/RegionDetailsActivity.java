/*
 * Opened with a region id. It loads the region, counts its households with AreaHouseholdCounts
 * from all regions and every household's region code, and fills a list from childrenOf. childrenOf
 * tries sub-areas, then locations, then households, and stops at the first kind that is not empty.
 * A tap goes through openChild, which asks the adapter what the row holds and opens another region
 * page, the location actions or a household page.
 */
package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.Locations;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.fragment.region.details.adapter.AreaChildAdapter;
import org.zendazo.hds.explorer.main.details.AreaHouseholdCounts;
import org.zendazo.hds.explorer.main.scan.LabelScanActions;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The details of an area, opened from the area card of the locations screen: how many households
 * it holds, and its children as the area adapter lists them - the sub-areas with their household
 * counts, or on the lowest level its locations, or its households when it has no locations.
 */
public class RegionDetailsActivity extends TextsAppCompatActivity {

    /** The id of the region shown. */
    public static final String EXTRA_REGION = "region";

    private AreaChildAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_details);
        AppBar.setup(this, R.string.region_details_title_lbl);

        BoxStore store = ObjectBoxDatabase.get();
        Region region = store.boxFor(Region.class).get(getIntent().getLongExtra(EXTRA_REGION, 0));
        // An id not in the box closes the page without showing anything.
        if (region == null) {
            finish();
            return;
        }
        AppBar.setSubtitle(this, region.getName());

        // All regions and the region code of each household are read once and reused for the
        // sub-area counts in childrenOf.
        List<Region> all = store.boxFor(Region.class).getAll();
        List<String> householdRegions = new ArrayList<>();
        for (Household household : store.boxFor(Household.class).getAll()) householdRegions.add(household.region);
        List<String> self = new ArrayList<>();
        self.add(region.code);
        // count returns a map keyed by the codes it is asked about; here only this region's code
        // is asked, and its value is read straight out.
        int total = AreaHouseholdCounts.count(all, householdRegions, self).get(region.code);
        ((TextView) findViewById(R.id.txtRegionDetailsSummary)).setText(
                getResources().getQuantityString(R.plurals.su_details_households, total, total));

        this.adapter = childrenOf(store, region, all, householdRegions);
        RecyclerListView list = findViewById(R.id.lvRegionDetailsChildren);
        list.addItemDecoration(ListDividers.hairline(this));
        list.setAdapter(this.adapter);
        list.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id) {
                openChild(position);
            }

            @Override
            public void onItemLongClick(View view, int position, long id) {
                // no long-click action
            }
        });
    }

    /** The sub-areas when there are any, else the locations, else the households of the area. */
    private AreaChildAdapter childrenOf(BoxStore store, Region region, List<Region> all, List<String> householdRegions) {
        // Sub-areas are matched on the exact parent code and listed by code.
        List<Region> children = store.boxFor(Region.class)
                .query(Region_.parent.equal(region.code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .order(Region_.code).build().find();
        if (!children.isEmpty()) {
            List<String> codes = new ArrayList<>();
            for (Region child : children) codes.add(child.code);
            return AreaChildAdapter.forAreas(this, children, AreaHouseholdCounts.count(all, householdRegions, codes));
        }

        // Locations are only looked up when the area has no sub-areas.
        Locations locations = new Locations(store);
        List<Location> inArea = locations.in(region);
        if (!inArea.isEmpty()) {
            return AreaChildAdapter.forLocations(this, inArea, locations.householdCounts(inArea));
        }

        // Households are the last resort and are matched on the exact region code. Their resident
        // counts and visit statuses are fetched for exactly these codes.
        List<Household> households = store.boxFor(Household.class)
                .query(Household_.region.equal(region.code, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .order(Household_.code).build().find();
        List<String> codes = new ArrayList<>();
        for (Household household : households) codes.add(household.code);
        SubjectStatuses statuses = SubjectStatuses.get();
        Map<String, Integer> residents = statuses.residentCounts(codes);
        return AreaChildAdapter.forHouseholds(this, households, residents, statuses.householdVisitStatuses(codes));
    }

    private void openChild(int position) {
        // Ignores positions outside the adapter.
        if (position < 0 || position >= this.adapter.getItemCount()) return;
        Region area = this.adapter.getArea(position);
        Location location = this.adapter.getLocation(position);
        Household household = this.adapter.getHousehold(position);
        // The getters are checked in the order area, location, household, and the first non-null
        // one decides which page opens.
        if (area != null) {
            Intent intent = new Intent(this, RegionDetailsActivity.class);
            intent.putExtra(EXTRA_REGION, area.id);
            startActivity(intent);
        } else if (location != null) {
            // recreate is handed over as the callback, so when it runs the whole page is rebuilt
            // from the database, counts and list included.
            LabelScanActions.showLocation(this, location, this::recreate);
        } else if (household != null) {
            openHousehold(household);
        }
    }

    private void openHousehold(Household household) {
        Intent intent = new Intent(this, HouseholdDetailsActivity.class);
        // The household is passed by id under the key "household".
        intent.putExtra("household", household.id);
        startActivity(intent);
    }
}
