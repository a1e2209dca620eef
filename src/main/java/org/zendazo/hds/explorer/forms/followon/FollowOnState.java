package org.zendazo.hds.explorer.forms.followon;

import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.FormFollowOn;

public final class FollowOnState {

    public enum State {

        NOT_DUE,

        DUE_PENDING,

        COLLECTED,

        DRAFT,

        // Due, but the form definition is not on this tablet.
        DEFINITION_MISSING
    }

    public final FormFollowOn link;
    public final String formName;
    public final State state;

    // Existing record for the link, if any.
    public final AddOnCollectedData record;

    // A record exists but the link no longer applies to it.
    public final boolean noLongerDue;

    FollowOnState(FormFollowOn link, String formName, State state,
                  AddOnCollectedData record, boolean noLongerDue) {

        this.link = link;
        this.formName = formName;
        this.state = state;
        this.record = record;
        this.noLongerDue = noLongerDue;
    }

    public boolean isPending() {
        // A missing definition counts as pending but, unlike DUE_PENDING, does not block finishing
        // the visit.
        return state == State.DUE_PENDING || state == State.DEFINITION_MISSING;
    }

    public boolean blocksFinishVisit() {
        // Only required links that are due and still uncollected block finishing.
        return link.required && state == State.DUE_PENDING;
    }

    @Override
    public String toString() {
        return link.formId + ": " + state + (noLongerDue ? " (no longer due)" : "");
    }
}
