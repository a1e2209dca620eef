/*
 * Lets the user pick one member from a list that is loaded in the background, with optional
 * search, status filter, per-member refusals and an extra action button. A static factory stores a
 * source and listener, and chained setters store labels, rows, refusals and options; all of these
 * are read when the view is created, so they must be set before show(). Setting up the view wires
 * the title, list, debounced search box, status spinner and action button, sizes the list and
 * starts the first load. Each load bumps a generation counter, and its result is shown only if no
 * newer load or view teardown came after it. A tap either explains the member's refusal or
 * dismisses the dialog and passes the member to the listener; closing or cancelling reports
 * onCanceled instead.
 */
package org.zendazo.hds.explorer.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.database.FatherEligibility;
import org.zendazo.hds.explorer.database.MemberEligibility;
import org.zendazo.hds.explorer.database.MigrationEligibility;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.RespondentEligibility;
import org.zendazo.hds.explorer.database.Villages;
import org.zendazo.hds.explorer.fragment.search.Background;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.explorer.widget.DialogWindows;
import org.zendazo.hds.explorer.widget.EmptyState;
import org.zendazo.hds.explorer.widget.Keyboard;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;

/**
 * Single-select member picker with an optional search box, an optional status filter and an
 * optional action button below the list.
 */
public class MemberPickerDialog extends DialogFragment {

    /** Finds the members matching a search query. */
    public interface Source {
        /**
         * Called from the loading work with the trimmed search text, which is empty when the
         * dialog is not searchable.
         */
        List<Member> find(String query);
    }

    /** Finds the members matching a search query and, when the status filter is shown, a status. */
    public interface StatusSource {
        /**
         * The status is null whenever the status spinner is not shown, because loadMembers passes
         * null in that case.
         */
        List<Member> find(String query, MemberEligibility.Status status);
    }

    /** Builds the list adapter for the found members. */
    public interface Rows {
        /**
         * Called once per finished load with the activity and that load's members; the new adapter
         * replaces the list's previous one.
         */
        MemberAdapter create(Context context, List<Member> members);
    }

    /**
     * Receives either the picked member or a cancellation; dismissing through the action button
     * reports neither.
     */
    public interface Listener {
        void onSelectedMember(Member member);
        void onCanceled();
    }

    /** Why a member cannot be selected: the mark shown on its row and the message shown on tap. */
    public static final class Refusal {
        /**
         * The mark is handed to the adapter for the member's row; the message is shown in an info
         * dialog when that row is tapped.
         */
        final CharSequence mark;
        final CharSequence message;

        public Refusal(CharSequence mark, CharSequence message) {
            this.mark = mark;
            this.message = message;
        }
    }

    /** Finds which of the loaded members cannot be selected, keyed by member code. */
    public interface Unavailable {
        /**
         * Keys must be member codes, because a tap looks its refusal up by member.code; an empty
         * map leaves every member selectable.
         */
        Map<String, Refusal> find(List<Member> members);
    }

    /**
     * Wait after the last text change before reloading; each new change cancels the pending reload
     * and starts the wait again.
     */
    private static final long SEARCH_DELAY_MS = 250;

    /** Height the status row takes above the list. */
    private static final int STATUS_ROW_DP = 56;

    /**
     * Read only by show(), so a dialog built by newInstance can show itself without being passed a
     * manager again.
     */
    private FragmentManager fragmentManager;
    private String title;

    private StatusSource source;
    /** Defaults to the search dialog's rows. */
    private Rows rows = MemberAdapter::forSearch;
    private CharSequence listLabel;
    private CharSequence emptyTitle;
    private CharSequence emptyHint;
    private boolean searchable;

    /**
     * The selected status; it is sent to the source only while the status spinner is shown.
     */
    private MemberEligibility.Status status = MemberEligibility.Status.ALL;
    /**
     * Spinner positions index this list, so its order is the order the spinner shows.
     */
    private List<MemberEligibility.Status> statuses = Arrays.asList(MemberEligibility.Status.values());
    private boolean showStatus;

    /**
     * Null means no refusal lookup runs and every loaded member can be picked.
     */
    private Unavailable unavailable;
    /** The current result's refusals by member, so a tap knows what it is about to explain. */
    private Map<String, Refusal> refusals = Collections.emptyMap();

    private CharSequence actionLabel;
    private Runnable action;

    private Listener listener;

    /**
     * These views stay null until initialize runs, and query() relies on that null check for the
     * search box.
     */
    private EditText txtSearch;
    private View progress;
    private RecyclerListView lvMembers;
    private EmptyState emptyState;

    /** Bumped on every load so that the result of an outdated query is dropped. */
    private volatile int generation;
    /**
     * Kept as a single instance so removeCallbacks can find and cancel the exact Runnable posted
     * by the search watcher.
     */
    private final Runnable searchNow = this::loadMembers;

    /** Picks from a query-to-list function that ignores the status filter. */
    public static MemberPickerDialog newInstance(FragmentManager fm, String title, Source source, Listener listener) {
        // Wraps the one-argument source in a StatusSource that drops the status, so both kinds of
        // source load the same way.
        return newInstance(fm, title, (query, status) -> source.find(query), listener);
    }

    /** Picks from a query-and-status-to-list function. */
    public static MemberPickerDialog newInstance(FragmentManager fm, String title, StatusSource source, Listener listener) {
        // The fields are set directly instead of through fragment arguments, so only this instance
        // carries them.
        MemberPickerDialog dialog = new MemberPickerDialog();
        dialog.fragmentManager = fm;
        dialog.title = title;
        dialog.source = source;
        dialog.listener = listener;
        // Cancelable lets back or an outside touch cancel the dialog, which reaches onCancel and
        // then the listener's onCanceled.
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Picks from the members that satisfy the given eligibility criteria, with the list label, empty
     * state and statuses taken from the criteria's purpose.
     */
    public static MemberPickerDialog forCriteria(Context context, FragmentManager fm, String title,
                                                 MemberEligibility.Criteria criteria, Listener listener) {
        MemberEligibility.Purpose purpose = criteria.purpose;
        // True only with no household code but a region code; when both are null it stays false
        // and the household labels are used.
        boolean fellBackToSite = criteria.householdCode() == null && criteria.regionCode() != null;

        // The boxes are fetched inside the lambda, so each search reads them through
        // ObjectBoxDatabase.get() when it runs.
        return newInstance(fm, title,
                (query, status) -> MemberEligibility.find(members(), households(), criteria, query, status), listener)
                .listLabel(context.getString(listLabel(purpose.reach, fellBackToSite)))
                .rows(MemberAdapter::forPicker)
                .emptyState(context.getString(R.string.member_picker_empty_title),
                        context.getString(emptyHint(purpose.reach, fellBackToSite)))
                .status(purpose.statuses)
                .searchable();
    }

    /** The label above the list for the given reach; an area label when there is no household but a region. */
    private static int listLabel(MemberEligibility.Reach reach, boolean fellBackToSite) {
        // For example, HOUSEHOLD_FIRST with fellBackToSite true gives the area-first label and
        // with false the household-first label; any other reach gets the whole-site label.
        switch (reach) {
            case HOUSEHOLD_ONLY:  return fellBackToSite ? R.string.member_picker_area_only_list_lbl
                    : R.string.member_picker_household_only_list_lbl;
            case HOUSEHOLD_FIRST: return fellBackToSite ? R.string.member_picker_area_first_list_lbl
                    : R.string.member_picker_household_first_list_lbl;
            default:              return R.string.member_picker_whole_site_list_lbl;
        }
    }

    /** The empty-list hint for the given reach. */
    private static int emptyHint(MemberEligibility.Reach reach, boolean fellBackToSite) {
        // Unlike the list label, the HOUSEHOLD_ONLY hint does not change when the search fell back
        // to the region.
        switch (reach) {
            case HOUSEHOLD_ONLY:  return R.string.member_picker_empty_household_only_hint;
            case HOUSEHOLD_FIRST: return fellBackToSite ? R.string.member_picker_empty_area_first_hint
                    : R.string.member_picker_empty_household_first_hint;
            default:              return R.string.member_picker_empty_whole_site_hint;
        }
    }

    /** Picks a spouse, excluding both given members. */
    public static MemberPickerDialog forSpouse(Context context, FragmentManager fm, String householdCode,
                                               Member spouse, Member otherSpouse, boolean isPolygamous,
                                               int marriageMinAge, Listener listener) {
        // The other-spouse gender comes from the given spouse and is null without one; both given
        // members are excluded from the results.
        MemberEligibility.Criteria criteria = MemberEligibility.criteria(MemberEligibility.Purpose.SPOUSE)
                .household(householdCode)
                .minimumAge(marriageMinAge)
                .otherSpouse(spouse == null ? null : spouse.gender, isPolygamous)
                .exclude(spouse, otherSpouse);

        return forCriteria(context, fm, context.getString(R.string.maritalrelationship_spouse_select_lbl), criteria, listener);
    }

    /** Picks a parent for the given purpose, excluding the child. */
    public static MemberPickerDialog forParent(Context context, FragmentManager fm, String title,
                                               MemberEligibility.Purpose purpose, String householdCode,
                                               Member child, int minimumAge, Listener listener) {
        return forCriteria(context, fm, title,
                MemberEligibility.criteria(purpose).household(householdCode).minimumAge(minimumAge).exclude(child),
                listener);
    }

    /** Picks a household head within the household or, failing that, the region. */
    public static MemberPickerDialog forHead(Context context, FragmentManager fm, String title,
                                             MemberEligibility.Purpose purpose, String householdCode, String regionCode,
                                             int minimumAge, List<Member> alsoExclude, Listener listener) {
        return forCriteria(context, fm, title,
                MemberEligibility.criteria(purpose)
                        .household(householdCode)
                        .region(regionCode)
                        .minimumAge(minimumAge)
                        .exclude(alsoExclude),
                listener);
    }

    /** Picks the father of a pregnancy outcome. */
    public static MemberPickerDialog forFather(Context context, FragmentManager fm, String title,
                                               org.zendazo.hds.explorer.model.Household household,
                                               org.zendazo.hds.explorer.model.Member child, int maxAge,
                                               Listener listener) {
        // The label and empty state set after forCriteria replace the ones it chose, because each
        // setter simply overwrites its fields.
        return forCriteria(context, fm, title,
                FatherEligibility.criteria(household == null ? null : household.code, maxAge,
                        child != null ? child.code : null),
                listener)
                .listLabel(context.getString(R.string.pregnancy_outcome_father_list_lbl, maxAge))
                .emptyState(context.getString(R.string.empty_father_title),
                        context.getString(R.string.empty_father_hint, maxAge));
    }

    /** Searches the members who can return to the household. */
    public static MemberPickerDialog forReturningMember(Context context, FragmentManager fm, String title,
                                                        org.zendazo.hds.explorer.model.Household household,
                                                        Listener listener) {
        String householdCode = household == null ? null : household.code;

        return newInstance(fm, title, query ->
                        MigrationEligibility.returningMembers(members(), householdCode, query), listener)
                .listLabel(context.getString(R.string.member_picker_returning_list_lbl))
                .emptyState(context.getString(R.string.empty_returning_member_title),
                        context.getString(R.string.empty_returning_member_hint))
                .searchable();
    }

    /**
     * Searches the members who can move into the household from another one; heads whose household
     * has to change head first are shown but refused.
     */
    public static MemberPickerDialog forInternalInMigrant(Context context, FragmentManager fm, String title,
                                                          org.zendazo.hds.explorer.model.Household household,
                                                          Listener listener) {
        String householdCode = household == null ? null : household.code;

        return newInstance(fm, title, query ->
                        MigrationEligibility.internalInMigrants(members(), householdCode, query), listener)
                .listLabel(context.getString(R.string.member_picker_internal_inmigrant_list_lbl))
                .emptyState(context.getString(R.string.empty_internal_inmigrant_title),
                        context.getString(R.string.empty_internal_inmigrant_hint))
                .unavailable(list -> headsToChangeFirst(context, list))
                .searchable();
    }

    /** Refusals for the heads whose household must get a new head before they can move. */
    private static Map<String, Refusal> headsToChangeFirst(Context context,
                                                           List<org.zendazo.hds.explorer.model.Member> members) {
        // Maps member codes to a household value that is placed into both the row mark and the tap
        // message.
        Map<String, String> households = MigrationEligibility.headsToChangeFirst(ObjectBoxDatabase.get(), members);
        Map<String, Refusal> refusals = new HashMap<>();

        for (org.zendazo.hds.explorer.model.Member member : members) {
            String household = households.get(member.code);

            // Members missing from the map get no refusal and stay selectable.
            if (household == null) {
                continue;
            }

            refusals.put(member.code, new Refusal(
                    context.getString(R.string.member_picker_head_change_first_mark, household),
                    context.getString(R.string.internal_inmigration_head_change_first_msg, member.name, household)));
        }

        return refusals;
    }

    /** Searches respondents living in other households. */
    public static MemberPickerDialog forRespondent(Context context, FragmentManager fm, String title,
                                                   org.zendazo.hds.explorer.model.Household household, int maxAge,
                                                   Listener listener) {
        String householdCode = household == null ? null : household.code;

        return newInstance(fm, title, query ->
                        RespondentEligibility.fromOtherHouseholds(members(), householdCode, maxAge, query), listener)
                .listLabel(context.getString(R.string.new_visit_respondent_other_household_list_lbl, maxAge))
                .emptyState(context.getString(R.string.su_search_member_whole_site_title),
                        context.getString(R.string.su_search_member_whole_site_hint))
                .searchable();
    }

    /**
     * Each call gets the box again from ObjectBoxDatabase.get() and holds no reference between
     * searches.
     */
    private static io.objectbox.Box<org.zendazo.hds.explorer.model.Member> members() {
        return ObjectBoxDatabase.get().boxFor(org.zendazo.hds.explorer.model.Member.class);
    }

    private static io.objectbox.Box<org.zendazo.hds.explorer.model.Household> households() {
        return ObjectBoxDatabase.get().boxFor(org.zendazo.hds.explorer.model.Household.class);
    }

    /**
     * Like the other chained setters, this takes effect only if called before the view is created,
     * since initialize reads the field once.
     */
    public MemberPickerDialog listLabel(CharSequence label) {
        this.listLabel = label;
        return this;
    }

    public MemberPickerDialog rows(Rows rows) {
        this.rows = rows;
        return this;
    }

    public MemberPickerDialog unavailable(Unavailable unavailable) {
        this.unavailable = unavailable;
        return this;
    }

    public MemberPickerDialog emptyState(CharSequence title, CharSequence hint) {
        this.emptyTitle = title;
        this.emptyHint = hint;
        return this;
    }

    /** Set before {@link #show()} only: the search box is set up when the view is created. */
    public MemberPickerDialog searchable() {
        this.searchable = true;
        return this;
    }

    /**
     * Shows the status spinner over the given statuses with the first one selected; the spinner is
     * disabled when there is only one.
     */
    public MemberPickerDialog status(List<MemberEligibility.Status> available) {
        this.statuses = available;
        // The list must not be empty, because get(0) throws on an empty list; the first entry
        // becomes the starting selection.
        this.status = available.get(0);
        this.showStatus = true;
        return this;
    }

    /** Adds a button below the list that dismisses the dialog and runs the action. */
    public MemberPickerDialog action(CharSequence label, Runnable run) {
        this.actionLabel = label;
        this.action = run;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The window feature has to be requested before the content view is set, so it is done
        // before inflating; the visible title comes from txtDialogTitle instead.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.member_picker_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The source and listener are set only by newInstance, so a dialog the system recreates
        // has neither and closes itself.
        if (source == null) {
            // Dismissing with state loss allowed avoids an exception if this runs after the host's
            // state was saved.
            dismissAllowingStateLoss();
            return;
        }

        Dialog dialog = getDialog();
        dialog.setTitle(title == null ? "" : title);

        initialize(view);
    }

    private void initialize(View view) {
        TextView txtDialogTitle = view.findViewById(R.id.txtDialogTitle);
        View btClose = view.findViewById(R.id.btDialogClose);
        TextView txtListLabel = view.findViewById(R.id.txtPickerListLabel);
        txtSearch = view.findViewById(R.id.txtPickerSearch);
        progress = view.findViewById(R.id.pickerProgress);
        lvMembers = view.findViewById(R.id.lvPickerMembers);
        // The hairline divider is added once here, as setting up the view runs once per created
        // view.
        lvMembers.addItemDecoration(ListDividers.hairline(getContext()));
        emptyState = EmptyState.in(view, lvMembers).compact();

        txtDialogTitle.setText(title == null ? "" : title);
        txtListLabel.setText(listLabel);
        txtListLabel.setVisibility(listLabel == null ? View.GONE : View.VISIBLE);
        btClose.setOnClickListener(v -> closeDialog());

        lvMembers.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, long id) {
                // The adapter is the one set by showMembers, so the position matches the members
                // of the latest shown load.
                MemberAdapter adapter = (MemberAdapter) lvMembers.getAdapter();
                onMemberClicked(adapter.getItem(position));
            }

            @Override
            public void onItemLongClick(View v, int position, long id) { }
        });

        // The empty state calls showEmpty when the watched adapter has no rows, so it can choose
        // between the configured state and the no-match state.
        emptyState.onEmpty(this::showEmpty);

        if (searchable) {
            txtSearch.setVisibility(View.VISIBLE);
            Keyboard.closeOnSearch(txtSearch, lvMembers);
            txtSearch.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) {
                    // For example, three characters typed 100 ms apart start one reload, 250 ms
                    // after the third, because each change cancels the pending post.
                    lvMembers.removeCallbacks(searchNow);
                    lvMembers.postDelayed(searchNow, SEARCH_DELAY_MS);
                }
            });
        }

        if (showStatus) {
            // Must run before fitListToScreen, which counts the status row only through
            // showStatus.
            initializeStatus(view);
        }

        if (action != null) {
            initializeAction(view);
        }

        fitListToScreen(view);

        // The first load runs at once with an empty query, and with the current status when the
        // spinner is shown.
        loadMembers();
    }

    private void initializeStatus(View view) {
        Spinner spnStatus = view.findViewById(R.id.spnPickerStatus);
        String[] labels = getResources().getStringArray(R.array.member_current_status);

        List<String> shown = new java.util.ArrayList<>(statuses.size());
        for (MemberEligibility.Status current : statuses) {
            // Labels are looked up by enum ordinal, so the string array needs one entry per Status
            // in enum order, even for statuses not offered here.
            shown.add(labels[current.ordinal()]);
        }

        view.findViewById(R.id.pickerStatusRow).setVisibility(View.VISIBLE);
        spnStatus.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_list_item, shown));
        // Passing false selects without animation; status() set the first entry, so this is
        // position 0 when the spinner was set up through it.
        spnStatus.setSelection(statuses.indexOf(status), false);
        // With a single status the spinner still shows it but cannot be changed.
        spnStatus.setEnabled(statuses.size() > 1);

        spnStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MemberEligibility.Status chosen = statuses.get(position);
                // The spinner can report the already selected position, for example right after it
                // is set up, and this check avoids a duplicate reload.
                if (chosen == status) return;

                status = chosen;
                loadMembers();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void initializeAction(View view) {
        Button btAction = view.findViewById(R.id.btPickerAction);

        view.findViewById(R.id.pickerActions).setVisibility(View.VISIBLE);
        btAction.setText(actionLabel);
        btAction.setOnClickListener(v -> {
            // Dismissing happens before the action runs, so the action can open other UI with the
            // picker already gone.
            dismiss();
            action.run();
        });
    }

    /** Gives the list a fixed height: what the screen leaves after the search, status and action rows. */
    private void fitListToScreen(View view) {
        View list = view.findViewById(R.id.pickerListLayout);
        // The search row takes SEARCH_FIELD_DP and the status row STATUS_ROW_DP. For example, with both
        // shown 120 dp is taken off before the list height is worked out.
        int chromeDp = (searchable ? RespondentDialogFit.SEARCH_FIELD_DP : 0)
                + (showStatus ? STATUS_ROW_DP : 0);

        // The action row is passed as a count of one or zero, next to the dp taken by the search
        // and status rows.
        int dp = RespondentDialogFit.listHeightDp(
                getResources().getConfiguration().screenHeightDp,
                (action != null ? 1 : 0), chromeDp);

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Converts dp to pixels; for example, 400 dp at density 2.0 gives 800 px.
        params.height = Math.round(dp * getResources().getDisplayMetrics().density);
        list.setLayoutParams(params);
    }

    private String query() {
        // Trims the text, so "  ab " searches for "ab"; an unsearchable dialog, or one whose view
        // is not set up yet, always searches with an empty string.
        return searchable && txtSearch != null ? txtSearch.getText().toString().trim() : "";
    }

    private void loadMembers() {
        final String query = query();
        final MemberEligibility.Status filter = showStatus ? status : null;
        // The pre-increment makes this load the newest, so any load still running fails both the
        // still-current check and the result check.
        final int gen = ++generation;

        // Only a current result hides the progress view, so a load dropped as outdated leaves it
        // to the newer load.
        progress.setVisibility(View.VISIBLE);

        Background.run(
                () -> gen == generation,
                () -> {
                    // The source, the refusal lookup and the village lookup all run inside this
                    // work, and their results travel together in one Found.
                    List<Member> members = source.find(query, filter);
                    // Without an unavailable lookup nothing is refused.
                    Map<String, Refusal> unavailable = this.unavailable == null
                            ? Collections.emptyMap() : this.unavailable.find(members);
                    return new Found(members,
                            Villages.ofMembers(ObjectBoxDatabase.get(), members), unavailable);
                },
                found -> {
                    // Drops the result if a newer load started, the view was destroyed, or the
                    // fragment is no longer attached.
                    if (gen != generation || !isAdded()) return;

                    progress.setVisibility(View.GONE);
                    showMembers(found);
                });
    }

    private void showMembers(Found found) {
        // A fresh adapter is built for every result instead of updating the old one.
        MemberAdapter adapter = rows.create(getActivity(), found.members);

        adapter.setVillages(found.villages);

        // The adapter receives only each refusal's mark, keyed by member code; the messages stay
        // in refusals for taps.
        Map<String, CharSequence> marks = new HashMap<>();
        for (Map.Entry<String, Refusal> entry : found.refusals.entrySet()) {
            marks.put(entry.getKey(), entry.getValue().mark);
        }
        adapter.setUnavailable(marks);

        // Replaced together with the adapter, so a tap always checks the refusals of the rows it
        // sees.
        this.refusals = found.refusals;

        lvMembers.setAdapter(adapter);
        // Watching the new adapter lets the empty state react when this result has no rows.
        emptyState.watch(adapter);
    }

    /** Shows the configured empty state, or a no-match state with a way to clear the search. */
    private void showEmpty() {
        String query = query();

        // An empty query shows the configured title and hint with no action.
        if (query.isEmpty()) {
            CharSequence title = emptyTitle != null ? emptyTitle : "";
            emptyState.set(R.drawable.ic_home_members, title, emptyHint).noAction();
            return;
        }

        // A non-empty query means the dialog is searchable, so clearing the box fires the text
        // watcher and reloads after the usual delay.
        emptyState.setNoMatch(query, R.string.member_picker_no_match_hint, v -> txtSearch.setText(""));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog or its window can be missing here, and then the window is left untouched.
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window == null) return;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        window.setBackgroundDrawableResource(R.drawable.ui_dialog_window);
        // Sizing is done in onStart, when the dialog window exists; 0.94 and 560 are passed on to
        // DialogWindows.fitWidth.
        DialogWindows.fitWidth(window, metrics, 0.94f, 560);
    }

    @Override
    public void onDestroyView() {
        // Removes any pending debounced search so it cannot reach loadMembers after the views are
        // torn down.
        if (lvMembers != null) lvMembers.removeCallbacks(searchNow);
        generation++; // nothing reads an outcome once the view is gone
        super.onDestroyView();
    }

    private void onMemberClicked(Member member) {
        // A null member has no refusal, so it falls through and is passed to onSelectedMember as
        // null.
        Refusal unavailable = member == null ? null : refusals.get(member.code);

        if (unavailable != null) {
            // An unavailable member explains why instead of being picked.
            DialogFactory.createMessageInfo(getContext(), title == null ? "" : title,
                    unavailable.message.toString()).show();
            return;
        }

        // Dismissing before notifying means the listener runs with the picker already closing.
        dismiss();
        if (listener != null) listener.onSelectedMember(member);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached through back or an outside touch, which setCancelable(true) allows.
        if (listener != null) listener.onCanceled();
    }

    private void closeDialog() {
        // dismiss() does not go through onCancel, so the listener is told here, and only once,
        // when the close button is used.
        dismiss();
        if (listener != null) listener.onCanceled();
    }

    public void show() {
        // Needs the manager stored by newInstance; a dialog built with the plain constructor has
        // none.
        show(fragmentManager, "member-picker");
    }

    /**
     * The result of one load, built inside the loading work and read by showMembers only if that
     * load is still current.
     */
    static final class Found {
        final List<Member> members;
        final Map<String, String> villages;
        final Map<String, Refusal> refusals;

        Found(List<Member> members, Map<String, String> villages, Map<String, Refusal> refusals) {
            this.members = members;
            this.villages = villages;
            this.refusals = refusals;
        }
    }
}
