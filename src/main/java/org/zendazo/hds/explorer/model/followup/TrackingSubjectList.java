package org.zendazo.hds.explorer.model.followup;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

/**
 * One subject of a follow-up list, with the forms still to collect for it.
 */
@Entity
public class TrackingSubjectList {

    /** The subject types; the server may send them in any case. */
    public static final String TYPE_MEMBER = "member";
    public static final String TYPE_HOUSEHOLD = "household";
    public static final String TYPE_REGION = "region";

    @Id
    public long id;

    public int listId;

    /**
     * Indexed for looking up all subjects of one tracking list.
     */
    @Index
    public long trackingId;

    public String title;

    @Index
    public String forms;

    @Index
    public String subjectCode;

    /**
     * Compare with the TYPE_ constants ignoring case, since the server's case varies.
     */
    public String subjectType;

    @Index
    public String subjectForms;

    public String subjectVisitCode;

    public String subjectVisitUuid;

    /**
     * Boxed, so null means no rate was given, not zero.
     */
    public Double completionRate;

}
