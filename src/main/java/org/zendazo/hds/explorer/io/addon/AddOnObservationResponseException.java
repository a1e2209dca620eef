package org.zendazo.hds.explorer.io.addon;

/** The server's reply to an observations upload could not be read. */
public class AddOnObservationResponseException extends Exception {

    /**
     * This is a checked exception, so every caller must decide what an unreadable reply means.
     */
    public AddOnObservationResponseException(String message) {
        super(message);
    }
}
