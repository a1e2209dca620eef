package org.zendazo.hds.explorer.forms.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zendazo.hds.explorer.eligibility.Eligibility;
import org.zendazo.hds.explorer.eligibility.FormCategory;
import org.zendazo.hds.explorer.forms.VisitForms;
import org.zendazo.hds.explorer.model.Form;

/**
 * The rows the form list shows, and which of them may be started.
 *
 * <p>Every row keeps its {@link Eligibility}, and whether it may be started follows from its
 * state; {@link #startable} reads the same enabled flags.
 */
public final class FormList {

    private FormList() {
    }

    /**
     * @return the rows, in display order: a header per category, then its form rows sorted by
     *         kind, each collected module form followed by its follow-on rows.
     */
    public static List<FormListRow> rows(List<VisitForms.Entry> entries, Options options,
                                         Labels labels, FollowOns followOns) {
        List<FormListRow> rows = new ArrayList<FormListRow>();
        if (entries == null) {
            return rows;
        }
        if (options == null) {
            options = new Options();
        }

        final List<VisitForms.Entry> shown = new ArrayList<VisitForms.Entry>();
        final List<String> names = new ArrayList<String>();
        for (VisitForms.Entry entry : entries) {
            if (entry == null) {
                continue;
            }
            // The hiding options run before the list and filter checks, so showAll never brings
            // back hidden core forms or the incomplete-visit tile.
            if (!options.coreForms && FormKind.of(entry.facts, entry.form).isCore()) {
                continue;
            }
            // This setting hides the incomplete-visit tile.
            if (!options.membersNotSeen && entry.tile() == org.zendazo.hds.explorer.eligibility.CoreTile.INCOMPLETE_VISIT) {
                continue;
            }
            // Unless showAll is set, rows that are not listed, not offered or disabled are
            // dropped.
            if (!options.showAll && !isOnList(entry)) {
                continue;
            }
            if (!passes(entry, options.filter)) {
                continue;
            }
            // The query is matched against the displayed label as well as the form id.
            String name = labels.name(entry);
            if (!matches(name, entry.facts.formId, options.query)) {
                continue;
            }
            shown.add(entry);
            names.add(name);
        }

        // Categories are taken from the shown entries only, so a category with no shown forms gets
        // no header.
        final List<String> categories = categoriesOf(shown);

        // Sort by category, then by kind, keeping the input order otherwise.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < shown.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                VisitForms.Entry left = shown.get(a);
                VisitForms.Entry right = shown.get(b);
                // Every category of a shown entry appears in the list, so indexOf never returns -1
                // here.
                int byCategory = categories.indexOf(left.category())
                        - categories.indexOf(right.category());
                if (byCategory != 0) {
                    return byCategory;
                }
                int kindLeft = FormKind.of(left.facts, left.form).ordinal();
                int kindRight = FormKind.of(right.facts, right.form).ordinal();
                if (kindLeft != kindRight) {
                    return kindLeft - kindRight;
                }
                // Stable within a kind, so the input order is preserved.
                return a - b;
            }
        });

        String group = null;
        for (int index : order) {
            VisitForms.Entry entry = shown.get(index);
            // Sorted rows of one category are next to each other, so a header is added once for
            // each category.
            if (!entry.category().equals(group)) {
                group = entry.category();
                rows.add(FormListRow.header(group, labels.category(group)));
            }
            FormKind kind = FormKind.of(entry.facts, entry.form);
            rows.add(FormListRow.form(group, names.get(index), entry, kind, labels.kind(kind),
                    status(entry, kind, labels), isEnabled(entry, kind),
                    entry.isListed() && entry.isOwed(),
                    entry.isFollowUp() ? labels.followUp(entry.followUp) : null));

            // The follow-ons of a listed module form that has something collected go under it.
            if (followOns != null && !kind.isCore() && entry.isListed()
                    && entry.collected != org.zendazo.hds.explorer.eligibility.VisitContext.Collected.NOTHING) {
                // Follow-on rows come straight after their module form and always inside its
                // category group.
                java.util.List<org.zendazo.hds.explorer.forms.followon.FollowOnRow> contents
                        = followOns.of(entry);
                if (contents != null) {
                    for (org.zendazo.hds.explorer.forms.followon.FollowOnRow content : contents) {
                        rows.add(FormListRow.followOn(group, content,
                                labels.followOn(content), true));
                    }
                }
            }
        }
        return rows;
    }

    /**
     * @return the follow-up entries that are not core events, in input order
     */
    public static List<VisitForms.Entry> followUp(List<VisitForms.Entry> entries) {
        List<VisitForms.Entry> found = new ArrayList<VisitForms.Entry>();
        if (entries == null) {
            return found;
        }
        for (VisitForms.Entry entry : entries) {
            if (entry == null || !entry.isFollowUp()) {
                continue;
            }
            if (FormKind.of(entry.facts, entry.form) == FormKind.CORE_EVENT) {
                continue;
            }
            found.add(entry);
        }
        return found;
    }

    /** Whether a row belongs on the list at all, independent of its enabled state. */
    public static boolean isOnList(VisitForms.Entry entry) {
        return entry.isListed()
                && entry.state() != org.zendazo.hds.explorer.eligibility.FormState.NOT_OFFERED
                && entry.state() != org.zendazo.hds.explorer.eligibility.FormState.DISABLED;
    }

    /**
     * Whether the form may be started from the list: a core form only while it is available, a
     * module form while it has a definition and is offered.
     */
    public static boolean isEnabled(VisitForms.Entry entry, FormKind kind) {
        if (!isOnList(entry)) {
            return false;
        }
        if (kind.isCore()) {
            // A core form starts only when AVAILABLE, while a module form may also start in other
            // offered states.
            return entry.state() == org.zendazo.hds.explorer.eligibility.FormState.AVAILABLE;
        }
        // A module form without a catalogue definition cannot be started, even if it is offered.
        return entry.form != null && entry.isOffered();
    }

    private static String status(VisitForms.Entry entry, FormKind kind, Labels labels) {
        boolean required = entry.isListed() && entry.isOwed();
        if (entry.state() == org.zendazo.hds.explorer.eligibility.FormState.AVAILABLE) {
            return required ? labels.required() : null;
        }
        // A collected module form that is still a draft is labelled as a draft.
        if (entry.state() == org.zendazo.hds.explorer.eligibility.FormState.COLLECTED
                && !kind.isCore()
                && entry.collected == org.zendazo.hds.explorer.eligibility.VisitContext.Collected.DRAFT) {
            // Both labels show when a draft is still owed, for example "Required · Draft".
            return required ? labels.required() + " \u00b7 " + labels.draft() : labels.draft();
        }
        return labels.reason(entry.eligibility);
    }

    private static boolean passes(VisitForms.Entry entry, Filter filter) {
        switch (filter) {
            case AVAILABLE:
                // Only listed rows that are available.
                return entry.isListed() && entry.state() == org.zendazo.hds.explorer.eligibility.FormState.AVAILABLE;
            case COLLECTED:
                // A row counts as collected if it is in the COLLECTED state or has any draft or
                // finished data.
                return entry.state() == org.zendazo.hds.explorer.eligibility.FormState.COLLECTED
                        || entry.collected != org.zendazo.hds.explorer.eligibility.VisitContext.Collected.NOTHING;
            case ALL:
            default:
                return true;
        }
    }

    /** Case-insensitive containment in the name or form id; a blank query matches everything. */
    static boolean matches(String name, String formId, String query) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        // Root locale lowercasing keeps matching independent of the device language.
        String needle = query.trim().toLowerCase(java.util.Locale.ROOT);
        return (name != null && name.toLowerCase(java.util.Locale.ROOT).contains(needle))
                || (formId != null && formId.toLowerCase(java.util.Locale.ROOT).contains(needle));
    }

    /**
     * The category headers, in display order: the standard categories first in their fixed
     * order, then any other category of the entries alphabetically, then "OTHER" last.
     */
    static List<String> categoriesOf(List<VisitForms.Entry> entries) {
        List<String> extra = new ArrayList<String>();
        for (VisitForms.Entry entry : entries) {
            String category = entry.category();
            // Standard categories and repeats are skipped, so each extra category is listed once.
            if (FormCategory.ALL.contains(category)
                    || extra.contains(category)) {
                continue;
            }
            extra.add(category);
        }
        Collections.sort(extra, String.CASE_INSENSITIVE_ORDER);

        List<String> ordered = new ArrayList<String>();
        for (String category : FormCategory.ALL) {
            // OTHER is left out here and added once at the end, even when no entry uses it.
            if (!"OTHER".equals(category)) {
                ordered.add(category);
            }
        }
        ordered.addAll(extra);
        // "OTHER" closes the list: it must never fall between two named categories.
        ordered.add("OTHER");
        return ordered;
    }

    /**
     * The forms the list allows to be started.
     *
     * <p>This is derived from the same enabled flags the list uses rather than recomputed.
     */
    public static List<Form> startable(List<FormListRow> rows) {
        List<Form> forms = new ArrayList<Form>();
        if (rows == null) {
            return forms;
        }
        for (FormListRow row : rows) {
            // Header and follow-on rows are not forms, and rows without a form are skipped.
            if (row.isForm() && row.enabled && row.form() != null) {
                forms.add(row.form());
            }
        }
        return forms;
    }

    /** How the list is filtered. */
    public enum Filter {
        ALL,
        AVAILABLE,
        COLLECTED
    }

    /** The inclusion rules and view options. */
    public static final class Options {

        /** Show every form, not only those on the list. */
        public boolean showAll;

        public String query;
        public Filter filter = Filter.ALL;

        /** Show the core forms. */
        public boolean coreForms = true;

        /** Show the incomplete-visit tile. */
        public boolean membersNotSeen = true;

        public Options showAll(boolean value) {
            this.showAll = value;
            return this;
        }

        public Options query(String value) {
            this.query = value;
            return this;
        }

        public Options filter(Filter value) {
            // A null filter becomes ALL, so passes never switches on null.
            this.filter = value == null ? Filter.ALL : value;
            return this;
        }

        public Options coreForms(boolean value) {
            this.coreForms = value;
            return this;
        }

        public Options membersNotSeen(boolean value) {
            this.membersNotSeen = value;
            return this;
        }
    }

    /** The follow-on rows shown under a module form. */
    public interface FollowOns {
        java.util.List<org.zendazo.hds.explorer.forms.followon.FollowOnRow> of(VisitForms.Entry module);
    }

    /** Produces the words around a row. */
    public interface Labels {
        String category(String category);
        String kind(FormKind kind);
        String reason(Eligibility eligibility);
        String name(VisitForms.Entry entry);

        /** The note for a follow-up entry. */
        String followUp(String followUp);

        /** "Required", shown for rows that are listed and owed. */
        String required();

        /** "Draft": a module form's unfinished entry. */
        String draft();

        /** The label of a follow-on row. */
        String followOn(org.zendazo.hds.explorer.forms.followon.FollowOnRow followOn);
    }
}
