/*
 * Runs a member search for a screen: the user picks an area or the whole site, types text and
 * toggles chips, and matching members are passed to the host activity through Listener. The single
 * MemberSearchFilters held in filters is the source of truth. bindFilters pushes it into the
 * widgets, and widget listeners write edits back, guarded by the binding flag. Every change of
 * area or filters ends in search, which bumps searchGeneration so that only the newest background
 * result reaches the screen. The more-filters sheet edits a copy that replaces filters only on
 * Show results. The remembered area is applied once on the first onStart, and a rebuilt view
 * applies the area again in onCreateView.
 */
package org.zendazo.hds.explorer.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.MemberDue;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Villages;
import org.zendazo.hds.explorer.fragment.search.AreaChooserSheet;
import org.zendazo.hds.explorer.fragment.search.AreaLevels;
import org.zendazo.hds.explorer.fragment.search.Background;
import org.zendazo.hds.explorer.fragment.search.HouseholdSearch;
import org.zendazo.hds.explorer.fragment.search.MemberSearch;
import org.zendazo.hds.explorer.fragment.search.MemberSearchFilters;
import org.zendazo.hds.explorer.main.ScreenCapture;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.settings.RememberedArea;
import org.zendazo.hds.explorer.widget.AreaCardView;
import org.zendazo.hds.explorer.widget.Keyboard;

/**
 * The Members filter:
 *
 *  - an area card (choose / change the area or the whole site; area details);
 *  - a single text search;
 *  - chips for sex [Female][Male], age band [Child][Adult][Older] and status [Resident];
 *  - [More filters (n)] opening a sheet with age range / sex / status / household;
 *  - a debounced search with an "n members · {filters}" summary above the results.
 *
 * "Clear all filters" keeps the area, drops every filter and searches again.
 */
public class MemberFilterFragment extends Fragment {

    /**
     * Implemented by the host activity. initialize takes it only when the activity implements it,
     * so every call site checks for null. A search either ends at onWholeSiteIdle or onNoArea, or
     * runs and later reports through onMembersFound if it is still the newest search.
     */
    public interface Listener {
        void onShowRegionDetailsClicked(@NonNull Region region);
        void onWholeSiteIdle();                                     // whole-site with nothing set yet
        /**
         * The click listener passed in opens the area sheet, so the host can offer a choose-area
         * action on its empty state.
         */
        void onNoArea(@NonNull View.OnClickListener onChooseArea);
        void onSearchStarted();
        /**
         * keepScroll is true only for searches started by refresh(), which lets the host keep the
         * list position.
         */
        void onMembersFound(@NonNull List<Member> members, @NonNull Map<String, MemberDue> dues,
                            @NonNull Map<String, String> villages, boolean keepScroll);
    }

    /**
     * Shared by the text-box debounce and the sheet's live count. Each change cancels the pending
     * run, so the work fires 350 ms after the last change.
     */
    private static final long TYPING_DELAY_MS = 350;

    private Listener listener;

    private Box<Member> boxMembers;
    private Box<Household> boxHouseholds;

    /**
     * Read once when the fragment is constructed. When it is null, nothing is remembered or saved
     * and selectedModules returns an empty list.
     */
    private final User loggedUser = Bootstrap.getCurrentUser();
    /**
     * Reloaded in initialize. It resolves remembered paths and expands a region into the codes of
     * every unit within it.
     */
    private AreaLevels levels;

    private EditText txtText;
    private AreaCardView areaCard;

    // chips
    private CheckBox chipFemale, chipMale;
    private CheckBox chipChild, chipAdult, chipOlder;
    private CheckBox chipResident;
    private Button btMoreFilters;
    private TextView txtMoreCount;

    // summary row
    private View layoutSummary;
    private TextView txtSummary;

    // area state
    private Region currentArea;
    /**
     * Null when there is no area or when the scope is the whole site. Otherwise it is
     * levels.codesWithin(currentArea).
     */
    private Set<String> areaCodes;
    /**
     * Kept exclusive with currentArea: setWholeSite clears the area, and setArea clears this flag.
     */
    private boolean wholeSite;

    /**
     * clear() and Show results replace this object rather than mutate it. Searches and the area
     * sheet work on copies taken at call time, so later edits cannot change a query already
     * running.
     */
    private MemberSearchFilters filters = new MemberSearchFilters();

    /**
     * Unlike the views, this field survives onDestroyView, which lets onCreateView tell a rebuilt
     * view from the first one.
     */
    private boolean started; // first start → apply remembered area before any search
    /**
     * setChecked and setText fire their listeners synchronously. Without this flag, bindFilters
     * would write back into filters and start one search per widget it touches.
     */
    private boolean binding; // guards listeners while filters are set/bound programmatically

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so that removeCallbacks cancels exactly the pending debounced search.
     */
    private final Runnable typingSearch = () -> search(false);
    /**
     * Incremented by every search and by onDestroyView. A background result is shown only while
     * the number it captured still equals this value, so older results and results for a destroyed
     * view are dropped.
     */
    private volatile int searchGeneration;

    // ------------------------------------------------------------------------------------------

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.member_filter, container, false);
        // Widgets are bound to the current filters before the area is applied again, so the
        // rebuilt chips match the search that follows.
        initialize(root);
        // A rebuilt view shows the area already in use and searches it again.
        if (started) {
            // On the first creation started is false and onStart restores the area instead. On a
            // rebuild this re-runs the search, or the new view would show nothing.
            if (wholeSite) setWholeSite();
            else setArea(currentArea, false);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once per fragment instance, after the view exists, because setArea updates areaCard
        // and search updates layoutSummary.
        if (!started) {
            started = true;
            restoreArea();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending typed search. The generation bump then makes any search already
        // running ignore its result, so no callback touches the destroyed views.
        handler.removeCallbacks(typingSearch);
        searchGeneration++;
        super.onDestroyView();
    }

    // ------------------------------------------------------------------------------------------

    private void initialize(@NonNull View view) {
        if (getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }

        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxHouseholds = ObjectBoxDatabase.get().boxFor(Household.class);
        levels = AreaLevels.load(loggedUser);

        txtText = view.findViewById(R.id.txtMemFilterText);
        areaCard = view.findViewById(R.id.memAreaCard);

        chipFemale = view.findViewById(R.id.chipMemFemale);
        chipMale = view.findViewById(R.id.chipMemMale);

        chipChild = view.findViewById(R.id.chipMemAgeChild);
        chipAdult = view.findViewById(R.id.chipMemAgeAdult);
        chipOlder = view.findViewById(R.id.chipMemAgeOlder);

        chipResident = view.findViewById(R.id.chipMemResident);
        // "Died" / "Outmigrated" are only offered in the more-filters sheet.

        btMoreFilters = view.findViewById(R.id.btMemMoreFilters);
        txtMoreCount = view.findViewById(R.id.txtMemMoreCount);

        layoutSummary = view.findViewById(R.id.layoutMemSummary);
        txtSummary = view.findViewById(R.id.txtMemSummary);

        // Text changes update filters at once, but the search is debounced. Programmatic setText
        // from bindFilters is skipped by the binding check.
        txtText.addTextChangedListener(afterChange(() -> {
            if (binding) return;
            filters.setText(txtText.getText().toString());
            handler.removeCallbacks(typingSearch);
            handler.postDelayed(typingSearch, TYPING_DELAY_MS);
        }));
        Keyboard.closeOnImeAction(txtText);

        areaCard.setOnAreaDetailsClickListener(v -> showRegionDetails());
        areaCard.setOnChangeClickListener(v -> openAreaSheet());
        areaCard.setOnChooseClickListener(v -> openAreaSheet());

        onChip(chipFemale, on -> filters.set(MemberSearchFilters.Sex.FEMALE, on));
        onChip(chipMale, on -> filters.set(MemberSearchFilters.Sex.MALE, on));
        onChip(chipChild, on -> filters.set(MemberSearchFilters.AgeBand.CHILD, on));
        onChip(chipAdult, on -> filters.set(MemberSearchFilters.AgeBand.ADULT, on));
        onChip(chipOlder, on -> filters.set(MemberSearchFilters.AgeBand.OLDER, on));
        onChip(chipResident, on -> filters.set(MemberSearchFilters.Status.RESIDENT, on));

        btMoreFilters.setOnClickListener(v -> openMoreFilters());
        view.findViewById(R.id.txtMemClearFilters).setOnClickListener(v -> clear());

        // First push of filters into the chips, the text box and the more-filters badge.
        bindFilters();
    }

    // ------------------------------------------------------------------------------------------
    // Chips
    // ------------------------------------------------------------------------------------------

    private interface Toggle { void set(boolean on); }

    /**
     * Writes one flag into filters, then bindFilters re-reads every chip and the badge, so the
     * widgets show whatever filters holds after the change. The search runs at once, with no
     * debounce.
     */
    private void onChip(@NonNull CheckBox chip, @NonNull Toggle toggle) {
        chip.setOnCheckedChangeListener((b, on) -> {
            if (binding) return;
            toggle.set(on);
            bindFilters();
            search(false);
        });
    }

    /**
     * Reduces a TextWatcher to its afterTextChanged callback. The main text box and the sheet's
     * fields all use it.
     */
    static TextWatcher afterChange(@NonNull Runnable onAfter) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { onAfter.run(); }
        };
    }

    // ------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------

    private void bindFilters() {
        binding = true;
        // Rewrites the box only when its trimmed text differs from filters.text(), so a rebind
        // during typing leaves the text and cursor alone when they already agree. For example, a
        // box holding "ana " with "ana" stored is not touched.
        if (!txtText.getText().toString().trim().equals(filters.text())) {
            txtText.setText(filters.text());
        }
        chipFemale.setChecked(filters.has(MemberSearchFilters.Sex.FEMALE));
        chipMale.setChecked(filters.has(MemberSearchFilters.Sex.MALE));
        chipChild.setChecked(filters.has(MemberSearchFilters.AgeBand.CHILD));
        chipAdult.setChecked(filters.has(MemberSearchFilters.AgeBand.ADULT));
        chipOlder.setChecked(filters.has(MemberSearchFilters.AgeBand.OLDER));
        chipResident.setChecked(filters.has(MemberSearchFilters.Status.RESIDENT));
        // Cleared before the badge update, because the badge and the button have no listeners to
        // guard.
        binding = false;

        // Counts the filters set through the sheet. 0 hides the badge; 2 shows "2" and puts 2 into
        // the button's "active" content description.
        int more = filters.moreFiltersCount();
        txtMoreCount.setText(String.valueOf(more));
        txtMoreCount.setVisibility(more > 0 ? View.VISIBLE : View.GONE);
        btMoreFilters.setContentDescription(more > 0
                ? getString(R.string.su_search_more_filters_active, more)
                : getString(R.string.su_search_chip_more));
    }

    /**
     * Leaves currentArea, areaCodes and wholeSite as they are. It replaces filters with defaults,
     * cancels any pending typed search and searches at once.
     */
    public void clear() {
        filters = new MemberSearchFilters();
        bindFilters();
        handler.removeCallbacks(typingSearch);
        search(false);
    }

    // ------------------------------------------------------------------------------------------
    // Area selection
    // ------------------------------------------------------------------------------------------

    /** One-time: show the remembered area (without persisting), if its units still resolve —
     *  otherwise the empty card invites picking one. */
    private void restoreArea() {
        RememberedArea remembered = RememberedArea.get();
        Region saved = loggedUser == null ? null : remembered.load(loggedUser.code);
        // The remembered region is expanded to its path and resolved against the current levels. A
        // path that no longer resolves comes back empty.
        List<Region> path = levels.resolve(saved == null ? Collections.emptyList() : remembered.path(saved));
        // The deepest resolved region becomes the target, and an empty path gives null, which
        // leaves the card empty.
        Region target = path.isEmpty() ? null : path.get(path.size() - 1);
        // persist is false here, so a null restore does not overwrite the saved area.
        setArea(saved != null || HouseholdSearch.canAddHousehold(levels, target) ? target : null, false);
    }

    /** Applies {@code target} (null = none), records it, updates the card, and searches. The
     *  whole-site idle gate does not intercept narrowing to a chosen area. */
    private void setArea(@Nullable Region target, boolean persist) {
        wholeSite = false;
        currentArea = target;
        areaCodes = target == null ? null : levels.codesWithin(target);
        // Saves when a region is set, or saves null when the caller asks to persist with no
        // target. restoreArea passes false, so it never writes.
        if (loggedUser != null && (target != null || persist)) {
            RememberedArea.get().save(loggedUser.code, target);
        }
        // A null path makes the card show its choose-area prompt.
        areaCard.showPath(target != null ? RememberedArea.get().path(target) : null);
        search(false);
    }

    /** Applies whole-site scope. */
    private void setWholeSite() {
        // areaCodes is null for the whole site. search then decides between the idle state and a
        // whole-site query.
        wholeSite = true;
        currentArea = null;
        areaCodes = null;
        areaCard.showWholeSite();
        search(false);
    }

    private void showRegionDetails() { if (currentArea != null && listener != null) listener.onShowRegionDetailsClicked(currentArea); }

    /**
     * Per-region counts use a copy of filters taken when the sheet opens, plus the first selected
     * module. So each count matches what choosing that region would list. A chosen region is
     * persisted; choosing the whole site is not saved.
     */
    private void openAreaSheet() {
        Keyboard.close(txtText);
        final AreaScope scope = AreaScope.of(loggedUser);
        final MemberSearchFilters current = filters.copy();
        final String module = MemberSearch.firstModule(selectedModules());
        new AreaChooserSheet(this, levels, scope, AreaChooserSheet.Noun.MEMBERS, new AreaChooserSheet.Host() {
            @Override public int count(@NonNull Region r) {
                // Each count runs a full find over the region's codes and takes its size.
                return MemberSearch.find(boxMembers, boxHouseholds, levels.codesWithin(r), current, module, scope).size();
            }
            @Override public void onAreaChosen(@NonNull Region r) { setArea(r, true); }
            @Override public void onWholeSiteChosen() { setWholeSite(); }
            @Override public boolean offersWholeSite() { return true; }
        }).show(currentArea);
    }

    /** The user's selected modules, used for dueness ({@code memberDues}). */
    private List<String> selectedModules() {
        // Returns a new list, so callers cannot change the user's own list.
        return loggedUser == null ? new ArrayList<>() : new ArrayList<>(loggedUser.getSelectedModules());
    }

    // ------------------------------------------------------------------------------------------
    // Search
    // ------------------------------------------------------------------------------------------

    private void search(boolean keepScroll) { // area first, then the filter
        // Cancels a pending typed search, since this search already uses the current text.
        handler.removeCallbacks(typingSearch);
        final int generation = ++searchGeneration;

        // The whole site with idle filters, as judged by MemberSearch.isWholeSiteIdle, runs no
        // query. A refresh with keepScroll leaves the screen as it is.
        if (wholeSite && MemberSearch.isWholeSiteIdle(filters)) {
            if (!keepScroll) { layoutSummary.setVisibility(View.GONE); if (listener != null) listener.onWholeSiteIdle(); }
            return;
        }
        // With neither an area nor the whole site, the host is asked to prompt for an area instead
        // of searching.
        if (currentArea == null && !wholeSite) {
            if (!keepScroll) {
                layoutSummary.setVisibility(View.GONE);
                if (listener != null) listener.onNoArea(v -> openAreaSheet());
            }
            return;
        }

        // State is captured in final locals, so the background work uses the values of this moment
        // even if the user changes filters while it runs.
        final Set<String> codes = areaCodes;
        final boolean whole = wholeSite;
        final MemberSearchFilters filtersCopy = filters.copy();
        final List<String> modules = selectedModules();
        final AreaScope scope = AreaScope.of(loggedUser);

        if (listener != null && !keepScroll) listener.onSearchStarted();
        // The work finds the members, computes dues over all selected modules and looks up the
        // village map. The first argument lets Background.run check whether this search is still
        // current.
        Background.run(() -> generation == searchGeneration, () -> {
            List<Member> members = find(codes, whole, filtersCopy, MemberSearch.firstModule(modules), scope);
            return new Found(members, SubjectStatuses.get().memberDues(members, modules),
                    Villages.ofMembers(ObjectBoxDatabase.get(), members));
        }, found -> {
            // Checked again on delivery, together with isAdded. For example, typing then tapping a
            // chip starts generations 5 and 6; if the result of 5 arrives later, 5 != 6 and it is
            // dropped.
            if (generation != searchGeneration || !isAdded()) return;
            showSummary(found.members.size(), filtersCopy);
            if (listener != null) listener.onMembersFound(found.members, found.dues, found.villages, keepScroll);
        });
    }

    /**
     * The whole-site query ignores codes and scope; the area query uses both.
     */
    private List<Member> find(Set<String> codes, boolean whole, MemberSearchFilters f, String module, AreaScope scope) { return whole ? MemberSearch.findWholeSite(boxMembers, boxHouseholds, f, module) : MemberSearch.find(boxMembers, boxHouseholds, codes, f, module, scope); }

    /**
     * Does nothing before the first onStart, because no area has been applied yet.
     */
    public void refresh() { // re-runs the current search, keeping the scroll position
        if (!started) return;
        search(true);
    }

    private void showSummary(int count, MemberSearchFilters f) {
        // Builds the summary from the headline and the parts. For example, 12 members with two
        // filter parts gives the plural headline for 12, then " · ", then the two parts joined by
        // ", ".
        List<String> parts = f.summaryParts(labels());
        String headline = getResources().getQuantityString(R.plurals.su_search_members_count, count, count);
        StringBuilder text = new StringBuilder(headline);
        if (!parts.isEmpty()) text.append(" · ").append(TextUtils.join(", ", parts));
        txtSummary.setText(text);
        layoutSummary.setVisibility(View.VISIBLE);
        // The clear link shows only when filters differ from the defaults.
        layoutSummary.findViewById(R.id.txtMemClearFilters).setVisibility(filters.isDefault() ? View.GONE : View.VISIBLE);
    }

    /** Wording for the summary line. */
    private MemberSearchFilters.Labels labels() {
        // Maps filter values to display strings. The default branches cover OLDER and OUTMIGRATED.
        return new MemberSearchFilters.Labels() {
            @Override public String sex(MemberSearchFilters.Sex sex) { return getString(sex == MemberSearchFilters.Sex.FEMALE ? R.string.su_search_sum_female : R.string.su_search_sum_male); }
            @Override public String band(MemberSearchFilters.AgeBand band) { switch (band) { case CHILD: return getString(R.string.su_search_chip_age_child); case ADULT: return getString(R.string.su_search_chip_age_adult); default: return getString(R.string.su_search_chip_age_older); } }
            // Both ends give the range string, only from gives the "from" string, and any other
            // case gives the "to" string.
            @Override public String ageRange(Integer from, Integer to) { return from != null && to != null ? getString(R.string.su_search_sum_age_range, from, to) : from != null ? getString(R.string.su_search_sum_age_from, from) : getString(R.string.su_search_sum_age_to, to); }
            @Override public String status(MemberSearchFilters.Status status) { switch (status) { case RESIDENT: return getString(R.string.su_search_sum_resident); case DIED: return getString(R.string.su_search_sum_died); default: return getString(R.string.su_search_sum_outmigrated); } }
            @Override public String household(String value) { return getString(R.string.su_search_sum_household, value); }
        };
    }

    // ------------------------------------------------------------------------------------------
    // Members' "More filters" sheet — age range / sex / status / household (+ Clear, Show results).
    // The result count on [Show results] updates live; typing is debounced.
    // ------------------------------------------------------------------------------------------

    private void openMoreFilters() {
        Keyboard.close(txtText);
        final MemberSearchFilters sheet = filters.copy(); // working copy; committed on Show results

        // The sheet edits the copy above. Dismissing without Show results discards it and leaves
        // filters unchanged.
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.su_more_filters_sheet, null, false);
        final EditText ageFrom = content.findViewById(R.id.txtMoreAgeFrom);
        final EditText ageTo = content.findViewById(R.id.txtMoreAgeTo);
        final CheckBox female = content.findViewById(R.id.chkMoreFemale);
        final CheckBox male = content.findViewById(R.id.chkMoreMale);
        final CheckBox resident = content.findViewById(R.id.chkMoreResident);
        final CheckBox died = content.findViewById(R.id.chkMoreDied);
        final CheckBox outmigrated = content.findViewById(R.id.chkMoreOutmigrated);
        final EditText household = content.findViewById(R.id.txtMoreHousehold);
        final Button btShow = content.findViewById(R.id.btMoreShow);
        Button btClear = content.findViewById(R.id.btMoreClear);

        final BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        dialog.setContentView(content);
        final BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        // Skipping the collapsed state and expanding the sheet makes it open at full height. The
        // max width lets it span the whole screen width.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setMaxWidth(getResources().getDisplayMetrics().widthPixels);

        // Resize the sheet so it shares the screen with the keyboard.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Expands the sheet again once shown and makes the container transparent, so the layout's
        // own background shows.
        dialog.setOnShowListener(d -> {
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) bottomSheet.setBackgroundResource(android.R.color.transparent);
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        // A one-element array because the lambdas need an effectively final holder. It plays the
        // same role as the binding field, for the sheet's widgets.
        final boolean[] binding = {false};

        // Instant count on the [Show results] button.
        final int[] gen = {0};
        final Handler h = new Handler(Looper.getMainLooper());
        final AreaScope scope = AreaScope.of(loggedUser);
        final String module = MemberSearch.firstModule(selectedModules());
        final Set<String> codes = areaCodes;
        final boolean whole = wholeSite;
        final Runnable count = () -> {
            final int g = ++gen[0];
            // No codes, and either no whole-site scope or idle whole-site filters: the no-area
            // label is shown and no query runs.
            if (codes == null && (!whole || MemberSearch.isWholeSiteIdle(sheet))) { // nothing in scope → no count
                btShow.setText(R.string.su_search_sheet_show_members_no_area);
                return;
            }
            final MemberSearchFilters snapshot = sheet.copy();
            // Counts over a snapshot. The result is applied only if it is the newest count and the
            // dialog is still showing.
            Background.run(() -> find(codes, whole, snapshot, module, scope).size(), n -> {
                if (g != gen[0] || !dialog.isShowing()) return;
                btShow.setText(getResources().getQuantityString(R.plurals.su_search_sheet_show_members, n, n));
            });
        };
        // Text fields debounce the count with this; checkboxes call count directly.
        final Runnable scheduleCount = () -> { h.removeCallbacks(count); h.postDelayed(count, TYPING_DELAY_MS); };

        // Pushes the sheet copy into the widgets under the local guard. It runs on open and after
        // Clear.
        final Runnable apply = () -> {
            binding[0] = true;
            ageFrom.setText(sheet.sheetAgeFrom() == null ? "" : String.valueOf(sheet.sheetAgeFrom()));
            ageTo.setText(sheet.sheetAgeTo() == null ? "" : String.valueOf(sheet.sheetAgeTo()));
            female.setChecked(sheet.has(MemberSearchFilters.Sex.FEMALE));
            male.setChecked(sheet.has(MemberSearchFilters.Sex.MALE));
            resident.setChecked(sheet.has(MemberSearchFilters.Status.RESIDENT));
            died.setChecked(sheet.has(MemberSearchFilters.Status.DIED));
            outmigrated.setChecked(sheet.has(MemberSearchFilters.Status.OUTMIGRATED));
            household.setText(sheet.household());
            binding[0] = false;
        };

        // Shared by both age fields and reads both on every change. A blank or unparsable field
        // becomes null.
        final TextWatcher ageWatcher = afterChange(() -> { if (binding[0]) return; sheet.setAgeRange(parseAge(ageFrom), parseAge(ageTo)); scheduleCount.run(); });
        ageFrom.addTextChangedListener(ageWatcher);
        ageTo.addTextChangedListener(ageWatcher);
        household.addTextChangedListener(afterChange(() -> { if (binding[0]) return; sheet.setHousehold(household.getText().toString()); scheduleCount.run(); }));

        CompoundButton.OnCheckedChangeListener checks = (b, on) -> {
            if (binding[0]) return;
            if (b == female) sheet.set(MemberSearchFilters.Sex.FEMALE, on);
            else if (b == male) sheet.set(MemberSearchFilters.Sex.MALE, on);
            else if (b == resident) sheet.set(MemberSearchFilters.Status.RESIDENT, on);
            else if (b == died) sheet.set(MemberSearchFilters.Status.DIED, on);
            else if (b == outmigrated) sheet.set(MemberSearchFilters.Status.OUTMIGRATED, on);
            count.run();
        };
        female.setOnCheckedChangeListener(checks);
        male.setOnCheckedChangeListener(checks);
        resident.setOnCheckedChangeListener(checks);
        died.setOnCheckedChangeListener(checks);
        outmigrated.setOnCheckedChangeListener(checks);

        // Resets only the sheet copy, rebinds the widgets and recounts. filters is untouched until
        // Show results.
        btClear.setOnClickListener(v -> { sheet.clearFilters(); apply.run(); count.run(); });
        btShow.setOnClickListener(v -> {
            Keyboard.close(v);
            // Reads the age and household fields once more, so the committed copy matches what the
            // fields show.
            sheet.setAgeRange(parseAge(ageFrom), parseAge(ageTo));
            sheet.setHousehold(household.getText().toString());
            // The sheet copy becomes filters, carrying the main text it was copied with, and
            // bindFilters then updates the chips and the badge.
            filters = sheet;
            dialog.dismiss();
            bindFilters();
            search(false);
        });
        // Dismissing cancels a pending count. A count already running is dropped by its isShowing
        // check.
        dialog.setOnDismissListener(d -> h.removeCallbacks(count));

        apply.run();
        // The no-area label shows until the first count arrives.
        btShow.setText(R.string.su_search_sheet_show_members_no_area);
        // The first count runs at once, with no debounce.
        count.run();
        dialog.show();
        ScreenCapture.protect(dialog);
    }

    /**
     * Blank gives null, "42" gives 42, and "abc" or a value beyond int range such as "99999999999"
     * gives null. "-3" parses to -3.
     */
    private static Integer parseAge(@NonNull EditText field) {
        try { String t = field.getText().toString().trim(); return t.isEmpty() ? null : Integer.parseInt(t); }
        catch (NumberFormatException e) { return null; }
    }

    // ------------------------------------------------------------------------------------------

    static final class Found {
        /**
         * Carries the background search result to the main thread in one object, so members, dues
         * and villages arrive together.
         */
        final List<Member> members;
        final Map<String, MemberDue> dues;
        final Map<String, String> villages;
        Found(@NonNull List<Member> members, @NonNull Map<String, MemberDue> dues, @NonNull Map<String, String> villages) {
            this.members = members; this.dues = dues; this.villages = villages;
        }
    }
}
