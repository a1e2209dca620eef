/*
 * Turns the follow-on states of a parent record into display rows, each with a status, the action
 * offered and a mark for how it looks. of chooses the status and action from the state's existing
 * record or, when there is none, from its State. shows tells whether a record already appears in a
 * list of rows.
 */
package org.zendazo.hds.explorer.forms.followon;

import java.util.ArrayList;
import java.util.List;

import org.zendazo.hds.explorer.model.AddOnCollectedData;

// One displayed row of the follow-on panel.
public final class FollowOnRow {

    public enum Status {DUE, DRAFT, COLLECTED, NO_LONGER_APPLIES, NOT_ON_TABLET}

    public enum Action {COLLECT, CONTINUE, EDIT, VIEW, EXPLAIN}

    public enum Mark {DONE, PENDING, MUTED}

    public final AddOnCollectedData parent;
    public final FollowOnState state;
    public final String formId;
    public final String formName;
    public final Status status;
    public final Action action;
    public final boolean required;

    private FollowOnRow(AddOnCollectedData parent, FollowOnState state, Status status, Action action) {
        this.parent = parent;
        this.state = state;
        // state and its link must both be non-null, since both are read here.
        this.formId = state.link.formId;
        this.formName = state.formName;
        this.status = status;
        this.action = action;
        // True only while the link is required and the state is DUE_PENDING, as blocksFinishVisit
        // defines.
        this.required = state.blocksFinishVisit();
    }

    public Mark mark() {
        switch (status) {
            case COLLECTED: return Mark.DONE;
            case DUE:
            case DRAFT: return Mark.PENDING;
            // NO_LONGER_APPLIES and NOT_ON_TABLET rows are muted.
            default: return Mark.MUTED;
        }
    }

    public AddOnCollectedData record() {
        return state.record;
    }

    public static List<FollowOnRow> of(AddOnCollectedData parent, List<FollowOnState> states) {
        List<FollowOnRow> rows = new ArrayList<FollowOnRow>();

        if (states == null) {
            return rows;
        }

        for (FollowOnState item : states) {
            if (item == null) {
                continue;
            }

            // An existing record decides the row whatever the state: a draft gets continue,
            // otherwise an editable record gets edit, and any other record gets view. noLongerDue
            // overrides the status but not the action.
            if (item.record != null) {
                Action action = item.record.isDraft() ? Action.CONTINUE
                        : item.record.isEditable() ? Action.EDIT : Action.VIEW;

                Status status = item.noLongerDue ? Status.NO_LONGER_APPLIES
                        : item.record.isDraft() ? Status.DRAFT : Status.COLLECTED;

                rows.add(new FollowOnRow(parent, item, status, action));
                continue;
            }

            // Without a record, only DUE_PENDING and DEFINITION_MISSING produce a row; every other
            // state shows nothing.
            if (item.state == FollowOnState.State.DUE_PENDING) {
                rows.add(new FollowOnRow(parent, item, Status.DUE, Action.COLLECT));
            } else if (item.state == FollowOnState.State.DEFINITION_MISSING) {
                // the form definition is not on this tablet: the row explains why
                rows.add(new FollowOnRow(parent, item, Status.NOT_ON_TABLET, Action.EXPLAIN));
            }
        }

        return rows;
    }

    // True when one of the rows holds the given record (same id and uuid).
    public static boolean shows(List<FollowOnRow> rows, AddOnCollectedData parent) {
        if (rows == null || parent == null) {
            return false;
        }

        for (FollowOnRow row : rows) {
            // Uuids are compared through same, which treats two nulls as equal.
            if (row.record() != null && row.record().id == parent.id
                    && same(row.record().uuid, parent.uuid)) {
                return true;
            }
        }

        return false;
    }

    private static boolean same(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public String toString() {
        return formId + ": " + status + (required ? " (required)" : "") + " -> " + action;
    }
}
