/*
 * Shows a dialog that lists the households the origin household can join, filtered by a search
 * field, and reports either the chosen household or a cancellation to a Listener. newInstance
 * stores the fragment manager, title, origin and listener on the instance, and show() uses the
 * stored manager. onViewCreated binds the views, sizes the list and runs a first search at once.
 * Each text change re-posts one debounced Runnable on the list view. Each search takes a new
 * generation ticket, does its lookups through Background.run, and binds the result only if that
 * ticket is still the latest and the fragment is still added.
 */
package org.zendazo.hds.explorer.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.HouseholdAdapter;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.JoinableHouseholds;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Villages;
import org.zendazo.hds.explorer.fragment.search.Background;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.widget.DialogWindows;
import org.zendazo.hds.explorer.widget.EmptyState;
import org.zendazo.hds.explorer.widget.Keyboard;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;

/** Picks a household that the origin household can join.
 *  The chosen household is returned through {@link Listener}.
 */
public class HouseholdPickerDialog extends DialogFragment {

    // delay (ms) to debounce continuous typing and then trigger search
    private static final long SEARCH_DELAY_MS = 250;

    /**
     * Set only by newInstance; the no-argument show() depends on it.
     */
    private FragmentManager fragmentManager;
    private String title;
    /**
     * The household that wants to join another; every search passes it unchanged to
     * JoinableHouseholds.find.
     */
    private Household origin;

    private EditText txtSearch;
    private View progress;
    private RecyclerListView lvHouseholds;
    private EmptyState emptyState;

    /**
     * May be null; every callback site checks it before calling.
     */
    private Listener listener;

    // latest household search generation, to discard results from a search superseded by later typing
    private volatile int generation;

    // The typing debounce: a single fixed search-trigger Runnable for this dialog, posted
    // with a delay to guarantee search after not typing for a time, using removeCallbacks
    private final Runnable searchNow = this::loadHouseholds;

    /**
     * A row click reports onSelectedHousehold; the close button and a framework cancel (back press
     * or outside touch) report onCanceled.
     */
    public interface Listener {
        void onSelectedHousehold(Household household);
        void onCanceled();
    }

    /**
     * The dialog gets its state from fields rather than arguments, so it should be built here and
     * then shown with show().
     */
    public static HouseholdPickerDialog newInstance(FragmentManager fragmentManager, String title,
                                                    Household origin, Listener listener) {
        HouseholdPickerDialog dialog = new HouseholdPickerDialog();
        dialog.fragmentManager = fragmentManager;
        dialog.title = title;
        dialog.origin = origin;
        dialog.listener = listener;
        // Cancelable, so a back press or outside touch reaches onCancel, which tells the listener.
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the system title bar; the layout draws its own title text and close button.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(R.layout.household_picker_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle((this.title != null) ? this.title : "");
        initialize(view);
    }

    private void initialize(View v) {

        TextView txtDialogTitle = v.findViewById(R.id.txtDialogTitle);
        View btClose = v.findViewById(R.id.btDialogClose);

        TextView txtListLabel = v.findViewById(R.id.txtPickerListLabel);
        this.txtSearch = v.findViewById(R.id.txtPickerSearch);
        this.progress = v.findViewById(R.id.pickerProgress);
        this.lvHouseholds = v.findViewById(R.id.lvPickerHouseholds);
        this.lvHouseholds.addItemDecoration(ListDividers.hairline(getContext()));
        // The empty-state helper is bound to the root view and the list; showEmpty decides its
        // content each time it reports no rows.
        this.emptyState = EmptyState.in(v, this.lvHouseholds).compact();

        txtDialogTitle.setText(this.title != null ? this.title : "");
        txtListLabel.setText(R.string.household_picker_list_lbl);

        btClose.setOnClickListener(vi -> closeDialog());

        this.lvHouseholds.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position, long id) {
                // The cast holds because showHouseholds is the only place that sets an adapter,
                // and clicks can only come from rows it has bound.
                HouseholdAdapter adapter = (HouseholdAdapter) lvHouseholds.getAdapter();
                onHouseholdClicked(adapter.getItem(position));
            }

            @Override
            public void onItemLongClick(View itemView, int position, long id) {
                // no long-click action
            }
        });

        // Registered once; showEmpty reads the query when the list turns empty, so the message
        // follows the latest text.
        this.emptyState.onEmpty(this::showEmpty);

        Keyboard.closeOnSearch(this.txtSearch, this.lvHouseholds);

        this.txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing before posting keeps at most one search pending; typing "ab" and then
                // "c" 100 ms later gives a single search for "abc", run 250 ms after the "c".
                lvHouseholds.removeCallbacks(searchNow);
                lvHouseholds.postDelayed(searchNow, SEARCH_DELAY_MS);
            }
        });

        fitListToScreen(v);
        // The first load runs at once with the current text, without the debounce.
        loadHouseholds();
    }

    // Sizes the list area to fit the screen height
    private void fitListToScreen(View dialog) {
        View listLayout = dialog.findViewById(R.id.pickerListLayout);
        // Works out a target list height in dp from the screen height, with a search-field
        // allowance; the lines below convert it to pixels, so 200 dp at density 2.0 becomes 400
        // px.
        int listDp = RespondentDialogFit.listHeightDp(
                getResources().getConfiguration().screenHeightDp, 0, RespondentDialogFit.SEARCH_FIELD_DP);
        ViewGroup.LayoutParams params = listLayout.getLayoutParams();
        params.height = Math.round(listDp * getResources().getDisplayMetrics().density);
        listLayout.setLayoutParams(params);
    }

    /** The current search text, trimmed — empty before the search field has been bound. */
    private String query() {
        // The null check covers calls made before initialize; trimming makes whitespace-only text
        // count as empty, which picks the plain empty message in showEmpty.
        return (this.txtSearch == null) ? "" : this.txtSearch.getText().toString().trim();
    }

    /** Searches households off the UI thread and binds the list. */
    private void loadHouseholds() {
        // Everything the background work needs is captured here on the UI thread, so the worker
        // never reads views or fields.
        final String query = query();
        final Household origin = this.origin;
        final User user = Bootstrap.getCurrentUser();
        // Copied into a new list so the background search has a list of its own; the list is empty
        // when there is no current user.
        final List<String> selectedModules =
                (user == null) ? Collections.emptyList() : new ArrayList<>(user.getSelectedModules());

        // Pre-increment: the first search gets ticket 1 and a later keystroke's search gets 2, so
        // when result 1 arrives it fails the check and is dropped.
        final int ticket = ++this.generation;
        this.progress.setVisibility(View.VISIBLE);
        Background.run(
            () -> ticket == this.generation,
            () -> {
                List<Household> households = JoinableHouseholds.find(
                        ObjectBoxDatabase.get().boxFor(Household.class), origin, query, selectedModules);
                // resident counts and villages are computed for the listed rows only
                List<String> codes = new ArrayList<>();
                // Collects only the found rows' codes, so resident counts and villages are fetched
                // for the listed households alone.
                for (Household household : households) { codes.add(household.code); }
                return new Found(
                        households,
                        SubjectStatuses.get().residentCounts(codes),
                        Villages.ofHouseholds(ObjectBoxDatabase.get(), households));
            },
            found -> {
                // A stale ticket leaves the spinner to the newer search; the isAdded check keeps a
                // detached fragment's views from being touched.
                if (ticket != this.generation || !isAdded()) { return; }
                this.progress.setVisibility(View.GONE);
                showHouseholds(found);
            });
    }

    private void showHouseholds(Found found) {
        // A fresh adapter is built for each result instead of updating the old one.
        HouseholdAdapter adapter = HouseholdAdapter.forPicker(getActivity(), found.households);
        adapter.setStatuses(null, found.residents);
        adapter.setVillages(found.villages);
        this.lvHouseholds.setAdapter(adapter);
        // Watching the new adapter lets the empty state call showEmpty when this result has no
        // rows.
        this.emptyState.watch(adapter);
    }

    private void showEmpty() {
        String query = query();
        // An empty query gets the plain no-households message with no action. Any other query gets
        // a no-match message whose action clears the text, which sets off afterTextChanged and a
        // debounced reload.
        if (query.isEmpty()) {
            this.emptyState.set(R.drawable.ic_home_household,
                            R.string.empty_household_picker_title,
                            R.string.empty_household_picker_hint).noAction();
        } else {
            this.emptyState.setNoMatch(query, R.string.household_picker_no_match_hint,
                            v -> this.txtSearch.setText(""));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // No dialog means there is no window to style.
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();
        if (window == null) { return; }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        window.setBackgroundDrawableResource(R.drawable.ui_dialog_window);

        // Done in onStart, when the window exists, so the width fitting is applied each time the
        // dialog starts.
        DialogWindows.fitWidth(window, metrics, 0.94F, 560);
    }

    @Override
    public void onDestroyView() {
        if (this.lvHouseholds != null) {
            // Drops a pending debounced search, which would otherwise call loadHouseholds after
            // the views are gone.
            this.lvHouseholds.removeCallbacks(this.searchNow);
        }
        this.generation++; // quiet any in-flight search so its result is discarded
        super.onDestroyView();
    }

    private void onHouseholdClicked(Household household) {
        dismiss();
        // The dialog is dismissed first and only then is the listener given the chosen household.
        if (this.listener != null) { this.listener.onSelectedHousehold(household); }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Only covers framework cancels; dismiss() does not call onCancel, so the close button
        // reports through closeDialog.
        if (this.listener != null) { this.listener.onCanceled(); }
    }

    private void closeDialog() {
        dismiss();
        if (this.listener != null) { this.listener.onCanceled(); }
    }

    /** Show or Render Dialog on screen */
    public void show() {
        // The tag names this dialog in the fragment transaction.
        this.show(this.fragmentManager, "household-picker");
    }

    /** The households found, with their resident counts and villages, fetched off the UI thread. */
    static final class Found {
        /**
         * Built on the background thread and read only on the UI thread in showHouseholds.
         */
        final List<Household> households;
        final Map<String, Integer> residents;
        final Map<String, String> villages;

        Found(List<Household> households, Map<String, Integer> residents, Map<String, String> villages) {
            this.households = households;
            this.residents = residents;
            this.villages = villages;
        }
    }
}
