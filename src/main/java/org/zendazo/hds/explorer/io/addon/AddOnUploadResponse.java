/*
 * Holds the outcome of one add-on upload as immutable counts, built only through the static
 * factories: an empty run, a transport failure that never reached the server, or an applied answer
 * with either a plain rejected count or a rejection tally. When a tally is given, its total
 * becomes the rejected count and its getters split that count into errors, waiting and held rows;
 * without one, every rejection counts as an error.
 */
package org.zendazo.hds.explorer.io.addon;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of an add-on upload.
 */
public class AddOnUploadResponse {
    private final boolean reachedServer;
    private final String transportError;
    private final int accepted;
    private final int rejected;
    private final int unanswered;
    private final List<String> failureLines;
    /** Non-null only when the answer came with a rejection tally. */
    private final AddOnRejectionTally tally;

    private AddOnUploadResponse(boolean reachedServer,
                                String transportError,
                                int accepted,
                                int rejected,
                                int unanswered,
                                List<String> failureLines,
                                AddOnRejectionTally tally) {
        this.reachedServer = reachedServer;
        this.transportError = transportError;
        this.accepted = accepted;
        this.rejected = rejected;
        this.unanswered = unanswered;
        // Copies the caller's list so later changes to it do not alter this response; a null list
        // becomes an empty one.
        this.failureLines = failureLines == null ? new ArrayList<String>() : new ArrayList<String>(failureLines);
        this.tally = tally;
    }

    public static AddOnUploadResponse nothingToUpload() {
        return new AddOnUploadResponse(true, null, 0, 0, 0, null, null);
    }

    public static AddOnUploadResponse transportFailure(String transportError, int unanswered) {
        return new AddOnUploadResponse(false, transportError, 0, 0, unanswered, null, null);
    }

    public static AddOnUploadResponse applied(int accepted,
                                              int rejected,
                                              int unanswered,
                                              List<String> failureLines) {
        return new AddOnUploadResponse(true, null, accepted, rejected, unanswered, failureLines, null);
    }

    public static AddOnUploadResponse applied(int accepted,
                                              AddOnRejectionTally tally,
                                              int unanswered,
                                              List<String> failureLines) {
        // Rejected is the tally's total, so getRejected and getTotal also include waiting and held
        // rows; the tally must not be null here.
        return new AddOnUploadResponse(true, null, accepted, tally.getTotal(), unanswered, failureLines, tally);
    }

    public boolean reachedServer() {
        return reachedServer;
    }

    public String getTransportError() {
        return transportError;
    }

    public int getAccepted() {
        return accepted;
    }

    public int getRejected() {
        return rejected;
    }

    public int getWithErrors() {
        return tally == null ? rejected : tally.getWithErrors();
    }

    public int getWaiting() {
        return tally == null ? 0 : tally.getWaiting();
    }

    public int getHeld() {
        return tally == null ? 0 : tally.getHeld();
    }

    public int getUnanswered() {
        return unanswered;
    }

    public int getTotal() {
        // Sums every row, e.g. 5 accepted, 2 rejected and 1 unanswered give 8; a transport failure
        // counts only unanswered rows.
        return accepted + rejected + unanswered;
    }

    public boolean hasFailures() {
        // True for a transport failure even with zero unanswered rows, since reachedServer is
        // false; nothingToUpload reports no failures.
        return rejected > 0 || unanswered > 0 || !reachedServer;
    }
}
