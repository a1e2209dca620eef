package org.zendazo.hds.explorer.forms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.eligibility.Eligibility;
import org.zendazo.hds.explorer.eligibility.EligibilityEvaluator;
import org.zendazo.hds.explorer.eligibility.FormFacts;
import org.zendazo.hds.explorer.eligibility.FormState;
import org.zendazo.hds.explorer.eligibility.HouseholdFacts;
import org.zendazo.hds.explorer.eligibility.MemberFacts;
import org.zendazo.hds.explorer.eligibility.Subject;
import org.zendazo.hds.explorer.eligibility.VisitContext;
import org.zendazo.hds.explorer.model.Form;

/**
 * The forms a visit offers to one subject: every core tile of the subject's sheet and every
 * module form, each with its {@link Eligibility}, what is already collected and whether it is
 * owed. The rules themselves are {@link EligibilityEvaluator}'s; this only feeds them.
 */
public final class VisitForms {

    /** Whether a form's definition is on the tablet; never asked about a null form. */
    public interface Definitions {
        boolean onTablet(Form form);
    }

    private final List<Form> forms;
    /** Null means every module counts as selected. */
    private final Collection<String> selectedModules;
    private final Form vaForm;
    /** Null means every definition counts as on the tablet. */
    private final Definitions definitions;
    private final VisitContext context;

    public VisitForms(List<Form> forms, Collection<String> selectedModules, Form vaForm,
                      Definitions definitions, VisitContext context) {
        // A null list becomes empty so the loops need no check; a given list is kept, not copied,
        // so later changes to it show here.
        this.forms = forms == null ? new ArrayList<Form>() : forms;
        this.selectedModules = selectedModules;
        this.vaForm = vaForm;
        this.definitions = definitions;
        this.context = context;
    }

    public List<Entry> forMember(MemberFacts member, HouseholdFacts household) {
        return forMember(member, household, null);
    }

    /**
     * @param baseFilters the forms a follow-up list asks of this subject, form id to list name;
     *                    those are offered even when they are follow-up forms
     */
    public List<Entry> forMember(MemberFacts member, HouseholdFacts household, Map<String, String> baseFilters) {
        return entries(Subject.member(member, household), baseFilters);
    }

    public List<Entry> forHousehold(HouseholdFacts household) {
        return forHousehold(household, null);
    }

    public List<Entry> forHousehold(HouseholdFacts household, Map<String, String> baseFilters) {
        return entries(Subject.household(household), baseFilters);
    }

    /** Whether any form of a selected module reaches former members. */
    public boolean offersFormerMembers() {
        for (Form form : forms) {
            // A former-member form counts only when its module is selected, and every module
            // counts as selected when selectedModules is null.
            if (form != null && form.formerMembers && EligibilityFacts.of(form, selectedModules).moduleSelected) {
                return true;
            }
        }
        return false;
    }

    /** The entry of the tile, or null when the list has none. */
    public static Entry tile(List<Entry> entries, CoreTile tile) {
        if (entries == null) return null;
        for (Entry entry : entries) {
            // The first entry for the tile wins; a null tile matches the first module entry, whose
            // tile is null.
            if (entry != null && entry.tile() == tile) return entry;
        }
        return null;
    }

    private List<Entry> entries(Subject subject, Map<String, String> baseFilters) {
        // Sorts the catalogue: the SES form and the core events belong to their tiles, the verbal
        // autopsy family to the VA tile (which carries the one vaForm), the rest are module forms.
        Form ses = null;
        Map<CoreTile, Form> coreForms = new EnumMap<CoreTile, Form>(CoreTile.class);
        List<Form> modules = new ArrayList<Form>();
        for (Form form : forms) {
            if (form == null) continue;
            // The SES id is matched ignoring case; only the first SES form is kept, and later ones
            // are dropped rather than listed as module forms.
            if (CoreModuleTiles.SES_FORM_ID.equalsIgnoreCase(form.formId)) {
                if (ses == null) ses = form;
                continue;
            }
            // Verbal autopsy family forms are dropped here; the VA tile only ever carries vaForm.
            if (CoreTile.isVerbalAutopsyForm(form.formId)) continue;
            // A form that is not a core event, or whose write handler maps to no tile, becomes a
            // module form.
            CoreTile tile = form.isCoreEvent() ? CoreTile.ofWriteHandler(form.writeHandler) : null;
            if (tile != null) {
                // Only the first form for each tile is used; later duplicates are dropped.
                if (!coreForms.containsKey(tile)) coreForms.put(tile, form);
                continue;
            }
            modules.add(form);
        }

        List<Entry> entries = new ArrayList<Entry>();
        // Tiles come first, in CoreTile declaration order, then module forms in catalogue order.
        for (CoreTile tile : CoreTile.values()) {
            if (!onSheet(tile, subject)) continue;
            // A tile on the sheet always gets an entry, even when its form is null.
            Form form = tile == CoreTile.SES ? ses : tile == CoreTile.VERBAL_AUTOPSY ? vaForm : coreForms.get(tile);
            entries.add(entry(form, tileFacts(tile, form), subject, baseFilters));
        }
        for (Form form : modules) {
            FormFacts facts = EligibilityFacts.of(form, selectedModules);
            // Module forms take their tablet status from definitions; with null definitions every
            // form counts as on the tablet.
            facts.definitionOnTablet = onTablet(form);
            entries.add(entry(form, facts, subject, baseFilters));
        }
        return entries;
    }

    /** A member gets the member sheet; a household its own sheet and the VA tile, for its pending deaths. */
    private static boolean onSheet(CoreTile tile, Subject subject) {
        if (subject.type == Subject.Type.MEMBER) return tile.sheet == CoreTile.Sheet.MEMBER;
        if (subject.type == Subject.Type.HOUSEHOLD) {
            return tile.sheet == CoreTile.Sheet.HOUSEHOLD || tile == CoreTile.VERBAL_AUTOPSY;
        }
        // Any other subject type gets no tiles, only the module forms.
        return false;
    }

    private FormFacts tileFacts(CoreTile tile, Form form) {
        FormFacts facts;
        if (form == null) {
            // A tile without a catalogue form is still offered; only SES and VA need a definition.
            facts = new FormFacts();
            facts.scope = FormFacts.SCOPE_CORE;
            // A tile with no catalogue form takes its write handler from the tile itself.
            facts.writeHandler = tile.writeHandler;
            facts.formId = tile == CoreTile.SES ? CoreModuleTiles.SES_FORM_ID : null;
        } else {
            facts = EligibilityFacts.of(form, selectedModules);
        }
        facts.tile = tile;
        if (tile == CoreTile.SES || tile == CoreTile.VERBAL_AUTOPSY) {
            // SES and VA without a catalogue form count as not on the tablet, even when
            // definitions is null.
            facts.definitionOnTablet = form != null && onTablet(form);
            // Both tiles gate a person (the head, the respondent), which the gate refuses for a
            // form that names no person.
            if (!facts.memberForm && !facts.householdHeadForm) facts.memberForm = true;
        }
        return facts;
    }

    private boolean onTablet(Form form) {
        return definitions == null || definitions.onTablet(form);
    }

    private Entry entry(Form form, FormFacts facts, Subject subject, Map<String, String> baseFilters) {
        String followUp = null;
        // A form with a null id never matches a follow-up list.
        if (baseFilters != null && facts.formId != null && baseFilters.containsKey(facts.formId)) {
            String listName = baseFilters.get(facts.formId);
            // A null list name becomes "", so isFollowUp still reports a form asked for by an
            // unnamed list.
            followUp = listName == null ? "" : listName;
            // Asked by a follow-up list, so offered here although it is a follow-up form.
            facts.followUpOnly = false;
        }
        // followUpOnly has to be cleared before this call, since the evaluator reads it.
        Eligibility eligibility = EligibilityEvaluator.evaluate(facts, subject, context);

        // A head form asked of a household is collected against the head, as the evaluator counts it.
        Subject collectedFor = subject;
        // Only module forms are redirected, and only when the household has a resident head;
        // otherwise collection is looked up against the household.
        if (subject.type == Subject.Type.HOUSEHOLD && facts.tile == null && facts.householdHeadForm
                && subject.household != null && subject.household.residentHead != null) {
            collectedFor = Subject.member(subject.household.residentHead, subject.household);
        }
        // With no context or no collection record, the entry counts as nothing collected.
        VisitContext.Collected collected = context == null || context.collected == null
                ? null : context.collected.of(facts, collectedFor);
        return new Entry(form, facts, eligibility,
                collected == null ? VisitContext.Collected.NOTHING : collected, followUp, subject);
    }

    /** One form offered (or not) to the subject. */
    public static final class Entry {

        /** Null for a tile with no catalogue form. */
        public final Form form;
        public final FormFacts facts;
        public final Eligibility eligibility;
        public final VisitContext.Collected collected;
        /** The follow-up list asking for the form, "" for an unnamed one; null when none does. */
        public final String followUp;
        private final Subject subject;

        Entry(Form form, FormFacts facts, Eligibility eligibility, VisitContext.Collected collected,
              String followUp, Subject subject) {
            this.form = form;
            this.facts = facts;
            this.eligibility = eligibility;
            this.collected = collected;
            this.followUp = followUp;
            this.subject = subject;
        }

        public CoreTile tile() {
            return facts.tile;
        }

        public FormState state() {
            return eligibility.state;
        }

        public boolean isListed() {
            return eligibility.listed;
        }

        public boolean isOffered() {
            return eligibility.isOffered();
        }

        /** Required to finish the visit and not completed yet; a draft is still owed. */
        public boolean isOwed() {
            // Only COMPLETED clears the debt; a draft or nothing collected still owes the form.
            return EligibilityEvaluator.owes(facts, subject, eligibility)
                    && collected != VisitContext.Collected.COMPLETED;
        }

        public boolean isFollowUp() {
            return followUp != null;
        }

        public String category() {
            return facts.categoryOrDefault();
        }

        @Override
        public String toString() {
            return facts + " " + eligibility;
        }
    }
}
