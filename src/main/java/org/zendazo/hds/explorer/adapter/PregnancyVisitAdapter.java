/*
 * Shows a list of pregnancy visits in a RecyclerView, one row per visit. The constructor copies
 * the given visits. onCreateViewHolder inflates a row, and its Holder looks up the two text views
 * once. onBindViewHolder then fills the title with the visit number and the detail line with the
 * formatted date and weeks of gestation, joined by VisitPanelAdapter.join.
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

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.model.PregnancyVisit;

/**
 * The pregnancy visits of one section of the pregnancy panel: the visit number and type, then
 * the visit date and weeks of gestation.
 */
public class PregnancyVisitAdapter extends RecyclerView.Adapter<PregnancyVisitAdapter.Holder> {

    private final Context context;
    private final List<PregnancyVisit> visits = new ArrayList<>();

    public PregnancyVisitAdapter(Context context, List<PregnancyVisit> visits) {
        this.context = context;
        // A null list gives an empty adapter, and since the visits are copied, later changes to
        // the caller's list are not seen here.
        if (visits != null) this.visits.addAll(visits);
    }

    public PregnancyVisit getItem(int position) {
        // Returns null for a position out of range instead of throwing as the list's get would.
        return position >= 0 && position < visits.size() ? visits.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return visits.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pregnancy_visit_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        PregnancyVisit visit = visits.get(position);
        // A visit with no number shows its 1-based position instead, so the third row, at position
        // 2, shows 3.
        String number = visit.visitNumber == null ? String.valueOf(position + 1) : String.valueOf(visit.visitNumber);
        holder.title.setText(context.getString(R.string.pregnancy_visit_item_title_lbl, number));
        String date = visit.visitDate == null ? "" : Bootstrap.getDateUtil().formatYMD(visit.visitDate);
        // No date is passed as empty text but no weeks as null.
        String weeks = visit.weeksGestation == null ? null
                : context.getString(R.string.pregnancy_visit_item_weeks_lbl, visit.weeksGestation);
        holder.details.setText(VisitPanelAdapter.join(date, weeks));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView details;

        Holder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txtPregnancyVisitTitle);
            details = itemView.findViewById(R.id.txtPregnancyVisitDetails);
        }
    }
}
