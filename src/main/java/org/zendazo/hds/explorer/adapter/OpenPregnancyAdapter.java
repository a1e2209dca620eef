/*
 * Turns open-pregnancy rows into list items. Each bind writes the mother's name, builds a details
 * line from her code, region and expected delivery day, and sets the overdue badge from the row's
 * overdue day count. The rows are copied once in the constructor, so what is shown and what
 * getItem returns stay in step.
 */
package org.zendazo.hds.explorer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.OpenPregnancies;
import org.zendazo.hds.explorer.widget.Badges;
import org.zendazo.hds.explorer.widget.CalendarDates;

/**
 * Rows of the open-pregnancy list: the mother, a "<mother code> · <region> · EDD <day>" line and,
 * when the expected delivery has passed, an overdue badge.
 */
public class OpenPregnancyAdapter extends RecyclerView.Adapter<OpenPregnancyAdapter.Holder> {

    private final Context context;
    private final List<OpenPregnancies.Row> rows = new ArrayList<>();

    public OpenPregnancyAdapter(Context context, List<OpenPregnancies.Row> rows) {
        this.context = context;
        // A null list gives an empty adapter rather than failing.
        if (rows != null) this.rows.addAll(rows);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.open_pregnancy_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        OpenPregnancies.Row row = rows.get(position);
        holder.mother.setText(row.mother.name);

        // A null mother code starts the line as empty text rather than "null"; an empty or null
        // region is left out.
        StringBuilder details = new StringBuilder(row.mother.code != null ? row.mother.code : "");
        if (row.regionName != null && !row.regionName.isEmpty()) details.append(" · ").append(row.regionName);
        // The day is formatted by the calendar that CalendarDates.current returns, in the device's
        // locale; when shortDay gives null, the EDD part is left out of the line.
        String edd = CalendarDates.current(context).shortDay(row.registration.expectedDeliveryDate, Locale.getDefault());
        if (edd != null) details.append(" · ").append(context.getString(R.string.open_pregnancy_edd_lbl, edd));
        holder.details.setText(details);

        // Holders are reused, so the badge is set (or hidden) on every bind.
        Badges.showOverdue(holder.badge, row.overdueDays);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Positions follow the copy made in the constructor.
     */
    public OpenPregnancies.Row getItem(int position) {
        return rows.get(position);
    }

    /**
     * Each row looks up its three views once, when it is inflated, so a bind does not search the
     * layout again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView mother;
        final TextView details;
        final TextView badge;

        Holder(@NonNull View itemView) {
            super(itemView);
            mother = itemView.findViewById(R.id.txtOpenPregnancyMother);
            details = itemView.findViewById(R.id.txtOpenPregnancyDetails);
            badge = itemView.findViewById(R.id.txtOpenPregnancyBadge);
        }
    }
}
