package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Add On Collected Data info to be stored in the database
 */
@Entity
public class AddOnCollectedData implements Serializable {
    /**
     * ObjectBox assigns the id on first put when it is zero; the put writes the assigned id back
     * into this field.
     */
    public @Id
    long id;

    public String uuid;

    public String formId;

    public String parentUuid;

    public String followOnsDue;

    public String formVersion;

    public String visitCode;

    public String householdCode;

    public String memberCode;

    public String followUpEntry;

    public String status;

    public String syncStatus;

    public String syncError;

    public String syncErrorClass;

    public String returnNote;

    public String returnedAt;

    /** When true, the record is not editable on this tablet. */
    public boolean returnedNotHere;

    public String formFilename;

    public Date createdDate;

    public Date updatedDate;

    public Date completedDate;

    public Date uploadedDate;

    public String collectedBy;

    public String startedBy;

    public String deviceId;

    public boolean supervised;

    public String supervisedBy;

    /** Media files referenced by the data */
    public List<String> mediaFiles = new ArrayList<>();

    public String mediaNotSent;

    // --- status helpers ---

    public boolean isCompleted() {
        // Status checks ignore case, so "completed" and "Completed" both count; a null status is
        // never completed, draft or synced.
        return "COMPLETED".equalsIgnoreCase(status);
    }

    public boolean isDraft() {
        return "DRAFT".equalsIgnoreCase(status);
    }

    public boolean isSynced() {
        return "SYNCED".equalsIgnoreCase(syncStatus);
    }

    /**
     * True if this record is neither synced nor flagged as returned-not-here.
     */
    public boolean isEditable() {
        // Editable needs both conditions: a synced record and one returned to another tablet are
        // each read-only.
        return !isSynced() && !returnedNotHere;
    }

    @Override
    public String toString() {
        // Null fields print as "null" rather than failing, so this is safe to log for half-filled
        // records.
        return formId + "/" + memberCode + "@" + visitCode + " (" + status + ")";
    }
}
