package org.zendazo.hds.explorer.main.hdsforms.pregnancy;

import java.util.Collection;

import org.zendazo.hds.explorer.data.status.OpenPregnancies;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;

/**
 * Logic for the Lost-to-Follow-Up form: picks the pregnancy to close, marks it
 * LOST_TRACK and can reopen it again.
 */
public final class LostToFollowUp {

    /** The saved-state key for the pregnancy being closed. */
    public static final String SAVED_STATE_KEY = "lostTrackPregnancyId";

    private LostToFollowUp() {
    }

    /**
     * The pregnancy to close: the mother's newest pregnancy, only while it is
     * still PREGNANT. Null when there is no mother id or no such pregnancy.
     */
    public static PregnancyRegistration toClose(Collection<PregnancyRegistration> openPregnancies,
                                                String motherId) {
        // A null mother id yields null before any lookup, so callers can pass the form's raw
        // value.
        if (motherId == null) {
            return null;
        }
        // Only the newest open pregnancy per mother is considered; an older PREGNANT record of the
        // same mother is never returned here.
        PregnancyRegistration pregnancy = OpenPregnancies.newestByMother(openPregnancies).get(motherId);
        return pregnancy != null && pregnancy.status == PregnancyStatus.PREGNANT ? pregnancy : null;
    }

    /**
     * Marks the pregnancy LOST_TRACK and flags its follow-up as completed.
     */
    public static void close(PregnancyRegistration pregnancy) {
        // Both fields change together; reopen undoes exactly these two assignments.
        pregnancy.status = PregnancyStatus.LOST_TRACK;
        pregnancy.summary_followup_completed = true;
    }

    /**
     * Reopens a pregnancy only while it is still LOST_TRACK: it goes back to
     * PREGNANT with its follow-up no longer completed.
     */
    public static void reopen(PregnancyRegistration pregnancy) {
        // A null pregnancy or any other status is left untouched, so a pregnancy that moved on
        // after closing is never reset to PREGNANT.
        if (pregnancy != null && pregnancy.status == PregnancyStatus.LOST_TRACK) {
            pregnancy.status = PregnancyStatus.PREGNANT;
            pregnancy.summary_followup_completed = false;
        }
    }
}
