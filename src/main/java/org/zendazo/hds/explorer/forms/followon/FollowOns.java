package org.zendazo.hds.explorer.forms.followon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.FormFollowOn;
import org.zendazo.hds.forms.model.listeners.ExternalMethodCallListener;

/**
 * The current answers decide which follow-ons are due, and due follow-ons are walked in order.
 */
public final class FollowOns {

    private FollowOns() {
    }

    /** @return the ids of follow-ons which come due for these answers, in order. */
    public static List<String> due(List<FormFollowOn> followOns, List<FollowOnCondition.Answer> answers,
                                   ExternalMethodCallListener lookup) {
        // Ids are kept in the order of FollowOnLinks.inOrder, not the order of the answers.
        List<String> due = new ArrayList<String>();
        for (FormFollowOn followOn : FollowOnLinks.inOrder(followOns)) {
            // A form id reached by two links is added once; the first due link decides its
            // position.
            if (FollowOnCondition.evaluate(followOn.condition, answers, lookup).isDue()
                    && !due.contains(followOn.formId)) {
                due.add(followOn.formId);
            }
        }
        return due;
    }

    /** The ids joined with commas, skipping null and empty ones. */
    public static String encodeDue(List<String> ids) {
        // For example, ["A", null, "", "B"] encodes as "A,B", and an empty or null list gives "".
        StringBuilder encoded = new StringBuilder();
        if (ids != null) {
            for (String id : ids) {
                if (id == null || id.isEmpty()) {
                    continue;
                }
                if (encoded.length() > 0) {
                    encoded.append(',');
                }
                encoded.append(id);
            }
        }
        return encoded.toString();
    }

    /** @return the ids decided when a record was finished, or nothing while it is not finished. */
    public static Set<String> dueOf(AddOnCollectedData parent) {
        Set<String> ids = new LinkedHashSet<String>();
        // A draft parent yields nothing even if an earlier save stored ids, so no follow-on counts
        // as due before the parent is finished.
        if (parent == null || !parent.isCompleted() || parent.followOnsDue == null || parent.followOnsDue.isEmpty()) {
            return ids;
        }
        // The split keeps the encoded order, and the set drops repeated ids.
        ids.addAll(Arrays.asList(parent.followOnsDue.split(",")));
        return ids;
    }

    /** The state of every configured follow-on of a record, one row each, in form order. */
    public static List<FollowOnState> statesOf(AddOnCollectedData parent, List<FormFollowOn> followOns,
                                               List<AddOnCollectedData> collected, Forms forms) {
        List<FollowOnState> states = new ArrayList<FollowOnState>();
        if (parent == null) {
            return states;
        }
        Set<String> due = dueOf(parent);
        for (FormFollowOn link : FollowOnLinks.inOrder(followOns)) {
            // An existing child record outranks the due decision, so a record collected earlier
            // still shows as COLLECTED or DRAFT.
            AddOnCollectedData record = childOf(collected, link.formId);
            boolean isDue = due.contains(link.formId);
            String name = forms == null ? null : forms.nameOf(link.formId);
            // A blank or missing name falls back to the form id, so a row always has a label.
            if (name == null || name.trim().isEmpty()) {
                name = link.formId;
            }

            FollowOnState.State state;
            if (record != null) {
                state = record.isCompleted() ? FollowOnState.State.COLLECTED : FollowOnState.State.DRAFT;
            } else if (!isDue) {
                state = FollowOnState.State.NOT_DUE;
            } else if (forms != null && forms.canOpen(link.formId)) {
                state = FollowOnState.State.DUE_PENDING;
            } else {
                state = FollowOnState.State.DEFINITION_MISSING;
            }

            // Only a finished parent marks a child as no longer due, since dueOf gives nothing for
            // an unfinished one.
            boolean noLongerDue = record != null && parent.isCompleted() && !isDue;
            states.add(new FollowOnState(link, name, state, record, noLongerDue));
        }
        return states;
    }

    private static AddOnCollectedData childOf(List<AddOnCollectedData> collected, String formId) {
        if (collected == null) {
            return null;
        }
        for (AddOnCollectedData record : collected) {
            // Voided records are skipped, so a voided child leaves its follow-on as if nothing was
            // collected.
            if (record == null || record.formId == null || "VOIDED".equalsIgnoreCase(record.status)) {
                continue;
            }
            // The first match wins; any later record of the same form is not seen here.
            if (record.formId.equals(formId)) {
                return record;
            }
        }
        return null;
    }

    /** What finishing a record offers next, in form order. */
    public static List<Step> stepsAfterFinish(List<FollowOnState> states) {
        List<Step> steps = new ArrayList<Step>();
        if (states == null) {
            return steps;
        }
        for (FollowOnState state : states) {
            // Rows that are no longer due produce no step even when their record could still be
            // edited.
            if (state.noLongerDue) {
                continue;
            }
            switch (state.state) {
                case DUE_PENDING:
                    steps.add(new Step(Action.OPEN, state));
                    break;
                case DRAFT:
                    // A draft or collected child that cannot be edited offers no step.
                    if (state.record.isEditable()) {
                        steps.add(new Step(Action.CONTINUE, state));
                    }
                    break;
                case COLLECTED:
                    if (state.record.isEditable()) {
                        steps.add(new Step(Action.OFFER_EDIT, state));
                    }
                    break;
                case DEFINITION_MISSING:
                    steps.add(new Step(Action.REPORT_MISSING, state));
                    break;
                default:
                    break;
            }
        }
        return steps;
    }

    /** The follow-ons which block finishing the visit. */
    public static List<FollowOnState> blockingFinishVisit(List<FollowOnState> states) {
        List<FollowOnState> blocking = new ArrayList<FollowOnState>();
        if (states == null) {
            return blocking;
        }
        for (FollowOnState state : states) {
            if (state.blocksFinishVisit()) {
                blocking.add(state);
            }
        }
        return blocking;
    }

    /** What is known about the forms a follow-on may point at. */
    public interface Forms {
        String nameOf(String formId);

        /** Whether the form definition exists and may be opened. */
        boolean canOpen(String formId);
    }

    /** One step the collection flow must offer. */
    public static final class Step {
        public final Action action;
        public final FollowOnState state;

        Step(Action action, FollowOnState state) {
            this.action = action;
            this.state = state;
        }

        @Override
        public String toString() {
            return action + " " + state.link.formId;
        }
    }

    /** How a follow-on record is reached. */
    public enum Action {
        /** Offer to collect the due form now. */
        OPEN,

        /** Finish the draft that already exists. */
        CONTINUE,

        /** Offer an optional edit of the collected follow-on. */
        OFFER_EDIT,

        /** Report that the form definition is missing. */
        REPORT_MISSING
    }
}
