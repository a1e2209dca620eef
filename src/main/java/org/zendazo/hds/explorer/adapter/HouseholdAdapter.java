package org.zendazo.hds.explorer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.HouseholdVisitStatus;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.widget.Badges;
import org.zendazo.hds.explorer.widget.HouseholdEndedText;

/**
 * Household rows for the household lists and pickers, in the row style of the area details: the
 * name, a "<code> · <head> · <village> · <n residents>" line and a badge with the household's end
 * or its visit status.
 */
public class HouseholdAdapter extends RecyclerView.Adapter<HouseholdAdapter.Holder> {

    private final Context context;
    /**
     * Positions in getItem and onBindViewHolder index this copy.
     */
    private final List<Household> households = new ArrayList<>();

    /** household code → visit status; null or absent shows no visit badge. */
    private Map<String, HouseholdVisitStatus> statuses = Collections.emptyMap();
    /** household code → residents; null leaves the count out. */
    private Map<String, Integer> residents;
    /** household code → village name. */
    private Map<String, String> villages = Collections.emptyMap();

    public HouseholdAdapter(Context context, List<Household> households) {
        this.context = context;
        // Copied, so later changes to the caller's list are not seen.
        if (households != null) this.households.addAll(households);
    }

    /** Rows of the household pickers. */
    public static HouseholdAdapter forPicker(Context context, List<Household> households) {
        return new HouseholdAdapter(context, households);
    }

    /** Visit statuses and resident counts by household code; either may be null. */
    public void setStatuses(Map<String, HouseholdVisitStatus> statuses, Map<String, Integer> residents) {
        // A null map is swapped for an empty one, so bind can call get() without a check.
        // Residents stay null on purpose: null leaves the count out, while an empty map shows 0
        // residents on every row.
        this.statuses = statuses != null ? statuses : Collections.emptyMap();
        this.residents = residents;
        notifyDataSetChanged();
    }

    /** Village names by household code; null clears them. */
    public void setVillages(Map<String, String> villages) {
        this.villages = villages != null ? villages : Collections.emptyMap();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.su_details_area_child_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Household household = households.get(position);
        holder.icon.setImageResource(R.drawable.ic_ui_house_20);
        holder.name.setText(household.nameOrCode());
        holder.meta.setText(details(household));

        // Holders are reused, so the badge is set or hidden on every bind.
        if (household.hasEnded()) {
            Badges.amber(holder.badge, HouseholdEndedText.of(context, household));
        } else {
            Badges.showVisitStatus(holder.badge, statuses.get(household.getCode()));
        }
    }

    @Override
    public int getItemCount() {
        return households.size();
    }

    /** The household at the position; positions follow the copied list. */
    public Household getItem(int position) {
        return households.get(position);
    }

    private String details(Household household) {
        // Null values become empty text rather than "null".
        StringBuilder text = new StringBuilder(household.getCode() != null ? household.getCode() : "");
        String head = household.getHeadName();
        if (head != null && !head.isEmpty()) text.append(" · ").append(head);
        // Code is checked for null before the lookup, since Map.get may throw on a null key for
        // some map types.
        String village = household.getCode() != null ? villages.get(household.getCode()) : null;
        if (village != null && !village.isEmpty()) text.append(" · ").append(village);
        if (residents != null) {
            Integer count = household.getCode() != null ? residents.get(household.getCode()) : null;
            // A household missing from a non-null map counts as 0 residents.
            int n = count == null ? 0 : count;
            // n is passed twice: once to choose the plural form, once to fill the number into the
            // text.
            text.append(" · ").append(context.getResources().getQuantityString(R.plurals.su_details_residents, n, n));
        }
        return text.toString();
    }

    /**
     * Package-private and static so LocationAdapter can reuse it with the same row layout.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView meta;
        final TextView badge;

        Holder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.suAreaChildIcon);
            name = itemView.findViewById(R.id.suAreaChildName);
            meta = itemView.findViewById(R.id.suAreaChildMeta);
            badge = itemView.findViewById(R.id.suAreaChildBadge);
        }
    }
}
