/*
 * Decides which household to show from the intent: a stored one by id or, for a new registration,
 * only the location it will live in. On first creation it adds the visit panel and the
 * collected-data fragments; after recreation it looks up the restored visit panel instead.
 * updateHouseholdDetails re-reads the household from the store and refills the name, code,
 * location card and residents. Because it is a HouseholdDetailsListener method and can run again,
 * it picks up a household that was registered in the visit panel. The tabs only switch which
 * fragment containers are visible.
 */
package org.zendazo.hds.explorer.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.Locations;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.fragment.DetailsTabs;
import org.zendazo.hds.explorer.fragment.household.details.HouseholdVisitFragment;
import org.zendazo.hds.explorer.fragment.household.details.adapter.ResidentAdapter;
import org.zendazo.hds.explorer.fragment.showcollected.ShowAddOnCollectedDataFragment;
import org.zendazo.hds.explorer.fragment.showcollected.ShowCoreCollectedDataFragment;
import org.zendazo.hds.explorer.listeners.HouseholdDetailsListener;
import org.zendazo.hds.explorer.main.details.DetailsAppBar;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormDrafts;
import org.zendazo.hds.explorer.main.maps.LocationActions;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.widget.LocationCardView;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The details of one household: its name and code, where it lives (with its map and nearby
 * actions), its residents, and the visit panel.
 *
 * <p>Opened with the extra {@code "household"} (a Household id), or with {@code "location"} (a
 * Location id) and {@code "request_code"} 31 to register a new household in that location first.
 */
public class HouseholdDetailsActivity extends TextsAppCompatActivity
        implements HouseholdDetailsListener, CoreFormDrafts.Host {

    public static final String EXTRA_HOUSEHOLD = "household";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    /**
     * Marks a new registration; any other value, when no household was found, leads to the "not
     * found" text.
     */
    private static final int NEW_HOUSEHOLD = RequestCodes.HOUSEHOLD_DETAILS_FROM_HFILTER_NEW_HOUSEHOLD;

    /**
     * Null while not found or not yet registered; the map and nearby buttons pass it as it is.
     */
    private Household household;
    /**
     * One list, cleared and refilled on each update.
     */
    private final List<Member> residents = new ArrayList<>();
    /**
     * Stays null when neither a household nor a location was found on first creation.
     */
    private HouseholdVisitFragment visitFragment;

    private TextView txtName;
    private TextView txtCode;
    private RecyclerView lvResidents;
    private LocationCardView locationCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.household_details);
        AppBar.setup(this, R.string.household_details_title_lbl);
        Toolbar toolbar = findViewById(R.id.appBar);
        DetailsAppBar.tintOverflowIcon(this, toolbar);

        txtName = findViewById(R.id.txtHouseholdDetailsName);
        txtCode = findViewById(R.id.txtHouseholdDetailsCode);
        lvResidents = findViewById(R.id.lvHouseholdResidents);
        locationCard = findViewById(R.id.householdLocationCard);
        locationCard.setOnMapClickListener(v -> LocationActions.showHouseholdOnMap(this, household));
        locationCard.setOnNearbyClickListener(v -> LocationActions.searchNearbyHouseholds(this, household));

        long householdId = getIntent().getLongExtra(EXTRA_HOUSEHOLD, 0);
        // A missing or zero id skips the lookup and leaves the household null.
        household = householdId > 0 ? ObjectBoxDatabase.get().boxFor(Household.class).get(householdId) : null;
        Location location = null;
        // The location is looked up only when no household was found and the request code asks for
        // a new one.
        if (household == null && getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0) == NEW_HOUSEHOLD) {
            location = ObjectBoxDatabase.get().boxFor(Location.class).get(getIntent().getLongExtra(EXTRA_LOCATION, 0));
        }

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them, and only the visit panel is looked up again by its container.
        if (savedInstanceState == null && (household != null || location != null)) {
            visitFragment = household != null ? HouseholdVisitFragment.newInstance(household)
                    : HouseholdVisitFragment.newInstance(location);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.householdVisitContainer, visitFragment)
                    .add(R.id.householdCollectedContainer, ShowAddOnCollectedDataFragment.newInstance(
                            observation -> visitFragment.reload()))
                    .commitNow();
            // Core collected data is added only for an existing household.
            if (household != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.householdCoreCollectedContainer, ShowCoreCollectedDataFragment.newInstance(household))
                        .commitNow();
            }
        } else {
            visitFragment = (HouseholdVisitFragment) getSupportFragmentManager().findFragmentById(R.id.householdVisitContainer);
        }
        // The tabs are set up even when nothing was found, before the early return.
        setupTabs();
        if (household == null && location == null) {
            txtName.setText(R.string.household_details_not_found_lbl);
            return;
        }
        updateHouseholdDetails();
    }

    /** The visit page and the collected forms page, under tabs. */
    private void setupTabs() {
        DetailsTabs tabs = DetailsTabs.of(this);
        TabLayout tabLayout = findViewById(R.id.householdDetailsTabs);
        for (DetailsTabs.Tab tab : tabs.list()) {
            // MAIN and DATASETS get their own labels; any other tab gets the collected label.
            tabLayout.addTab(tabLayout.newTab().setText(tab == DetailsTabs.Tab.MAIN ? R.string.household_details_tab_main_lbl
                    : tab == DetailsTabs.Tab.DATASETS ? R.string.household_details_tab_datasets_lbl
                    : R.string.household_details_tab_collected_lbl));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The position maps back to a tab kind through tabs.tabAt, since the list decides
                // the order.
                showTab(tabs.tabAt(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Starts on the visit panel.
        showTab(DetailsTabs.Tab.MAIN);
    }

    private void showTab(DetailsTabs.Tab tab) {
        // DATASETS shows none of these three containers; COLLECTED shows both collected containers
        // together.
        findViewById(R.id.householdVisitContainer).setVisibility(tab == DetailsTabs.Tab.MAIN ? View.VISIBLE : View.GONE);
        findViewById(R.id.householdCollectedContainer).setVisibility(tab == DetailsTabs.Tab.COLLECTED ? View.VISIBLE : View.GONE);
        findViewById(R.id.householdCoreCollectedContainer).setVisibility(tab == DetailsTabs.Tab.COLLECTED ? View.VISIBLE : View.GONE);
    }

    public Household getHousehold() {
        return household;
    }

    @Override
    public void updateHouseholdDetails() {
        // A household registered here is known only to the visit panel until then.
        if (household == null && visitFragment != null) household = visitFragment.getHousehold();
        if (household == null) return;
        // Re-read by id so that changes saved elsewhere show; if it is not in the store, the
        // object in hand is kept.
        Household stored = ObjectBoxDatabase.get().boxFor(Household.class).get(household.id);
        if (stored != null) household = stored;

        residents.clear();
        // Residents are found by household code, so the code must be set.
        residents.addAll(Queries.getHouseholdResidents(ObjectBoxDatabase.get().boxFor(Residency.class),
                ObjectBoxDatabase.get().boxFor(Member.class), household.code));
        txtName.setText(household.name);
        txtCode.setText(household.code);
        locationCard.show(Locations.get().of(household));
        User user = Bootstrap.getCurrentUser();
        // With no signed-in user, the dues are worked out with null modules.
        lvResidents.setAdapter(new ResidentAdapter(this, residents,
                SubjectStatuses.get().memberDues(residents, user == null ? null : user.getSelectedModules())));
    }

    @Override
    public void onVisitProgressChanged(int visitTableProgress, int visitTableSize, int totalProgress, int totalSize) {
        if (household != null) {
            // For example, code HH-01 with 3 of 7 visit rows done shows "HH-01 · 3/7"; the totals
            // are not shown. Nothing is shown before a household is known.
            AppBar.setSubtitle(this, household.code + " · " + visitTableProgress + "/" + visitTableSize);
        }
    }

    @Override
    public void onCoreFormDraftSaved() {
        // A saved draft changes what the visit panel shows, so it reloads.
        if (visitFragment != null) visitFragment.reload();
    }
}
