/*
 * Holds one correction to a member's details. It is stored through MemberCorrectionCursor and
 * described by MemberCorrection_, and the CoreEntity getters return the matching fields.
 */
package org.zendazo.hds.explorer.model;

import java.util.Date;

import org.zendazo.hds.explorer.model.enums.Gender;

public class MemberCorrection implements CoreEntity {

    /**
     * The value is 0 until MemberCorrectionCursor.put stores the object and writes the assigned id
     * back.
     */
    public long id;

    public String visitCode;
    public String memberCode;
    public String firstName;
    public String middleName;
    public String lastName;
    /**
     * Stored as a string via GenderConverter, while dob is stored as epoch milliseconds.
     */
    public Gender gender;
    public Date dob;
    public String fatherCode;
    public String fatherName;
    public String motherCode;
    public String motherName;
    public String correctionReason;
    public String correctionReasonOther;
    public String collectedId;
    public String recentlyCreatedUri;
    public boolean recentlyCreated;

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public String getCollectedId() {
        return this.collectedId;
    }

    @Override
    public boolean isRecentlyCreated() {
        return this.recentlyCreated;
    }

    @Override
    public String getRecentlyCreatedUri() {
        return this.recentlyCreatedUri;
    }
}
