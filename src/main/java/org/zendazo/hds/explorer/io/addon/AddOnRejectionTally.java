package org.zendazo.hds.explorer.io.addon;

import org.zendazo.hds.explorer.io.UploadRejection;

/** Counts an upload's refused add-on records by what they mean for the worker. */
public class AddOnRejectionTally {

    private int withErrors;
    private int waiting;
    private int held;

    /** Counts one refusal by its class; a null class is a failure with errors. */
    public void add(String rejectionClass) {
        UploadRejection rejection = UploadRejection.of(true, rejectionClass);
        // Only HELD and DEPENDENCY have their own counts; every other kind, whatever of() returns
        // for a null class included, counts as with errors.
        if (rejection == UploadRejection.HELD) held++;
        else if (rejection == UploadRejection.DEPENDENCY) waiting++;
        else withErrors++;
    }

    public int getTotal() {
        // Each add raises exactly one count, so this is the number of add calls.
        return withErrors + waiting + held;
    }

    public int getWithErrors() {
        return withErrors;
    }

    public int getWaiting() {
        return waiting;
    }

    public int getHeld() {
        return held;
    }
}
