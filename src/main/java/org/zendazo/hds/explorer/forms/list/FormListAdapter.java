/*
 * Renders a flat list of FormListRow values as two view types: header rows only put their title
 * into a TextView, while form and follow-on rows go through FormHolder.bind. That method fills in
 * the name, a joined detail line, the required badge, the icon, the indent, the background and the
 * click state. setRows copies the given list and rebinds everything. setOutlined only swaps the
 * set of highlighted tiles and does not notify, so it shows on the next bind, for example after a
 * later setRows. Taps reach the Listener only for enabled rows.
 */
package org.zendazo.hds.explorer.forms.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.eligibility.CoreTile;

//dynamic rows
public class FormListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * receives the bound row when an enabled form or follow-on row is tapped; disabled rows get no
     * click listener at all
     */
    public interface Listener {
        void onRowClicked(FormListRow row);
    }

    /**
     * view types picked from isHeader only, so follow-on rows share the form layout and holder
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FORM = 1;

    private final Context context;
    private final Listener listener;
    /**
     * the adapter's own copy; setRows replaces its contents instead of keeping the caller's list
     */
    private final List<FormListRow> rows = new ArrayList<>();
    /**
     * tiles whose form rows get the "due" background
     */
    private final Set<CoreTile> outlined = new HashSet<>();

    public FormListAdapter(Context context, Listener listener){
        this.context = context;
        this.listener = listener;
    }

    /**
     * a null list clears the rows; notifyDataSetChanged rebinds every visible row
     */
    public void setRows(List<FormListRow> rows){
        this.rows.clear();
        if (rows != null){
            this.rows.addAll(rows);
        }
        notifyDataSetChanged();
    }

    /**
     * does not notify, so rows already on screen keep their background until they are bound again
     */
    public void setOutlined(Set<CoreTile> outlined){
        this.outlined.clear();
        if (outlined != null){
            this.outlined.addAll(outlined);
        }
    }

    public List<FormListRow> getRows(){
        return rows;
    }

    @Override
    public int getItemViewType(int position){
        return rows.get(position).isHeader() ? TYPE_HEADER : TYPE_FORM;
    }

    @Override
    public int getItemCount(){
        return rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater inflater = LayoutInflater.from(context);

        // any type other than TYPE_HEADER, follow-on rows included, inflates form_list_item
        if (viewType == TYPE_HEADER){
            return new HeaderHolder(inflater.inflate(R.layout.form_list_header_item, parent, false));
        } else {
            return new FormHolder(inflater.inflate(R.layout.form_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        FormListRow row = rows.get(position);

        // the header holder's itemView is cast to TextView, so the header layout's root has to be
        // a TextView
        if (holder instanceof HeaderHolder){
            ((TextView) holder.itemView).setText(row.title);
        } else {
            ((FormHolder) holder).bind(row);
        }
    }

    /**
     * joins two labels with a middle dot and drops a null or empty side: ("A","B") gives "A · B",
     * ("","B") gives "B", (null,null) gives "". It never returns null.
     */
    static String join(String first, String second){
        if (first == null || first.isEmpty()){
            return second == null ? "" : second;
        }
        if (second == null || second.isEmpty()){
            return first;
        }
        return first + " \u00b7 " + second;
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView){ super(itemView); }
    }

    class FormHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView name;
        final TextView detail;
        final TextView required;
        final ImageView chevron;
        /**
         * 28dp in pixels, e.g. 56 at density 2.0, used as the start margin of follow-on rows
         */
        final int indent;

        FormHolder(View itemView){
            super(itemView);
            icon = itemView.findViewById(R.id.imgFormListIcon);
            name = itemView.findViewById(R.id.txtFormListName);
            detail = itemView.findViewById(R.id.txtFormListDetail);
            required = itemView.findViewById(R.id.txtFormListRequired);
            chevron = itemView.findViewById(R.id.imgFormListChevron);
            indent = (int) (28 * itemView.getResources().getDisplayMetrics().density);
        }

        void bind(FormListRow row){
            name.setText(row.title);

            String detailText;
            if (row.isFollowOn()){
                // form rows nest join so the order is kind, follow-up, status with missing parts
                // skipped: kindLabel "K", followUp null, status "S" gives "K · S"
                detailText = FormListAdapter.join(context.getString(R.string.follow_on_title_lbl), row.status);
            } else {
                detailText = FormListAdapter.join(FormListAdapter.join(row.kindLabel, row.followUp), row.status);
            }
            detail.setText(detailText);
            // an empty detail line collapses instead of leaving a blank gap
            detail.setVisibility(detailText.isEmpty() ? View.GONE : View.VISIBLE);

            // the badge is hidden when the status text already contains the required label, so it
            // doesn't show twice
            boolean requiredShown = row.required && (row.status == null
                    || !row.status.contains(context.getString(R.string.form_list_required_lbl)));
            required.setVisibility(requiredShown ? View.VISIBLE : View.GONE);

            icon.setImageResource(FormListLabels.iconOf(row.tile()));
            ImageViewCompat.setImageTintList(icon, ContextCompat.getColorStateList(context, R.color.ui_tile_content));

            // the margin is reset to 0 for other rows because holders are recycled; this relies on
            // the parent giving MarginLayoutParams
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            params.setMarginStart(row.isFollowOn() ? indent : 0);
            itemView.setLayoutParams(params);

            //outlined form tiles reuse the household tile "due" background
            boolean openable = row.isForm() && row.tile() != null && outlined.contains(row.tile());
            // only FORM rows whose tile is in outlined are highlighted; follow-on and tile-less
            // rows always get the plain background
            itemView.setBackgroundResource(openable ? R.drawable.ui_visit_tile_due : R.drawable.ui_visit_tile);

            // every bind sets enabled, colour, chevron, listener and clickable, so a recycled
            // holder never keeps the previous row's state
            itemView.setEnabled(row.enabled);
            icon.setEnabled(row.enabled);
            name.setTextColor(ContextCompat.getColor(context, row.enabled ? R.color.ui_text : R.color.ui_text_muted));
            chevron.setVisibility(row.enabled ? View.VISIBLE : View.INVISIBLE);
            itemView.setOnClickListener(row.enabled ? (v -> listener.onRowClicked(row)) : null);
            // setOnClickListener makes the view clickable even when given null, so this call
            // restores false for disabled rows
            itemView.setClickable(row.enabled);
        }
    }

}
