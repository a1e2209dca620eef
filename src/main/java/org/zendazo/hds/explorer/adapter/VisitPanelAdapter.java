package org.zendazo.hds.explorer.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.model.VisitCollectedDataItem;
import org.zendazo.hds.explorer.forms.followon.FollowOnRow;
import org.zendazo.hds.explorer.main.details.MembersNotSeen;
import org.zendazo.hds.explorer.model.Member;

/** Builds the visit panel cards: a HOUSEHOLD card, a RESIDENTS card with each resident's
 *  collected forms listed underneath them, and an optional toggleable former-members card. */
public class VisitPanelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids; only their distinctness matters. SUBJECT and ENTRY get their own layouts, and
     * every other type is drawn by TextHolder on the shared label layout.
     */
    private static final int TYPE_LABEL = 0;
    private static final int TYPE_HINT = 1;
    private static final int TYPE_SUBJECT = 2;
    private static final int TYPE_ENTRY = 3;
    private static final int TYPE_EMPTY = 4;
    private static final int TYPE_SECTION = 5;

    public interface Listener {
        void onItemClicked(Entry entry);
        void onItemLongClicked(Entry entry);
        void onSubjectClicked(Subject subject);
        void onSubjectLongClicked(Subject subject);
    }

    /** One collected form in the panel: the item plus the label/detail shown on its card. */
    public static class Entry {
        public final VisitCollectedDataItem item;
        public final String name;
        public final String detail;
        public boolean notCollected; // not counted as collected
        public boolean fromEarlierVisit; // collected in a previous visit, not counted for this one
        public Entry(VisitCollectedDataItem item, String name, String detail) {
            this.item = item;
            this.name = name;
            this.detail = detail;
        }
    }

    /** A card of the panel: the HOUSEHOLD (member == null) or a resident. */
    public static class Subject {
        public final Member member;       // null => HOUSEHOLD
        public final List<Entry> entries = new ArrayList<>();
        public boolean visited;
        public boolean markedNotVisited;  // explicitly marked not-visited
        /** Optional status chip; drawn whenever non-null, highlighted when badgeNeedsAttention is true. */
        public String badge;
        public boolean badgeNeedsAttention;
        /** When non-null this subject is a former member of the household rather than a current
         *  resident, and this text is appended to the row subtitle. */
        public String formerDetail;
        public boolean isFormerMember() { return formerDetail != null; }
        public Subject(Member member) { this.member = member; }
        public boolean isHousehold() { return member == null; }
        /**
         * Compared against selectedKey. The HOUSEHOLD has no member and yields an empty key;
         * residents yield their member code.
         */
        public String key() { return member == null ? "" : member.code; }
        /**
         * Counts entries that belong to this visit and were collected. For example, three entries,
         * one from an earlier visit and one not collected, give 1.
         */
        public int collectedThisVisit() {
            int n = 0;
            for (Entry e : entries) if (!e.fromEarlierVisit && !e.notCollected) n++;
            return n;
        }
    }

    /** Flat row model: a header label, the household card, a resident card, or an item within a resident card. */
    private static class Row {
        int type;
        String text;
        Subject subject;
        Entry entry;
        /**
         * Set only by closeCard. A card with a single row has both flags and gets all four corners
         * rounded.
         */
        boolean firstInCard; // first row of a card → big top corners
        boolean lastInCard;  // last row of a card → big bottom corners
    }

    private final Context context;
    private final Listener listener;

    private final List<Row> rows = new ArrayList<>();
    private final boolean membersNotSeen;
    private Subject household;
    private List<Subject> residents = new ArrayList<>();
    private List<Subject> formerMembers = new ArrayList<>(); // not on the current roster — shown at the bottom
    private boolean formerMembersShown;   // former members expanded
    private boolean formerMembersToggled; // user chose → stop auto-expanding in setFormerMembers
    private int visited;
    private int total;
    private boolean showHint;
    private String selectedKey;
    /** Whether residents can be tapped / "+" to start a form. */
    private boolean residentsSelectable = true;

    public VisitPanelAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        this.membersNotSeen = MembersNotSeen.isEnabled(context);
    }

    /**
     * household and residents must be non-null, since rebuild reads household's entries and calls
     * residents.isEmpty(). The lists are kept by reference, and every row is rebuilt.
     */
    public void setData(Subject household, List<Subject> residents, int visited, int total, boolean showHint) {
        this.household = household;
        this.residents = residents;
        this.visited = visited;
        this.total = total;
        this.showHint = showHint;
        rebuild();
    }

    /** Household members who have since left, shown in their own section below the residents. */
    public void setFormerMembers(List<Subject> formerMembers) {
        // Null becomes an empty list. This only sets state, so rows follow on the next setData or
        // toggle; call it before setData for the section to appear at once.
        this.formerMembers = formerMembers == null ? new ArrayList<>() : formerMembers;
        // Auto-expand when any of them has entries, until the user toggles the section.
        if (!formerMembersToggled) {
            for (Subject f : this.formerMembers) {
                if (!f.entries.isEmpty()) {
                    formerMembersShown = true;
                    break;
                }
            }
        }
    }

    /**
     * Row order is the optional hint, the HOUSEHOLD label and card, the residents progress label
     * and card, then the former-members toggle and, if expanded, their card. Each card's rows are
     * gathered separately so closeCard can flag its first and last row before they join the flat
     * list.
     */
    private void rebuild() {
        rows.clear();
        if (showHint) {
            addRow(TYPE_HINT, context.getString(R.string.household_visit_start_hint_lbl));
        }

        addRow(TYPE_LABEL, context.getString(R.string.household_visit_household_lbl));
        List<Row> householdRows = new ArrayList<>();
        addSubject(householdRows, household);
        closeCard(householdRows);

        // Shows visited and total exactly as passed to setData; they are not counted from
        // residents here.
        addRow(TYPE_LABEL, context.getString(R.string.household_visit_residents_progress_lbl, visited, total));
        List<Row> residentRows = new ArrayList<>();
        // An empty residents list still gets a card. The notice is its only row, so it is rounded
        // top and bottom.
        if (residents.isEmpty()) {
            Row empty = new Row();
            empty.type = TYPE_EMPTY;
            empty.text = context.getString(R.string.household_visit_no_residents_lbl);
            residentRows.add(empty);
        }
        for (Subject s : residents) addSubject(residentRows, s);
        closeCard(residentRows);

        // With no former members there is no toggle row at all; its text shows the count whether
        // expanded or not.
        if (!formerMembers.isEmpty()) {
            addRow(TYPE_SECTION, context.getString(formerMembersShown
                    ? R.string.household_visit_former_members_hide_lbl
                    : R.string.household_visit_former_members_show_lbl, formerMembers.size()));
            if (formerMembersShown) {
                List<Row> formerRows = new ArrayList<>();
                for (Subject f : formerMembers) addSubject(formerRows, f);
                closeCard(formerRows);
            }
        }
        // Row positions can all shift with the hint, the entries and the former section, so the
        // whole list is refreshed.
        notifyDataSetChanged();
    }

    /**
     * Refreshes every row so both the previous and the new selection repaint.
     */
    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
        notifyDataSetChanged();
    }

    /** Enables or disables tap-to-pick ("+" start) on residents. */
    public void setResidentsSelectable(boolean residentsSelectable) {
        // Read when a SubjectHolder binds; rows already on screen keep their state until they are
        // bound again.
        this.residentsSelectable = residentsSelectable;
    }

    private void addRow(int type, String text) {
        Row row = new Row();
        row.type = type;
        row.text = text;
        rows.add(row);
    }

    private void addSubject(List<Row> card, Subject subject) {
        Row subjectRow = new Row();
        subjectRow.type = TYPE_SUBJECT;
        subjectRow.subject = subject;
        card.add(subjectRow);
        for (Entry entry : subject.entries) {
            Row entryRow = new Row();
            entryRow.type = TYPE_ENTRY;
            entryRow.subject = subject;
            entryRow.entry = entry;
            card.add(entryRow);
        }
    }

    private void closeCard(List<Row> card) {
        // A card with no rows adds nothing. Flags are set before the rows join the list, so a
        // single-row card is both first and last.
        if (card.isEmpty()) return;
        card.get(0).firstInCard = true;
        card.get(card.size() - 1).lastInCard = true;
        rows.addAll(card);
    }

    @Override public int getItemViewType(int position) { return rows.get(position).type; }
    @Override public int getItemCount() { return rows.size(); }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SUBJECT) {
            return new SubjectHolder(inflater.inflate(R.layout.household_visit_member_item, parent, false));
        }
        if (viewType == TYPE_ENTRY) {
            return new EntryHolder(inflater.inflate(R.layout.household_visit_collected_item, parent, false));
        }
        return new TextHolder(inflater.inflate(R.layout.household_visit_panel_label, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);
        if (holder instanceof SubjectHolder) {
            ((SubjectHolder) holder).bind(row);
        } else if (holder instanceof EntryHolder) {
            ((EntryHolder) holder).bind(row);
        } else {
            ((TextHolder) holder).bind(row);
        }
    }

    class TextHolder extends RecyclerView.ViewHolder {
        TextHolder(@NonNull View v) { super(v); }

        void bind(Row row) {
            TextView tv = (TextView) itemView;
            tv.setText(row.text);
            boolean isLabel = row.type == TYPE_LABEL || row.type == TYPE_SECTION;
            // The former-members toggle is a full-row tap target (not just the label text).
            itemView.setOnClickListener(row.type != TYPE_SECTION ? null : v -> {
                // Marks the choice as the user's, so later setFormerMembers calls stop
                // auto-expanding, and rebuilds the rows at once.
                formerMembersShown = !formerMembersShown;
                formerMembersToggled = true;
                rebuild();
            });
            // Reset on every bind so that only the SECTION row takes taps.
            itemView.setClickable(row.type == TYPE_SECTION);
            if (isLabel) {
                tv.setAllCaps(true);
                tv.setLetterSpacing(0.08f);
                // The label dimension is already in pixels, hence COMPLEX_UNIT_PX; the other text
                // rows use 14sp.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ui_text_label));
                tv.setBackground(null);
                tv.setPadding(0, dp(16), 0, dp(8));
            } else if (row.type == TYPE_HINT) { // plain line above the cards
                tv.setAllCaps(false);
                tv.setLetterSpacing(0f);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setBackground(null);
                tv.setPadding(0, dp(12), 0, 0);
            } else { // TYPE_EMPTY — an empty list notice drawn as the card's only row
                tv.setAllCaps(false);
                tv.setLetterSpacing(0f);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // The empty notice draws its own card background and, being the card's only row,
                // is rounded on all corners.
                tv.setBackground(cardBackground(row, false));
                tv.setPadding(dp(16), dp(20), dp(16), dp(20));
            }
        }
    }

    class SubjectHolder extends RecyclerView.ViewHolder {
        final View divider = itemView.findViewById(R.id.viewSubjectDivider);
        final View rowView = itemView.findViewById(R.id.layoutSubjectRow);
        final View accent = itemView.findViewById(R.id.viewSubjectAccent);
        final ImageView icon = itemView.findViewById(R.id.imgSubjectIcon);
        final ImageView visitedBadge = itemView.findViewById(R.id.imgSubjectVisited);
        final TextView name = itemView.findViewById(R.id.txtSubjectName);
        final TextView details = itemView.findViewById(R.id.txtSubjectDetails);
        final TextView notVisited = itemView.findViewById(R.id.txtSubjectNotVisited);
        final TextView badge = itemView.findViewById(R.id.txtSubjectBadge);
        final View statusRow = itemView.findViewById(R.id.layoutSubjectStatus);
        final View add = itemView.findViewById(R.id.btSubjectAdd);

        SubjectHolder(@NonNull View v) { super(v); }

        void bind(Row row) {
            Subject subject = row.subject;
            // A null selectedKey selects nothing.
            boolean selected = selectedKey != null && selectedKey.equals(subject.key());

            itemView.setBackground(cardBackground(row, selected));
            // The divider only separates rows inside a card, so the first row of each card has
            // none.
            divider.setVisibility(row.firstInCard ? View.GONE : View.VISIBLE);
            accent.setVisibility(selected ? View.VISIBLE : View.GONE);

            if (subject.isHousehold()) {
                icon.setBackgroundResource(R.drawable.ui_ring_household);
                icon.setScaleType(ImageView.ScaleType.CENTER);
                icon.setImageResource(R.drawable.ic_ui_house_20);
                ImageViewCompat.setImageTintList(icon, null);
                visitedBadge.setVisibility(View.GONE);
                notVisited.setVisibility(View.GONE);
                name.setText(R.string.household_visit_events_for_household_lbl);
                details.setText(context.getString(R.string.household_visit_collected_count_lbl, subject.collectedThisVisit()));
            } else if (subject.isFormerMember()) {
                // Member of this household who has since left: no visit status, former detail in the subtitle.
                Member member = subject.member;
                MemberAdapter.showStatusIcon(icon, member);
                visitedBadge.setVisibility(View.GONE);
                notVisited.setVisibility(View.GONE);
                name.setText(member.getName());
                details.setText(join(describe(context, member), subject.formerDetail));
            } else {
                Member member = subject.member;
                MemberAdapter.showStatusIcon(icon, member);
                visitedBadge.setVisibility(subject.visited ? View.VISIBLE : View.GONE);
                // The not-visited status is shown only when members-not-seen is enabled.
                notVisited.setVisibility(!subject.visited && membersNotSeen ? View.VISIBLE : View.GONE);
                // Set even while hidden, so the text is right once it shows.
                notVisited.setText(subject.markedNotVisited ? R.string.household_visit_marked_not_visited_lbl : R.string.household_visit_not_visited_yet_lbl);
                name.setText(member.getName());
                details.setText(VisitPanelAdapter.describe(context, member));
            }

            // Must run before the statusRow line below, which reads this badge's visibility and
            // notVisited's.
            if (subject.badge != null) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(subject.badge);
                badge.setBackgroundResource(subject.badgeNeedsAttention ? R.drawable.ui_chip_attention : R.drawable.ui_chip_status);
                badge.setTextColor(ContextCompat.getColor(context, subject.badgeNeedsAttention ? R.color.ui_on_primary : R.color.ui_primary));
            } else {
                badge.setVisibility(View.GONE);
            }
            // Reserve the status row only when text or a badge will occupy it; with neither shown
            // it stays gone so the row keeps the original single-line height.
            statusRow.setVisibility(notVisited.getVisibility() == View.VISIBLE || badge.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

            // Tap / "+" picks the subject: always on the HOUSEHOLD card, on residents only when selectable.
            boolean canAdd = subject.isHousehold() || residentsSelectable;
            add.setEnabled(canAdd);
            add.setAlpha(canAdd ? 1f : 0.4f);

            // The guard is needed because only the "+" button is disabled; the row itself stays
            // clickable.
            rowView.setOnClickListener(v -> {
                if (canAdd) listener.onSubjectClicked(subject);
            });
            add.setOnClickListener(v -> {
                if (canAdd) listener.onSubjectClicked(subject);
            });
            // Long press is offered for members only, not for the HOUSEHOLD card.
            rowView.setOnLongClickListener(v -> {
                // Returning false leaves the HOUSEHOLD long press unconsumed.
                if (subject.isHousehold()) return false;
                listener.onSubjectLongClicked(subject);
                return true;
            });
        }
    }

    class EntryHolder extends RecyclerView.ViewHolder {
        final TextView name = itemView.findViewById(R.id.txtCollectedName);
        final TextView detail = itemView.findViewById(R.id.txtCollectedDetail);
        final ImageView mark = itemView.findViewById(R.id.imgCollectedMark);

        EntryHolder(@NonNull View v) { super(v); }

        void bind(Row row) {
            itemView.setBackground(cardBackground(row, false));
            name.setText(row.entry.name);

            FollowOnRow.Mark mk = row.entry.item.mark();
            // Any mark other than PENDING shows the check. MUTED rows still set it, only hidden.
            mark.setImageResource(mk == FollowOnRow.Mark.PENDING ? R.drawable.ic_ui_clock_22 : R.drawable.ic_ui_check_18);
            // INVISIBLE keeps the mark column reserved so muted rows keep the name position.
            mark.setVisibility(mk == FollowOnRow.Mark.MUTED ? View.INVISIBLE : View.VISIBLE);
            name.setTextColor(ContextCompat.getColor(context, mk == FollowOnRow.Mark.MUTED ? R.color.ui_text_muted : R.color.ui_text));

            // Detail line is hidden entirely when there is no extra info, so the name
            // stays vertically centered (TextView GONE → name shifts to full height center).
            detail.setText(row.entry.detail);
            detail.setVisibility(row.entry.detail == null || row.entry.detail.isEmpty() ? View.GONE : View.VISIBLE);

            // Entry rows always report taps, regardless of residentsSelectable.
            itemView.setOnClickListener(v -> listener.onItemClicked(row.entry));
            // Long press hands the entry to the listener.
            itemView.setOnLongClickListener(v -> {
                listener.onItemLongClicked(row.entry);
                return true;
            });
        }
    }

    private int dp(int value) {
        // The pixel value is truncated. For example, at density 2.625, dp(12) = 31.5 becomes 31.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left, so the first
     * four floats are the top and the last four the bottom. Middle rows get 0 everywhere, so
     * stacked rows read as one card; a selected row uses the tint colour.
     */
    private GradientDrawable cardBackground(Row row, boolean selected) {
        float r = context.getResources().getDimension(R.dimen.ui_radius_card);
        float top = row.firstInCard ? r : 0f;
        float bottom = row.lastInCard ? r : 0f;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        bg.setColor(ContextCompat.getColor(context, selected ? R.color.ui_surface_tint : R.color.ui_surface));
        return bg;
    }

    /** "a · b", skipping any part that is missing. */
    public static String join(String a, String b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return a + " · " + b;
    }

    /** "code · gender-code, age" for a member. */
    public static String describe(Context context, Member member) {
        String sexAge = member.gender != null
                ? member.gender.code + ", " + member.age
                : String.valueOf(member.age);
        return join(member.getCode(), sexAge);
    }
}
