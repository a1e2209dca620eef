/*
 * Lists the pregnancies open as of the current date, reloads them on every start, and opens a
 * household's details when a row is tapped. load takes the user's area scope and module list, runs
 * the query through Background.run, and passes the rows to show. A generation counter shared by
 * load, its callback and onDestroy lets only the latest load touch the views. show rebuilds the
 * adapter, points the empty state at it and writes a summary that counts the overdue rows.
 */
package org.zendazo.hds.explorer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.adapter.OpenPregnancyAdapter;
import org.zendazo.hds.explorer.data.status.OpenPregnancies;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.AreaScope;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.fragment.search.Background;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.widget.EmptyState;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * A list of the pregnancies that are still open as of today. Each row belongs to a household,
 * so tapping one opens that household.
 *
 * The first load shows a spinner; an empty result shows the empty state.
 */
public class OpenPregnanciesActivity extends TextsAppCompatActivity {

    private TextView txtSummary;
    private RecyclerListView lvOpenPregnancies;
    private View progress;
    private EmptyState emptyState;

    private OpenPregnancyAdapter adapter;
    /**
     * Each load and onDestroy bump this; a finished load applies its rows only if the value it
     * captured still equals this.
     */
    private int generation;
    /**
     * Read once at construction, so scope and modules follow whoever was current then; it may be
     * null.
     */
    private final User loggedUser;
    
    public OpenPregnanciesActivity() {
        this.loggedUser = Bootstrap.getCurrentUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(org.zendazo.hds.explorer.R.layout.open_pregnancies);
        AppBar.setup(this, org.zendazo.hds.explorer.R.string.title_open_pregnancies);

        txtSummary = findViewById(org.zendazo.hds.explorer.R.id.txtOpenPregnanciesSummary);
        lvOpenPregnancies = findViewById(org.zendazo.hds.explorer.R.id.lvOpenPregnancies);
        progress = findViewById(org.zendazo.hds.explorer.R.id.openPregnanciesProgress);

        emptyState = EmptyState.in(findViewById(android.R.id.content), lvOpenPregnancies);
        emptyState.set(org.zendazo.hds.explorer.R.drawable.ic_home_pregnancies,
                org.zendazo.hds.explorer.R.string.empty_open_pregnancies_title,
                org.zendazo.hds.explorer.R.string.empty_open_pregnancies_hint)
                .noAction();

        lvOpenPregnancies.addItemDecoration(ListDividers.hairline(this));
        lvOpenPregnancies.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index, long id) {
                // Each row carries its household; tapping it opens that household.
                // The index is checked against the current adapter before use.
                if (adapter != null && index >= 0 && index < adapter.getItemCount()) {
                    openHousehold(adapter.getItem(index));
                }
            }

            @Override
            public void onItemLongClick(View view, int index, long id) {}
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen fetches the rows again.
        load();
    }

    @Override
    protected void onDestroy() {
        // Any load still running is stale from here.
        generation++;
        super.onDestroy();
    }

    private void load() {
        final int current = ++generation;
        // No adapter yet means nothing has been shown, so only then does the spinner appear and
        // the scroll position start fresh.
        final boolean firstLoad = adapter == null;

        final AreaScope scope = AreaScope.of(loggedUser);
        // Copied here so the background query works on a fixed list; with no user, null is passed.
        final List<String> modules = loggedUser == null ? null : new ArrayList<>(loggedUser.getSelectedModules());

        if (firstLoad) {
            progress.setVisibility(View.VISIBLE);
        }

        // The first lambda runs the query off the main thread with the date taken when it starts;
        // the second receives its rows.
        Background.run(
                () -> SubjectStatuses.get().openPregnancies(scope, modules, new Date()),
                rows -> {
                    if (current != generation || isFinishing() || isDestroyed()) {
                        return;   // superseded: another load owns the screen now
                    }
                    progress.setVisibility(View.GONE);
                    show(rows, firstLoad == false);
                });
    }

    private void show(List<OpenPregnancies.Row> list, boolean stableRefresh) {
        // A new adapter for each result; the click listener reads this field, so taps index the
        // rows now on screen.
        adapter = new OpenPregnancyAdapter(this, list);
        if (stableRefresh) {
            // On a refresh, keep the list's scroll position.
            lvOpenPregnancies.setAdapterKeepingScroll(adapter);
        }
        else {
            lvOpenPregnancies.setAdapter(adapter);
        }
        // Pointed at each new adapter so the empty state tracks the list actually shown.
        emptyState.watch(adapter);

        int overdue = 0;
        for (OpenPregnancies.Row row : list) {
            if (row.isOverdue()) {
                overdue++;
            }
        }

        // Example: 5 rows with 2 overdue picks the plural form for 5, then the overdue string
        // wraps that text and adds 2; with no overdue rows the plural text stands alone.
        String summary = getResources().getQuantityString(
                org.zendazo.hds.explorer.R.plurals.open_pregnancies_summary, list.size(), list.size());
        if (overdue > 0) {
            summary = getString(org.zendazo.hds.explorer.R.string.open_pregnancies_summary_overdue, summary, overdue);
        }
        txtSummary.setText(summary);
        // The summary is hidden for an empty list and shown otherwise.
        txtSummary.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void openHousehold(OpenPregnancies.Row row) {
        Intent intent = new Intent(this, HouseholdDetailsActivity.class);
        // Only the household's id goes to the details screen, under the "household" extra.
        intent.putExtra("household", row.household.id);
        startActivity(intent);
    }
}
