package org.zendazo.hds.explorer.io.addon;

import java.util.List;

/** The server's answers to the observations of one upload, in the order received. */
public class AddOnObservationResults {

    private final List<AddOnObservationResult> results;

    public AddOnObservationResults(List<AddOnObservationResult> results) {
        this.results = results;
    }

    /** The answer for the record; the last one when it was sent again, null when unanswered. */
    public AddOnObservationResult get(String uuid) {
        // Keeps scanning past a match so a uuid answered twice yields its last answer; a null uuid
        // never matches.
        AddOnObservationResult found = null;
        for (AddOnObservationResult result : results) {
            if (result.uuid != null && result.uuid.equals(uuid)) found = result;
        }
        return found;
    }

    /**
     * The list passed to the constructor itself, so changes to either show in the other.
     */
    public List<AddOnObservationResult> all() {
        return results;
    }
}
