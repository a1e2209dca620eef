package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

import java.util.Date;

/**
 * A core form saved as a draft during a visit, to be resumed later.
 */
@Entity
public class CoreFormDraft {

    @Id
    public long id;

    /**
     * Indexed so that drafts can be looked up by visit without reading every record.
     */
    @Index
    public long visitId;

    public String visitCode;

    public String householdCode;

    public String formId;

    public String subjectCode;

    public String subjectName;

    public String formFilename;

    public String formVersion;

    public String state;

    /**
     * A primitive, so a draft whose page was never set is stored with page 0.
     */
    public int page;

    public String startedBy;

    public Date createdDate;

    public Date updatedDate;
}
