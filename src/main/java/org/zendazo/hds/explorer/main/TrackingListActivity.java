/*
 * Shows the follow-up lists the server sent, kept only for the modules of the signed-in worker,
 * each as a row with its name, its number of subject rows and how much of it is done. The lists
 * field is shared: load fills it on every onStart, the adapter reads it by position, and the click
 * listener uses the same position to pick the list whose id is handed to
 * TrackingListDetailsActivity. Each load builds a new adapter and hands it to the empty state, so
 * the screen shows the empty message whenever no list passes the module filter.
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

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.FollowUpEntries;
import org.zendazo.hds.explorer.data.status.MemberDue;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.followup.TrackingList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList_;
import org.zendazo.hds.explorer.widget.EmptyState;
import org.zendazo.hds.explorer.widget.ListDividers;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;

/**
 * The follow-up (tracking) lists the server sent for the worker's modules, each with its subject
 * count and how much of it is done; tapping one opens its sub-lists and subjects.
 */
public class TrackingListActivity extends TextsAppCompatActivity {

    private RecyclerListView lvTrackingLists;
    private EmptyState emptyState;
    /**
     * The rows in screen order; position n in the adapter is element n here, which the click
     * listener depends on.
     */
    private final List<TrackingList> lists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tracking_lists);
        AppBar.setup(this, R.string.trackinglist_title_lbl);

        lvTrackingLists = findViewById(R.id.lvTrackingLists);
        lvTrackingLists.addItemDecoration(ListDividers.hairline(this));
        emptyState = EmptyState.in(findViewById(android.R.id.content), lvTrackingLists);
        emptyState.set(R.drawable.ic_ui_list_22, R.string.trackinglist_empty_title_lbl, R.string.trackinglist_empty_hint_lbl)
                .noAction();
        lvTrackingLists.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index, long id) {
                // Taps whose index falls outside the loaded lists are ignored.
                if (index >= 0 && index < lists.size()) {
                    Intent intent = new Intent(TrackingListActivity.this, TrackingListDetailsActivity.class);
                    // Only the id travels; the details screen reads the list again from the store
                    // by that id.
                    intent.putExtra(TrackingListDetailsActivity.EXTRA_TRACKING_LIST, lists.get(index).id);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int index, long id) {}
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each return: a form collected meanwhile moves the percentages.
        load();
    }

    /**
     * Cleared before refilling, so a return to this screen never shows a list twice.
     */
    private void load() {
        User user = Bootstrap.getCurrentUser();
        lists.clear();
        for (TrackingList list : ObjectBoxDatabase.get().boxFor(TrackingList.class).getAll()) {
            // Only the lists of the modules the worker works in, as with the due badges.
            if (MemberDue.isListVisible(list, user == null ? null : user.getSelectedModules())) {
                lists.add(list);
            }
        }
        // A new adapter for each load, so the list view draws the refilled lists, and the empty
        // state watches this adapter from now on.
        ListAdapter adapter = new ListAdapter();
        lvTrackingLists.setAdapter(adapter);
        emptyState.watch(adapter);
    }

    /** One row per list: its name and "n subjects, p% done". */
    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracking_list_item, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TrackingList list = lists.get(position);
            // Counted on each bind, from the subject rows whose trackingId is this list's id; the
            // count is cast to int for the plural text.
            int subjects = (int) ObjectBoxDatabase.get().boxFor(TrackingSubjectList.class)
                    .query(TrackingSubjectList_.trackingId.equal(list.id)).build().count();
            // The percentage is worked out by SubjectStatuses at bind time, so it follows forms
            // collected since the last load.
            int completion = SubjectStatuses.get().followUpCompletion(list);
            ((TextView) holder.itemView.findViewById(R.id.txtTrackingListName)).setText(FollowUpEntries.listName(list));
            ((TextView) holder.itemView.findViewById(R.id.txtTrackingListSummary)).setText(getResources()
                    .getQuantityString(R.plurals.trackinglist_group_summary_lbl, subjects, subjects, completion));
        }

        @Override
        public int getItemCount() {
            return lists.size();
        }
    }
}
