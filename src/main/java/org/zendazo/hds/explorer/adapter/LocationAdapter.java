package org.zendazo.hds.explorer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.fragment.search.LocationSearch;
import org.zendazo.hds.explorer.main.hdsforms.location.LocationText;
import org.zendazo.hds.explorer.model.Location;

/**
 * Location rows of the location search, in the row style of the area details: the name, a
 * "<code> · <type>" line, and a faded row with a mark for a location that no longer exists; its
 * rows hold the same views as the household rows.
 */
public class LocationAdapter extends RecyclerView.Adapter<HouseholdAdapter.Holder> {

    private final Context context;
    private final List<Location> locations = new ArrayList<>();

    public LocationAdapter(Context context, LocationSearch.Found found) {
        this.context = context;
        // Copied, so a later search cannot change the rows shown.
        if (found != null && found.locations != null) this.locations.addAll(found.locations);
    }

    @NonNull
    @Override
    public HouseholdAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.su_details_area_child_item, parent, false);
        // Uses the household row layout and holder, so both lists look the same.
        return new HouseholdAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HouseholdAdapter.Holder holder, int position) {
        Location location = locations.get(position);
        holder.icon.setImageResource(R.drawable.ic_ui_house_20);
        holder.name.setText(LocationText.name(location));
        // The separator is kept even when the code is null, so the line then starts with " · ".
        holder.meta.setText((location.code != null ? location.code : "") + " · " + LocationText.type(context, location));

        // Holders are reused, so the mark and the fade are set on every bind.
        boolean gone = location.noLongerExists;
        // Text is cleared as well as hidden, so a reused holder shows no old mark.
        holder.badge.setText(gone ? context.getString(R.string.location_no_longer_exists_badge_lbl) : "");
        holder.badge.setVisibility(gone ? View.VISIBLE : View.GONE);
        // Alpha is reset to 1 for existing locations; otherwise a reused faded row would stay
        // faded.
        holder.itemView.setAlpha(gone ? 0.5f : 1f);
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    /** The location at the position, or null outside the rows. */
    public Location getItem(int position) {
        // Guards against positions such as RecyclerView.NO_POSITION (-1), which would otherwise
        // throw.
        return position >= 0 && position < locations.size() ? locations.get(position) : null;
    }
}
