/*
 * Binds one area's children into RecyclerView cards. The factories fill one of three lists, and
 * binding, item count and the position getters all choose a mode by checking locations first, then
 * households, then areas, so those checks must keep the same precedence. The counts map supplies
 * the number shown in each meta line and drives the empty-location badge, while visit statuses are
 * read only for households. Callers use the getters to learn what was tapped, getting null when
 * the adapter is in another mode.
 */
package org.zendazo.hds.explorer.fragment.region.details.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.HouseholdVisitStatus;
import org.zendazo.hds.explorer.main.hdsforms.location.LocationText;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.widget.Badges;
import org.zendazo.hds.explorer.widget.HouseholdEndedText;

/**
 * Card list of one area's children: locations when there are any, otherwise households when there
 * are any, otherwise the child sub-areas. The mode is read from which list holds rows.
 */
public class AreaChildAdapter extends RecyclerView.Adapter<AreaChildAdapter.Holder> {

    /**
     * Each factory fills at most one of these lists, but every reader still checks locations, then
     * households, then areas, in that order.
     */
    private final List<Household> households = new ArrayList<>();
    private final List<Region> areas = new ArrayList<>();
    private final List<Location> locations = new ArrayList<>();

    /**
     * Maps a child's code to the number shown in its meta line; read only through count(), so a
     * missing code counts as zero.
     */
    private final Map<String, Integer> counts;
    private final Map<String, HouseholdVisitStatus> visitStatuses;
    private final Context context;

    private AreaChildAdapter(Context context, List<Household> households, List<Region> areas,
                             Map<String, Integer> counts, Map<String, HouseholdVisitStatus> visitStatuses) {
        this.context = context;
        // Null lists leave the matching list empty and null maps become empty maps, so later
        // lookups need no null checks; rows are added to the adapter's own lists.
        if (households != null) this.households.addAll(households);
        if (areas != null) this.areas.addAll(areas);
        this.counts = counts == null ? Collections.EMPTY_MAP : counts;
        this.visitStatuses = visitStatuses == null ? Collections.EMPTY_MAP : visitStatuses;
    }

    public static AreaChildAdapter forHouseholds(Context context, List<Household> households,
                                                 Map<String, Integer> counts, Map<String, HouseholdVisitStatus> visitStatuses) {
        return new AreaChildAdapter(context, households, null, counts, visitStatuses);
    }

    public static AreaChildAdapter forLocations(Context context, List<Location> locations,
                                                Map<String, Integer> counts) {
        // Locations are added after construction because the private constructor takes no location
        // list.
        AreaChildAdapter adapter = new AreaChildAdapter(context, null, null, counts, null);
        if (locations != null) adapter.locations.addAll(locations);
        return adapter;
    }

    public static AreaChildAdapter forAreas(Context context, List<Region> areas, Map<String, Integer> counts) {
        return new AreaChildAdapter(context, null, areas, counts, null);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView meta;
        final TextView badge;

        Holder(View v) {
            super(v);
            icon = v.findViewById(R.id.suAreaChildIcon);
            name = v.findViewById(R.id.suAreaChildName);
            meta = v.findViewById(R.id.suAreaChildMeta);
            badge = v.findViewById(R.id.suAreaChildBadge);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.su_details_area_child_item, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        h.itemView.setAlpha(1f); // rows are recycled, so a removed one's fade must be undone

        // Location mode wins whenever any location exists, regardless of the other two lists.
        if (!locations.isEmpty()) {
            Location loc = locations.get(position);
            int n = count(loc.code);
            h.icon.setImageResource(R.drawable.ic_ui_house_20);
            h.name.setText(LocationText.name(loc));
            h.meta.setText(LocationText.meta(context, loc, n));
            // A location that no longer exists shows a muted badge and is dimmed, even if its
            // count is zero; otherwise a count of zero, including a code missing from counts, gets
            // the amber empty badge.
            if (loc.noLongerExists) {
                Badges.muted(h.badge, R.string.location_no_longer_exists_badge_lbl);
                h.itemView.setAlpha(0.5f);
            } else if (n == 0) {
                Badges.amber(h.badge, R.string.location_empty_badge_lbl);
            } else {
                h.badge.setVisibility(View.GONE);
            }
            // Returning here keeps the household and area branches from overwriting this row.
            return;
        }

        if (!households.isEmpty()) {
            Household hh = households.get(position);
            h.icon.setImageResource(R.drawable.ic_ui_house_20);
            h.name.setText(hh.nameOrCode());

            // Builds "code · head · residents"; a null code leaves an empty start, and a blank or
            // null head name is skipped, so a household with code H1, no head and 2 residents
            // reads "H1 · " plus the plural text for 2.
            StringBuilder meta = new StringBuilder(hh.getCode() != null ? hh.getCode() : "");
            if (hh.getHeadName() != null && !hh.getHeadName().isEmpty()) {
                meta.append(" \u00b7 ").append(hh.getHeadName());
            }
            int n = count(hh.getCode());
            meta.append(" \u00b7 ").append(context.getResources().getQuantityString(
                    R.plurals.su_details_residents, n, n));
            h.meta.setText(meta.toString());

            // Ended households show the ended text instead of a visit status; a household with no
            // status entry passes null on to showVisitStatus.
            if (hh.hasEnded()) {
                Badges.amber(h.badge, HouseholdEndedText.of(context, hh));
            } else {
                Badges.showVisitStatus(h.badge, visitStatuses.get(hh.getCode()));
            }
        } else {
            Region area = areas.get(position);
            h.icon.setImageResource(R.drawable.ic_ui_map_20);
            h.name.setText(area.getName());
            int n = count(area.getCode());
            h.meta.setText((area.getCode() != null ? area.getCode() : "") + " \u00b7 "
                    + context.getResources().getQuantityString(R.plurals.su_details_households, n, n));
            h.badge.setVisibility(View.GONE);
        }
    }

    private int count(String code) {
        // Checking for null before unboxing avoids a NullPointerException for a null code or an
        // absent key; both yield 0.
        Integer n = code == null ? null : counts.get(code);
        return n == null ? 0 : n;
    }

    @Override
    public int getItemCount() {
        if (!locations.isEmpty()) return locations.size();
        // With neither locations nor households the area list decides, so an adapter with all
        // three lists empty shows no rows.
        return households.isEmpty() ? areas.size() : households.size();
    }

    public Household getHousehold(int position) {
        // Returns a household only in household mode, otherwise null.
        return locations.isEmpty() && !households.isEmpty() ? households.get(position) : null;
    }

    public Region getArea(int position) {
        // Unlike the other getters, this one also returns null for a position past the end instead
        // of throwing.
        if (!locations.isEmpty() || !households.isEmpty() || position >= areas.size()) return null;
        return areas.get(position);
    }

    public Location getLocation(int position) {
        // In location mode an out-of-range position throws from List.get.
        return locations.isEmpty() ? null : locations.get(position);
    }
}
