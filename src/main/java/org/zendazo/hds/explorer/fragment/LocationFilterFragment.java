/*
 * Lets the user choose an area and type text to list locations inside it, then opens a location's
 * page when a row is tapped. The first onStart restores the remembered area through setArea, which
 * forces a search; each keystroke re-posts a delayed search on a main-thread Handler. search
 * builds a key from the area code and typed text to skip repeats, takes a generation ticket, and
 * runs LocationSearch.find through Background.run. Results are shown only while the ticket is
 * current and the fragment is added. showResults binds a new adapter, a count summary and an
 * empty-state message, and changes made on a location page come back through refresh, which reruns
 * the search silently.
 */
package org.zendazo.hds.explorer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Set;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.LocationAdapter;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.fragment.search.AreaChooserSheet;
import org.zendazo.hds.explorer.fragment.search.AreaLevels;
import org.zendazo.hds.explorer.fragment.search.Background;
import org.zendazo.hds.explorer.fragment.search.LocationSearch;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Round;
import org.zendazo.hds.explorer.model.Rounds;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.settings.RememberedArea;
import org.zendazo.hds.explorer.settings.RequestCodes;
import org.zendazo.hds.explorer.widget.AreaCardView;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.explorer.widget.EmptyState;
import org.zendazo.hds.explorer.widget.Keyboard;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;

/** Searches locations by typed text within a chosen area. */
public class LocationFilterFragment extends Fragment {

    // delay (ms) after the last keystroke before the search runs
    private static final long TYPING_DELAY_MS = 300;

    // --- Search state ---
    private final User loggedUser = Bootstrap.getCurrentUser();
    /**
     * Uses the main looper so typingSearch runs on the UI thread, where it reads the EditText and
     * changes views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // key of the last search run; an unforced search with the same key is skipped
    private String lastQueryKey;

    // bumped per reload so a slow search that another since overtook is thrown away, never shown
    private volatile int searchGeneration;

    // The typing timer: re-posted on every keystroke, so the search fires only once typing pauses.
    private final Runnable typingSearch = () -> search(false, false);

    // --- Views ---
    private Context mContext;
    private EditText txtLocationFilter;
    private AreaCardView areaCard;
    private View locationsCard;
    private RecyclerListView lvLocations;
    private TextView txtSummary;
    private ProgressBar progressBar;
    private EmptyState emptyState;

    // --- Area ---
    private Region currentArea;     // null = no area chosen
    /**
     * Filled by levels.codesWithin when an area is set, and captured by each search.
     */
    private Set<String> areaCodes;  // the area and its sub-areas; null without an area
    /**
     * Loaded in initialize before any search; used to restore the area, expand an area into codes,
     * and feed the chooser.
     */
    private AreaLevels levels;

    /**
     * Null while the search is idle; the click handler checks it before use.
     */
    private LocationAdapter adapter;

    // --- Listeners ---
    private Listener listener;

    /**
     * Implemented by the host activity, if at all; initialize picks it up through an instanceof
     * check, and without it household and details clicks do nothing.
     */
    public interface Listener {
        void onHouseholdClick(Household hh);
        void onShowRegionDetailsClicked(Region region); // the details button on the area card
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.location_filter, container, false);
        initialize(v);

        return v;
    }

    /**
     * The first start restores the remembered area; later starts only refresh the results.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The flag lives on the instance, so a view rebuilt for the same fragment takes the else
        // branch and keeps the current area.
        if (!this.started) {
            this.started = true;
            restoreArea();
        } else {
            // A rebuilt view has a fresh card, so it is given the current area's path again.
            this.areaCard.showPath(
                    (this.currentArea == null) ? null : RememberedArea.get().path(this.currentArea));
            // refresh reruns only a search that has already happened and is not idle.
            refresh();
        }
    }

    private boolean started;

    private void initialize(View v) {

        this.mContext = this.getActivity();

        // The listener is taken from the activity, so it stays null when the host does not
        // implement Listener.
        if (this.getActivity() instanceof Listener) {
            this.listener = (Listener) this.getActivity();
        }

        this.txtLocationFilter = v.findViewById(R.id.txtLocationFilter);
        this.areaCard = v.findViewById(R.id.locationAreaCard);
        this.txtSummary = v.findViewById(R.id.txtLocationSummary);
        this.locationsCard = v.findViewById(R.id.lfLocationsCard);
        this.lvLocations = v.findViewById(R.id.lfLocationsList);
        this.progressBar = v.findViewById(R.id.lfProgressBar);
        this.emptyState = EmptyState.in(v, this.locationsCard);

        // Loaded before any listener can fire, since setArea and the chooser both read it.
        this.levels = AreaLevels.load(this.loggedUser);

        this.txtLocationFilter.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // every keystroke re-times the search: it runs once typing pauses
                handler.removeCallbacks(typingSearch);
                // With 300 ms, each keystroke within 300 ms of the last pushes the search back, so
                // it runs once, 300 ms after the final key.
                handler.postDelayed(typingSearch, TYPING_DELAY_MS);
            }
        });

        // Does nothing until an area is chosen.
        this.areaCard.setOnAreaDetailsClickListener(view -> {
            if (this.currentArea != null && this.listener != null) {
                this.listener.onShowRegionDetailsClicked(this.currentArea);
            }
        });
        this.areaCard.setOnChangeClickListener(view -> openAreaSheet());
        this.areaCard.setOnChooseClickListener(view -> openAreaSheet());

        this.lvLocations.addItemDecoration(ListDividers.hairline(this.mContext));
        this.lvLocations.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, long id) {
                // The adapter can be null after an idle search cleared the list.
                Location loc = (adapter == null) ? null : adapter.getItem(position);
                if (loc != null) { openLocation(loc); }
            }

            @Override
            public void onItemLongClick(View itemView, int position, long id) {
                // no long-click action
            }
        });
        Keyboard.closeOnSearch(this.txtLocationFilter, this.lvLocations);

        // The prompt shows until the first onStart's setArea replaces it with a search.
        showSearchPrompt();
    }

    @Override
    public void onDestroyView() {
        // nothing must fire after teardown
        this.handler.removeCallbacks(this.typingSearch);
        // Any search still in flight now holds an older ticket, so its result is thrown away.
        this.searchGeneration++;
        super.onDestroyView();
    }

    /** Loads and shows the remembered area of the logged user. */
    private void restoreArea() {
        // Without a logged user no area is loaded, and null goes on to levels.restore.
        Region saved = (this.loggedUser == null) ? null
                : RememberedArea.get().load(this.loggedUser.code);
        // rememberNull is false, so restoring to no area never writes null over the stored area.
        setArea(this.levels.restore(saved, RememberedArea.get().path(saved)), false);
    }

    /** Applies an area to the card, the remembered path, and the results (null = everywhere). */
    private void setArea(Region region, boolean rememberNull) {
        this.currentArea = region;
        // Expands the area into its own code and its sub-areas' codes; cleared to null for
        // everywhere.
        this.areaCodes = (region == null) ? null : this.levels.codesWithin(region);
        this.areaCard.showPath(
                (region == null) ? null : RememberedArea.get().path(region));

        // A real area is always saved. Null is saved only when asked: a chooser pick of no area
        // sets rememberNull and is stored, while a restore to null is not.
        if (this.loggedUser != null && (region != null || rememberNull)) {
            RememberedArea.get().save(this.loggedUser.code, region);
        }
        // a confirmed pick refreshes the currently-typed query too
        search(true, false);
    }

    /**
     * Opens the area chooser; the chosen area is applied and remembered.
     */
    private void openAreaSheet() {
        Keyboard.close(this.txtLocationFilter);
        // The same scope is used to count candidates and to run later searches.
        AreaScope localScope = AreaScope.of(this.loggedUser);
        new AreaChooserSheet(this, this.levels, localScope, AreaChooserSheet.Noun.LOCATIONS,
                new AreaChooserSheet.Host() {
                    @Override
                    public int count(Region candidate) {
                        // Each candidate's count is the size of an empty-text search over its
                        // codes, within the same scope.
                        Set<String> codes = LocationFilterFragment.this.levels.codesWithin(candidate);
                        return LocationSearch
                                .find(ObjectBoxDatabase.get(), codes, "", localScope)
                                .locations.size();
                    }

                    @Override
                    public void onAreaChosen(Region chosen) {
                        // rememberNull is true, so choosing no area is remembered as well.
                        setArea(chosen, true);
                    }
                }).show(this.currentArea);
    }

    private String queryKey(String query) {
        // Text that isTypedSearch rejects counts as blank. Area code "R1" with typed " abc " gives
        // "R1|abc", and no area gives "|abc".
        String typed = LocationSearch.isTypedSearch(query) ? query.trim() : "";
        return ((this.currentArea != null) ? this.currentArea.code : "") + "|" + typed;
    }

    private void search(boolean force, boolean silentRefresh) {
        String query = this.txtLocationFilter.getText().toString();
        String key = queryKey(query);
        // Only a forced call bypasses the key check, so typing that leaves the key unchanged runs
        // nothing.
        if (!force && key.equals(this.lastQueryKey)) { return; } // unchanged search

        // Stored before the idle branch, so repeating the same idle input is skipped too.
        this.lastQueryKey = key;

        final int ticket = ++this.searchGeneration;
        // The area is captured now so a later area change cannot alter this run or its summary.
        final Set<String> codes = this.areaCodes;
        final Region region = this.currentArea;

        // An idle search clears the adapter, list, summary and spinner, and puts the search prompt
        // back.
        if (LocationSearch.isIdle(codes, query)) {
            this.adapter = null;
            this.lvLocations.setAdapter(null);
            this.txtSummary.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.GONE);
            showSearchPrompt();
            return;
        }

        final AreaScope bound = AreaScope.of(this.loggedUser);
        // A silent refresh leaves the current list showing and keeps the spinner hidden.
        if (!silentRefresh) { this.progressBar.setVisibility(View.VISIBLE); }

        Background.run(
            () -> ticket == this.searchGeneration,
            () -> LocationSearch.find(ObjectBoxDatabase.get(), codes, query, bound),
            found -> {
                // Same guard as the other callbacks: a stale ticket or a detached fragment drops
                // the result, and the spinner is left to the newer search.
                if (ticket != this.searchGeneration || !this.isAdded()) { return; }
                this.progressBar.setVisibility(View.GONE);
                showResults(found, region, query, silentRefresh);
            });
    }

    private void showResults(LocationSearch.Found found, Region region,
                             String query, boolean silentRefresh) {
        this.adapter = new LocationAdapter(this.mContext, found);
        if (silentRefresh) {
            // a refresh keeps the list's scroll position
            this.lvLocations.setAdapterKeepingScroll(this.adapter);
        } else {
            this.lvLocations.setAdapter(this.adapter);
        }

        int count = found.locations.size();
        // The plural resource picks its form by count, for example 1 against 5; the area variant
        // also names the area captured at search time.
        this.txtSummary.setText((region != null)
                ? getResources().getQuantityString(R.plurals.su_search_locations_in_area, count,
                        count, AreaCardView.nameOf(region))
                : getResources().getQuantityString(R.plurals.su_search_locations_found, count, count));
        this.txtSummary.setVisibility(View.VISIBLE);

        // Captured per result, so the empty message matches the search that produced this adapter.
        final boolean typed = LocationSearch.isTypedSearch(query);
        this.emptyState.onEmpty(() -> {
            if (!typed) {
                this.emptyState.set(R.drawable.ic_home_locations,
                        R.string.empty_location_area_title, R.string.empty_location_area_hint)
                        .noAction();
            } else {
                this.emptyState.setNoMatch(query.trim(), R.string.empty_location_no_match_hint,
                        v -> this.txtLocationFilter.setText(""));
            }
        });
        // Watching the new adapter makes the callback above fire when the results are empty.
        this.emptyState.watch(this.adapter);
    }

    /**
     * Re-runs the current search, if there is one.
     */
    private void refresh() {
        // A null key means no search has run yet; idle input has nothing to refresh.
        if (this.lastQueryKey == null
                || LocationSearch.isIdle(this.areaCodes, this.txtLocationFilter.getText().toString())) {
            return;
        }
        // cancel a pending typing search and force this one
        this.handler.removeCallbacks(this.typingSearch);
        // force skips the key check even though the key is unchanged, and silentRefresh keeps the
        // scroll position and hides the spinner.
        search(true, true);
    }

    private void showSearchPrompt() {
        // Stops watching the old adapter and clears its callback, so a results message cannot take
        // the place of the prompt.
        this.emptyState.stopWatching();
        this.emptyState.onEmpty(null);
        this.emptyState.set(R.drawable.ic_home_locations,
                R.string.empty_location_search_title, R.string.empty_location_search_hint)
                .noAction();
        this.emptyState.showEmpty();
    }

    /**
     * Shows a location's page; registering and opening households are handled here.
     */
    private void openLocation(Location loc) {
        new LocationFlows(this).showLocation(loc, new LocationFlows.LocationPage() {
            @Override
            public boolean canRegisterHousehold() {
                // A false return has already shown a message explaining why.
                return roundExists();
            }

            @Override
            public void onRegisterHousehold(Location target) {
                registerHouseholdIn(target);
            }

            @Override
            public void onOpenHousehold(Household household) {
                if (listener != null) { listener.onHouseholdClick(household); }
            }

            @Override
            public void onChanged() {
                // After the page reports a change, the list reruns silently so the user stays
                // where they were.
                refresh();
            }
        });
    }

    /** Registration needs a round for today; without one a message is shown. */
    private boolean roundExists() {
        // Registration is allowed only when Rounds.today finds a round in the box.
        boolean exists = Rounds.today(ObjectBoxDatabase.get().boxFor(Round.class)) != null;
        if (!exists) {
            DialogFactory.createMessageInfo(this.mContext,
                    R.string.household_enum_no_region_title_lbl,
                    R.string.round_does_not_exists_lbl).show();
        }
        return exists;
    }

    private void registerHouseholdIn(Location loc) {
        Intent intent = new Intent(this.mContext, HouseholdDetailsActivity.class);
        // Passes the location id and a request code telling the details activity that it is
        // registering a new household from this screen.
        intent.putExtra("location", loc.id);
        intent.putExtra("request_code", RequestCodes.HOUSEHOLD_DETAILS_FROM_HFILTER_NEW_HOUSEHOLD);
        this.startActivity(intent);
    }
}
