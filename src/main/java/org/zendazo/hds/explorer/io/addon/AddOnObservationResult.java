package org.zendazo.hds.explorer.io.addon;

/** The server's answer to one uploaded observation: accepted, or refused with a class and a message. */
public class AddOnObservationResult {

    /**
     * Package-private so AddOnObservationResults.get can match answers to records by uuid.
     */
    final String uuid;
    private final boolean accepted;
    private final String rejectionClass;
    private final String code;
    private final String message;

    AddOnObservationResult(String uuid, boolean accepted, String rejectionClass, String code, String message) {
        this.uuid = uuid;
        this.accepted = accepted;
        this.rejectionClass = rejectionClass;
        this.code = code;
        this.message = message;
    }

    public boolean isAccepted() {
        return accepted;
    }

    /** The refusal as "message (error_code)", or the part the server gave. */
    public String getErrorText() {
        // With no code, the message alone, whatever it is, null included.
        if (code == null || code.isEmpty()) return message;
        // "Parent not found" with "parent_not_found" gives "Parent not found (parent_not_found)";
        // a code alone is returned as is.
        return message == null || message.isEmpty() ? code : message + " (" + code + ")";
    }

    public String getRejectionClass() {
        return rejectionClass;
    }
}
