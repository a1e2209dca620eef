package org.zendazo.hds.explorer.main.details;

import java.util.Date;

import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.model.CoreCollectedData;

/**
 * The steps, in order, for closing a finished visit, and marking already accepted data to be
 * uploaded again.
 */
public final class VisitClosing {

    private VisitClosing() {}

    /**
     * The saved visit form the closing steps work on.
     */
    public interface SavedVisitForm {

        /** Records that members were not visited. */
        boolean recordNotVisited();

        /** Marks the visit as not visited, with the given reason. */
        boolean markNotVisited(String reason);

        /** Writes the visit's end timestamp. */
        boolean writeEndTimestamp();

        /** Queues the visit to be uploaded again. */
        void uploadAgain();
    }

    /**
     * Closes the visit: records the not-visited reason when there is one, writes the end
     * timestamp, then queues the upload.
     *
     * @param notVisitedReason the not-visited reason, or null when there is none
     * @return false when a step failed (nothing is uploaded then)
     */
    public static boolean save(SavedVisitForm form, String notVisitedReason) {
        // The not-visited steps run only with a reason; recording comes before marking.
        if (notVisitedReason != null) {
            if (!form.recordNotVisited()) return false;

            if (!form.markNotVisited(notVisitedReason)) return false;
        }
        // The end timestamp is written after the not-visited steps, and a failure stops before any
        // upload.
        if (!form.writeEndTimestamp()) return false;
        form.uploadAgain();
        return true;
    }

    /**
     * Marks accepted data as not uploaded, so it is sent again.
     *
     * @return whether the record was changed and must be saved
     */
    public static boolean owedAgain(CoreCollectedData received) {
        // Only accepted data is reset; anything else is left as is and need not be saved.
        if (received == null || !CoreUploadStatus.isAccepted(received)) return false;

        received.uploaded = false;
        received.updatedDate = new java.util.Date();
        return true;
    }
}
