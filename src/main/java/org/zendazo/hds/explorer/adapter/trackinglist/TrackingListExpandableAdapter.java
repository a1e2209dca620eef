package org.zendazo.hds.explorer.adapter.trackinglist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.model.TrackingSubListItem;
import org.zendazo.hds.explorer.adapter.model.TrackingSubjectItem;

/**
 * The sub-lists of one follow-up list, each a header row that opens or closes to show its
 * subjects below it.
 */
public class TrackingListExpandableAdapter extends RecyclerView.Adapter<TrackingListExpandableViewHolder> {

    private static final int TYPE_GROUP = 0;
    // A view type per subject kind: the holder sets only the views its kind shows, so a recycled
    // row must have shown a subject of the same kind.
    private static final int TYPE_REGION = 1;
    /**
     * Region, household and member share one layout and differ only in view type. This keeps
     * recycling within one subject kind.
     */
    private static final int TYPE_HOUSEHOLD = 2;
    private static final int TYPE_MEMBER = 3;

    /**
     * These are the caller's own items, not copies. Toggling writes the expanded flag into them,
     * so it is kept by any other adapter built from the same items.
     */
    private final List<TrackingSubListItem> groups = new ArrayList<>();
    /** The rows shown: every header, followed by its subjects when it is open. */
    private final List<TrackingGroupItem> rows = new ArrayList<>();

    public TrackingListExpandableAdapter(List<TrackingSubListItem> groups) {
        if (groups != null) this.groups.addAll(groups);
        // Built at once so the rows match the flags the groups already carry.
        flatten();
    }

    /**
     * Rebuilt from scratch. Example: two headers, the first open with 3 subjects, give 5 rows
     * (header, 3 subjects, header).
     */
    private void flatten() {
        rows.clear();
        for (TrackingSubListItem group : groups) {
            rows.add(TrackingGroupItem.group(group));
            if (!group.isExpanded()) continue;
            for (TrackingSubjectItem subject : group.getSubjects()) {
                rows.add(TrackingGroupItem.child(group, subject));
            }
        }
    }

    /** Opens a closed header or closes an open one; a subject row changes nothing. */
    public void toggle(int position) {
        TrackingGroupItem item = rows.get(position);
        if (!item.isGroupItem()) return;
        item.getGroupItem().setExpanded(!item.getGroupItem().isExpanded());
        flatten();
        // Every row below the toggled header shifts, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    public TrackingGroupItem getItem(int position) {
        return rows.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        TrackingGroupItem item = rows.get(position);
        if (item.isGroupItem()) return TYPE_GROUP;
        if (item.getChildItem().isRegionSubject()) return TYPE_REGION;
        // A subject that is neither a region nor a household is treated as a member.
        return item.getChildItem().isHouseholdSubject() ? TYPE_HOUSEHOLD : TYPE_MEMBER;
    }

    @NonNull
    @Override
    public TrackingListExpandableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_GROUP ? R.layout.tracking_list_group_item : R.layout.tracking_list_subject_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new TrackingListExpandableViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackingListExpandableViewHolder holder, int position) {
        holder.setValues(rows.get(position));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
