/*
 * Lets the user search households by typed text, either within an area and its sub-areas or across
 * the whole site, and starts the registration of a new household in a last-level area. Typing
 * reschedules a delayed search on the main-thread handler. Restoring the remembered area on first
 * start, or choosing an area in the chooser sheet, goes through setArea or setWholeSite, which
 * store the scope, update the card and the new-household hint, and search again. Each search takes
 * a ticket from searchGeneration and queries the database through Background.run, and its result
 * is shown only if no newer search or view teardown has moved that counter since.
 */
package org.zendazo.hds.explorer.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.objectbox.BoxStore;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.HouseholdAdapter;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Villages;
import org.zendazo.hds.explorer.fragment.search.AreaChooserSheet;
import org.zendazo.hds.explorer.fragment.search.AreaLevels;
import org.zendazo.hds.explorer.fragment.search.Background;
import org.zendazo.hds.explorer.fragment.search.HouseholdSearch;
import org.zendazo.hds.explorer.main.HouseholdDetailsActivity;
import org.zendazo.hds.explorer.model.Household;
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

/**
 * Searches households by name or code within the working area, a chosen area or the whole site,
 * and registers a new household in a chosen area.
 */
public class HouseholdFilterFragment extends Fragment {

    // delay (ms) after the last keystroke before the search runs
    private static final long TYPING_DELAY_MS = 300;

    /**
     * Read once when the fragment is built. The code below checks it for null before using its
     * code or modules, but passes it unchanged to AreaLevels and AreaScope.
     */
    private final User loggedUser = Bootstrap.getCurrentUser();
    /**
     * Bound to the main looper, so the delayed typing search runs on the UI thread, where it may
     * read the text field and touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // bumped per search so a slow search that another since overtook is thrown away
    private volatile int searchGeneration;

    /**
     * Kept as a single instance because removeCallbacks only cancels a pending run of this same
     * object; a new lambda per keystroke would never match.
     */
    private final Runnable typingSearch = this::search;

    private Context mContext;
    private EditText txtHouseholdFilter;
    private AreaCardView areaCard;
    private Button btNewHousehold;
    private TextView txtNewHouseholdHint;
    private RecyclerListView lvHouseholds;
    private TextView txtSummary;
    private ProgressBar progressBar;
    private EmptyState emptyState;

    private Region currentArea;     // null = no area chosen
    private Set<String> areaCodes;  // the area and its sub-areas; null without an area
    private boolean wholeSite;      // the whole site was chosen in the sheet
    /**
     * Set in initialize from the logged user. It expands an area into its codes and decides
     * whether a household may be added there.
     */
    private AreaLevels levels;

    private HouseholdAdapter adapter;
    // the household last opened, found again in the list when the search is refreshed
    private String openedCode;
    /**
     * Stays false until the first onStart, so the remembered area is restored only once per
     * fragment instance and not again when the view is recreated.
     */
    private boolean started;

    // the screen is told as on the locations screen
    private LocationFilterFragment.Listener listener;

    /** The households a search found, with their village names. */
    private static final class Found {
        /**
         * Both fields are filled together on the background thread, so the adapter gets households
         * and village names from the same read.
         */
        final List<Household> households;
        final Map<String, String> villages;

        Found(List<Household> households, Map<String, String> villages) {
            this.households = households;
            this.villages = villages;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.household_filter, container, false);
        // Runs for every new view, so view references and listeners are bound again after the view
        // is recreated, while the area fields keep their values.
        initialize(v);
        return v;
    }

    /** The first start restores the working area; later starts refresh the results. */
    @Override
    public void onStart() {
        super.onStart();
        if (!this.started) {
            this.started = true;
            // restoreArea ends in setArea, which searches, so the first results come from this
            // call.
            restoreArea();
        } else {
            // the view may be new: the card and the hint show the kept area again
            if (this.wholeSite) {
                // Both branches search again, which also refreshes the list after the user returns
                // from an opened household.
                setWholeSite();
            } else {
                // The kept area is shown again with remember false, so it is not saved a second
                // time.
                setArea(this.currentArea, false);
            }
        }
    }

    private void initialize(View v) {
        this.mContext = this.getActivity();
        // Without this listener, taps on results and on the area details link do nothing.
        if (this.getActivity() instanceof LocationFilterFragment.Listener) {
            this.listener = (LocationFilterFragment.Listener) this.getActivity();
        }

        this.txtHouseholdFilter = v.findViewById(R.id.txtHouseholdFilter);
        this.areaCard = v.findViewById(R.id.householdAreaCard);
        this.btNewHousehold = v.findViewById(R.id.btHfNewHousehold);
        this.txtNewHouseholdHint = v.findViewById(R.id.txtHfNewHouseholdHint);
        this.txtSummary = v.findViewById(R.id.txtHouseholdSummary);
        this.lvHouseholds = v.findViewById(R.id.hfHouseholdsList);
        this.progressBar = v.findViewById(R.id.hfProgressBar);
        this.emptyState = EmptyState.in(v, v.findViewById(R.id.hfHouseholdsCard));

        // Loaded again for each view. setArea, openAreaSheet and the new-household hint all read
        // it.
        this.levels = AreaLevels.load(this.loggedUser);

        this.txtHouseholdFilter.addTextChangedListener(MemberFilterFragment.afterChange(() -> {
            // every keystroke re-times the search: it runs once typing pauses
            handler.removeCallbacks(typingSearch);
            // Example: three keys typed 100 ms apart post the search and cancel it twice, so only
            // the last post runs, 300 ms after the third key.
            handler.postDelayed(typingSearch, TYPING_DELAY_MS);
        }));

        this.areaCard.setOnAreaDetailsClickListener(view -> {
            // Only a chosen area has details. With no area, or with the whole site chosen,
            // currentArea is null and the link does nothing.
            if (this.currentArea != null && this.listener != null) {
                this.listener.onShowRegionDetailsClicked(this.currentArea);
            }
        });
        // The change and choose actions open the same sheet, which is shown positioned at the
        // current area.
        this.areaCard.setOnChangeClickListener(view -> openAreaSheet());
        this.areaCard.setOnChooseClickListener(view -> openAreaSheet());
        this.btNewHousehold.setOnClickListener(view -> newHousehold());

        this.lvHouseholds.addItemDecoration(ListDividers.hairline(this.mContext));
        this.lvHouseholds.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, long id) {
                // The adapter is null while the screen is idle, so a click that arrives then is
                // ignored.
                Household household = (adapter == null) ? null : adapter.getItem(position);
                if (household != null && listener != null) {
                    // Stored before the household opens, so the search run on return can scroll
                    // back to it.
                    openedCode = household.code;
                    listener.onHouseholdClick(household);
                }
            }

            @Override
            public void onItemLongClick(View itemView, int position, long id) {
            }
        });
        Keyboard.closeOnSearch(this.txtHouseholdFilter, this.lvHouseholds);
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending typing search and moves the generation on, so a background search
        // still running drops its result instead of writing to views that no longer exist.
        this.handler.removeCallbacks(this.typingSearch);
        this.searchGeneration++;
        super.onDestroyView();
    }

    /** Starts from the working area the user chose on home. */
    private void restoreArea() {
        // With no user nothing is loaded, and a null region and its path go to levels.restore,
        // which picks the starting area.
        Region saved = (this.loggedUser == null) ? null
                : RememberedArea.get().load(this.loggedUser.code);
        setArea(this.levels.restore(saved, RememberedArea.get().path(saved)), false);
    }

    /** Applies an area to the card, the new-household action and the results (null = none). */
    private void setArea(Region region, boolean remember) {
        // Cleared first because isIdle and search choose the whole-site branch from this flag.
        this.wholeSite = false;
        this.currentArea = region;
        // Expanded once here, so every later search and the idle check reuse the same set of the
        // area and its sub-areas.
        this.areaCodes = (region == null) ? null : this.levels.codesWithin(region);
        this.areaCard.showPath((region == null) ? null : RememberedArea.get().path(region));
        // Only a choice made in the sheet passes remember true; restoring and re-showing do not
        // write the area back.
        if (remember && this.loggedUser != null) {
            RememberedArea.get().save(this.loggedUser.code, region);
        }
        // The hint depends only on currentArea and levels, so it is recomputed before the search.
        showNewHouseholdHint();
        search();
    }

    private void setWholeSite() {
        this.wholeSite = true;
        this.currentArea = null;
        this.areaCodes = null;
        this.areaCard.showWholeSite();
        showNewHouseholdHint();
        search();
    }

    private void openAreaSheet() {
        Keyboard.close(this.txtHouseholdFilter);
        // Captured once, so every count the sheet asks for uses the same scope.
        AreaScope localScope = AreaScope.of(this.loggedUser);
        Collection<String> modules = modules();
        new AreaChooserSheet(this, this.levels, localScope, AreaChooserSheet.Noun.HOUSEHOLDS,
                new AreaChooserSheet.Host() {
                    @Override
                    public int count(Region candidate) {
                        // Each candidate is counted with the same finder search() uses for an
                        // area, with an empty query, so the number reflects what choosing that
                        // area would list before any text is typed.
                        return HouseholdSearch.find(ObjectBoxDatabase.get().boxFor(Household.class),
                                levels.codesWithin(candidate), "", modules, localScope).size();
                    }

                    @Override
                    public void onAreaChosen(Region chosen) {
                        setArea(chosen, true);
                    }

                    @Override
                    public boolean offersWholeSite() {
                        return true;
                    }

                    @Override
                    public void onWholeSiteChosen() {
                        setWholeSite();
                    }
                }).show(this.currentArea);
    }

    private Collection<String> modules() {
        // A null user or a null module selection gives an empty list. Otherwise the selection is
        // copied into a new list, so the background search reads a snapshot.
        return (this.loggedUser == null || this.loggedUser.getSelectedModules() == null)
                ? Collections.emptyList() : new ArrayList<>(this.loggedUser.getSelectedModules());
    }

    private boolean isIdle(String query) {
        // With the whole site chosen the screen stays idle until a typed search. Within an area,
        // HouseholdSearch.isIdle decides from the area codes and the query.
        return this.wholeSite ? !HouseholdSearch.isTypedSearch(query)
                : HouseholdSearch.isIdle(this.areaCodes, query);
    }

    private void search() {
        String query = this.txtHouseholdFilter.getText().toString();
        // Every call takes a new ticket, idle calls included, so going idle also voids a search
        // still in flight.
        final int ticket = ++this.searchGeneration;

        // When idle, the old results and summary are cleared and the search prompt is shown
        // without querying.
        if (isIdle(query)) {
            this.adapter = null;
            this.lvHouseholds.setAdapter(null);
            this.txtSummary.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.GONE);
            showSearchPrompt();
            return;
        }

        // Captured now so a later area change cannot mix into this search's result.
        final Set<String> codes = this.areaCodes;
        final Region region = this.currentArea;
        final boolean site = this.wholeSite;
        final Collection<String> modules = modules();
        final AreaScope bound = AreaScope.of(this.loggedUser);
        // Shown until a result arrives. A newer search, or the idle branch, hides it.
        this.progressBar.setVisibility(View.VISIBLE);

        // The first lambda tells Background.run whether this ticket is still the newest, the
        // second reads the database off the main thread, and the third receives the Found result.
        Background.run(
            () -> ticket == this.searchGeneration,
            () -> {
                BoxStore store = ObjectBoxDatabase.get();
                // Uses the captured site flag, so switching scope after this search began does not
                // change which finder runs.
                List<Household> households = site
                        ? HouseholdSearch.findWholeSite(store.boxFor(Household.class), query, modules)
                        : HouseholdSearch.find(store.boxFor(Household.class), codes, query, modules, bound);
                return new Found(households, Villages.ofHouseholds(store, households));
            },
            found -> {
                // Checked again on delivery, because a newer search or onDestroyView may have
                // moved the generation, and a detached fragment cannot format the summary from
                // resources.
                if (ticket != this.searchGeneration || !this.isAdded()) { return; }
                this.progressBar.setVisibility(View.GONE);
                showResults(found, region, query);
            });
    }

    private void showResults(Found found, Region region, String query) {
        // showResults is the only place the adapter is given a non-null value, once per delivered
        // result.
        this.adapter = new HouseholdAdapter(this.mContext, found.households);
        this.adapter.setVillages(found.villages);
        this.lvHouseholds.setAdapter(this.adapter);
        // Back from a household, the list shows it again.
        int opened = HouseholdSearch.indexOf(found.households, this.openedCode);
        // A negative index means the opened household is not in this result, so the list stays
        // where it is.
        if (opened >= 0) { this.lvHouseholds.scrollToPosition(opened); }

        int count = found.households.size();
        // Uses the region captured when the search began, so the summary names the area the
        // results belong to. For example, 3 households in an area give the plural form for 3 with
        // the area's name; the whole site and no area use the plain count.
        this.txtSummary.setText((region != null)
                ? getResources().getQuantityString(R.plurals.household_filter_in_area, count,
                        count, AreaCardView.nameOf(region))
                : getResources().getQuantityString(R.plurals.household_filter_found, count, count));
        this.txtSummary.setVisibility(View.VISIBLE);

        // Decided when the search is shown, but used only if the list turns out empty. Without
        // typed text the area simply has no households. Otherwise the typed text had no match, and
        // the action clears the field, which through the text watcher schedules a new search.
        final boolean typedSearch = HouseholdSearch.isTypedSearch(query);
        this.emptyState.onEmpty(() -> {
            if (!typedSearch) {
                this.emptyState.set(R.drawable.ic_home_household,
                        R.string.empty_household_area_title, R.string.empty_household_area_hint)
                        .noAction();
            } else {
                this.emptyState.setNoMatch(query.trim(), R.string.empty_household_no_match_hint,
                        v -> this.txtHouseholdFilter.setText(""));
            }
        });
        this.emptyState.watch(this.adapter);
    }

    private void showSearchPrompt() {
        // Stops following the old adapter and drops its empty callback, so a stale message cannot
        // replace the prompt.
        this.emptyState.stopWatching();
        this.emptyState.onEmpty(null);
        this.emptyState.set(R.drawable.ic_home_household,
                R.string.empty_household_search_title, R.string.empty_household_search_hint)
                .noAction();
        this.emptyState.showEmpty();
    }

    /** A household is registered in an area of the last level; otherwise a hint says why not. */
    private void showNewHouseholdHint() {
        // The button is enabled exactly when a household can be added; otherwise the hint below
        // may explain why.
        boolean canAdd = HouseholdSearch.canAddHousehold(this.levels, this.currentArea);
        this.btNewHousehold.setEnabled(canAdd);
        // The level index is -1 when there is no area, including the whole site.
        // NewHouseholdHint.of combines it with the regions of each level and the site's last level
        // to pick the message.
        NewHouseholdHint.State state = canAdd ? NewHouseholdHint.State.HIDDEN : NewHouseholdHint.of(
                (this.currentArea == null) ? -1 : this.levels.indexOf(this.currentArea.level),
                this.currentArea, regionsPerLevel(), lastLevelOfSite());
        // With no levels there is no last-level name to show, so the hint stays hidden.
        if (state == NewHouseholdHint.State.HIDDEN || this.levels.size() == 0) {
            this.txtNewHouseholdHint.setVisibility(View.GONE);
            return;
        }
        // Every message names the last level, the one a household is registered in.
        String lastLevel = this.levels.get(this.levels.size() - 1).name;
        String area = (this.currentArea == null) ? "" : AreaCardView.nameOf(this.currentArea);
        switch (state) {
            case NONE_UNDER_AREA:
                this.txtNewHouseholdHint.setText(getString(R.string.household_filter_none_under_area_lbl, lastLevel, area));
                break;
            case NONE_FOR_MODULES:
                this.txtNewHouseholdHint.setText(getString(R.string.household_filter_none_for_modules_lbl, lastLevel, area));
                break;
            // Any other state asks the user to choose an area of the last level, and names only
            // that level.
            default:
                this.txtNewHouseholdHint.setText(getString(R.string.household_filter_choose_last_level_lbl, lastLevel));
        }
        this.txtNewHouseholdHint.setVisibility(View.VISIBLE);
    }

    private List<List<Region>> regionsPerLevel() {
        List<List<Region>> lists = new ArrayList<>();
        // One list per level, in level order, so position i lines up with levels.indexOf.
        for (AreaLevels.Level level : this.levels.all()) lists.add(level.regions);
        return lists;
    }

    // the last level of the whole site, without the user's module limit
    private List<Region> lastLevelOfSite() {
        // Loaded again each time the hint is computed, without the module limit that levels
        // carries.
        AreaLevels site = AreaLevels.loadSite(this.loggedUser);
        return site.size() == 0 ? Collections.emptyList() : site.get(site.size() - 1).regions;
    }

    /** As on the locations screen: a household is registered only in a round of today; without one a message is shown. */
    public static boolean roundExists(Context context) {
        // Static, so other screens can run the same check. The dialog appears only when no round
        // of today exists.
        boolean exists = Rounds.today(ObjectBoxDatabase.get().boxFor(Round.class)) != null;
        if (!exists) {
            DialogFactory.createMessageInfo(context,
                    R.string.household_enum_no_region_title_lbl, R.string.round_does_not_exists_lbl).show();
        }
        return exists;
    }

    /** Registers a household in the chosen area: a location is chosen or registered first. */
    private void newHousehold() {
        // Checked here as well as through the button's enabled state; if it fails the method
        // returns without a message.
        if (!HouseholdSearch.canAddHousehold(this.levels, this.currentArea)) { return; }
        if (!roundExists(this.mContext)) { return; }
        // LocationFlows first has a location chosen or registered in the area. Only then does the
        // callback open household details for that location, with a request code that marks this
        // screen as the source.
        new LocationFlows(this).newHousehold(this.currentArea, location -> {
            Intent intent = new Intent(this.mContext, HouseholdDetailsActivity.class);
            intent.putExtra("location", location.id);
            intent.putExtra("request_code", RequestCodes.HOUSEHOLD_DETAILS_FROM_HFILTER_NEW_HOUSEHOLD);
            this.startActivity(intent);
        });
    }
}
