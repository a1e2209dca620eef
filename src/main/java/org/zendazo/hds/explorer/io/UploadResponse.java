package org.zendazo.hds.explorer.io;

/**
 * The server's answer to one uploaded form: whether it refused it, and the class of the refusal
 * ("ANSWER", "DEPENDENCY", "CONFLICT", "LATE_EVENT", "ID_CLASH").
 */
public class UploadResponse {

    /** A member code the server already holds: the code, the code it offers instead and who holds it. */
    public static class IdClash {
        public String code;
        public String suggested;
        public String takenBy;
    }

    private boolean errors;
    private String errorClass;

    /** Whether the server refused the form. */
    public boolean hasErrors() {
        return errors;
    }

    /** The class of the refusal; null when the form was taken or the server gave none. */
    public String getErrorClass() {
        return errorClass;
    }
}
