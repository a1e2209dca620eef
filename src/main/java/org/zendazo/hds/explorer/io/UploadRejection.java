package org.zendazo.hds.explorer.io;

import java.util.Locale;

import org.zendazo.hds.explorer.io.addon.AddOnSyncStatus;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData;

/**
 * What an upload failure means for a form, classified from its error flag and error class.
 */
public enum UploadRejection {

    /** No failure. */
    NONE,

    /** The server read the answers and rejected them (error class {@code ANSWER}). */
    ANSWER,

    /** The form was refused because one of its prerequisites had not reached the server yet. */
    DEPENDENCY,

    /** The form is held by the server ({@code CONFLICT}/{@code LATE_EVENT}). */
    HELD,

    /** A failure with a missing or unknown error class. */
    UNCLASSED;

    /**
     * Classifies a form from whether it failed and its error class. The error class is consulted
     * only when there is an error.
     */
    public static UploadRejection of(boolean error, String errorClass) {

        if (!error) return NONE;

        // The match ignores case and surrounding spaces, and a null error class becomes empty, so
        // " late_event " is HELD and null is UNCLASSED.
        final String errorClassValue = (errorClass == null) ? "" : errorClass.trim().toUpperCase(Locale.ROOT);

        switch (errorClassValue) {
            case "CONFLICT":
            case "LATE_EVENT":
                return HELD;
            case "DEPENDENCY":
                return DEPENDENCY;
            case "ANSWER":
                return ANSWER;
            default:
                return UNCLASSED;
        }
    }

    /** A core form: read from its {@code uploadedWithError}/{@code uploadedErrorClass}. */
    public static UploadRejection of(CoreCollectedData data) {
        // A null form counts as no failure, not as an unknown one.
        return data == null ? NONE : of(data.uploadedWithError, data.uploadedErrorClass);
    }

    /** An add-on: the same vocabulary read through the status its sync writes. */
    public static UploadRejection of(AddOnCollectedData data) {
        return data == null ? NONE : of(AddOnSyncStatus.isFailed(data.syncStatus), data.syncErrorClass);
    }

    /** A form that has just come back from the sync, read from the {@link UploadResponse} it produced. */
    public static UploadRejection of(UploadResponse response) {
        return response == null ? NONE : of(response.hasErrors(), response.getErrorClass());
    }

    /** Is there something for the worker to do about this form? */
    public boolean isWorkForTheWorker() {
        // HELD and DEPENDENCY need no action from the worker: the server holds the first and the
        // second is retried.
        return this == ANSWER || this == UNCLASSED;
    }

    /** The form is retried without anyone having to do anything. */
    public boolean isRetriedAutomatically() {
        return this == DEPENDENCY;
    }

    /** Counted among the errors of the summary. */
    public boolean countsAsError() {
        // DEPENDENCY is counted as not uploaded instead, so no form is ever counted in both.
        return this == ANSWER || this == UNCLASSED;
    }

    /** Counted among the forms not uploaded yet, not among the errors. */
    public boolean countsAsNotUploaded() {
        return this == DEPENDENCY;
    }

    /** Whether this rejection blocks the download. */
    public boolean blocksDownload() {
        // HELD is the only failure that lets the download go ahead.
        return this == ANSWER || this == DEPENDENCY || this == UNCLASSED;
    }
}
