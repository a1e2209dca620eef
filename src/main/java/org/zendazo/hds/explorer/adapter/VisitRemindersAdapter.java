/*
 * Turns one VisitReminders snapshot into a flat list of rows. The list is a due label, then either
 * the due cards or an empty notice, then, only when some items are done, a done label and greyed
 * cards. setData stores the source and rebuild regenerates every row. The row type picks the
 * holder: TYPE_CARD gets the card layout, and every other type shares the label layout.
 * Elapsed-time text and dates are formatted at bind time, and facts reuse VisitPanelAdapter.join.
 */
package org.zendazo.hds.explorer.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.forms.VisitReminders;

/** Follow-up reminders list: due items first (or an empty notice), then a section of
 *  completed items shown greyed out. */
public class VisitRemindersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values only tag rows and are compared for equality; TYPE_LABEL and TYPE_EMPTY both
     * reach TextHolder, which tells them apart in bind.
     */
    private static final int TYPE_LABEL = 0;
    private static final int TYPE_CARD = 2;
    private static final int TYPE_EMPTY = 1;

    private static class Row {
        int type;
        String text;
        VisitReminders.Item item;
        /**
         * Set only through addCard, true for every item taken from followUps.done().
         */
        boolean done; // greyed-out member of the completed section
    }

    private final Context context;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Null until setData is called; rebuild then yields zero rows, so the list shows nothing.
     */
    private VisitReminders followUps;

    public VisitRemindersAdapter(Context context) {
        this.context = context;
    }

    public void setData(VisitReminders followUps) {
        this.followUps = followUps;
        rebuild();
    }

    /**
     * Rows are replaced wholesale, so the whole data set is notified rather than individual
     * positions.
     */
    private void rebuild() {
        rows.clear();
        if (followUps == null) {
            notifyDataSetChanged();
            return;
        }

        List<VisitReminders.Item> due = followUps.due();
        List<VisitReminders.Item> done = followUps.done();
        addText(TYPE_LABEL, context.getString(R.string.household_visit_follow_ups_due_lbl));
        // An empty due list still gets its label plus a notice row, whereas the done section is
        // left out entirely when it has no items.
        if (due.isEmpty()) addText(TYPE_EMPTY, context.getString(R.string.household_visit_follow_ups_empty_lbl));
        for (VisitReminders.Item item : due) addCard(item, false);

        if (!done.isEmpty()) {
            addText(TYPE_LABEL, context.getString(R.string.household_visit_follow_ups_done_lbl));
            for (VisitReminders.Item item : done) addCard(item, true);
        }

        notifyDataSetChanged();
    }

    private void addText(int type, String text) {
        Row row = new Row();
        row.type = type;
        row.text = text;
        rows.add(row);
    }

    private void addCard(VisitReminders.Item item, boolean done) {
        Row row = new Row();
        row.type = TYPE_CARD;
        row.item = item;
        row.done = done;
        rows.add(row);
    }

    @Override public int getItemViewType(int position) { return rows.get(position).type; }
    @Override public int getItemCount() { return rows.size(); }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Label rows and the empty notice share one layout, so a recycled TextHolder may arrive
        // styled as the other kind.
        if (viewType == TYPE_CARD) return new CardHolder(inflater.inflate(R.layout.household_visit_follow_up_item, parent, false));
        return new TextHolder(inflater.inflate(R.layout.household_visit_panel_label, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (holder instanceof CardHolder) ((CardHolder) holder).bind(row);
        else ((TextHolder) holder).bind(row);
    }

    /** Section labels and the empty-list line, which is drawn as a card. */
    class TextHolder extends RecyclerView.ViewHolder {
        TextHolder(@NonNull View v) { super(v); }

        void bind(Row row) {
            TextView tv = (TextView) itemView;
            tv.setText(row.text);
            // Every type other than TYPE_EMPTY is styled as a section label. Both branches reset
            // caps, spacing, size, color, background, min height, gravity and padding so that none
            // of the previous row's styling survives recycling.
            boolean isLabel = row.type != TYPE_EMPTY;
            if (isLabel) {
                tv.setAllCaps(true);
                tv.setLetterSpacing(0.08f);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ui_text_label));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ui_text_muted));
                tv.setBackground(null);
                tv.setMinHeight(0);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(0, dp(16), 0, dp(8));
            } else {
                tv.setAllCaps(false);
                tv.setLetterSpacing(0f);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                tv.setTextColor(ContextCompat.getColor(context, R.color.ui_text));
                tv.setBackgroundResource(R.drawable.ui_list_card);
                tv.setMinHeight(0);
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                tv.setPadding(dp(16), dp(20), dp(16), dp(20));
            }
        }
    }

    class CardHolder extends RecyclerView.ViewHolder {
        final TextView title = itemView.findViewById(R.id.txtFollowUpTitle);
        final TextView badge = itemView.findViewById(R.id.txtFollowUpBadge);
        final TextView facts = itemView.findViewById(R.id.txtFollowUpFacts);

        CardHolder(@NonNull View v) { super(v); }

        void bind(Row row) {
            VisitReminders.Item item = row.item;
            // Alpha is set for both states because a recycled holder may still carry the 0.6 of a
            // done row.
            itemView.setAlpha(row.done ? 0.6f : 1f);
            title.setText(item.title);

            // The elapsed-time badge is shown only for items that are still due.
            String ago = row.done ? null : ago(item.since);
            badge.setText(ago);
            badge.setVisibility(ago == null ? View.GONE : View.VISIBLE);

            // join drops a missing side: memberCode "M01" with no eventDate shows just "M01", and
            // with both missing the text is null.
            facts.setText(VisitPanelAdapter.join(item.memberCode, item.eventDate != null ? ymd(item.eventDate) : null));
        }
    }

    /**
     * Returns null when there is no elapsed value, which hides the badge. Zero days gives the
     * "today" string; a unit of DAYS or MONTHS picks its own plural, and any other unit falls
     * through to the years plural.
     */
    private String ago(VisitReminders.Elapsed since) {
        if (since == null) return null;
        if (since.unit == VisitReminders.Unit.DAYS && since.amount == 0) {
            return context.getString(R.string.household_visit_follow_up_today_lbl);
        }
        int plural = since.unit == VisitReminders.Unit.DAYS ? R.plurals.household_visit_follow_up_days_ago
                : since.unit == VisitReminders.Unit.MONTHS ? R.plurals.household_visit_follow_up_months_ago
                : R.plurals.household_visit_follow_up_years_ago;
        // The amount is passed twice: once to choose the plural form, once as the format argument,
        // so 3 DAYS selects the "other" form filled with 3.
        return context.getResources().getQuantityString(plural, since.amount, since.amount);
    }

    private static String ymd(Date date) {
        return Bootstrap.getDateUtil().formatYMD(date);
    }

    /**
     * The product is truncated toward zero, so 16 at a density of 2.625 gives 42 pixels rather
     * than 42.0.
     */
    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }
}
