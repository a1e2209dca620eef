/*
 * A storable record of a test form submission with its form details, household, member, user,
 * dates and status text. It has checks on that status, and toString gives a short label.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public class TestCollectedData {
    @Id
    public long id;
    public Date createdDate;
    public String status;
    public String formId;
    public String formVersion;
    public String formName;
    public String formFilename;
    public String uuid;
    public String householdCode;
    public String memberCode;
    public String username;
    public Date completedDate;
    public Date sentDate;
    public String sendError;

    /**
     * The match is case-insensitive, and a null status makes both this and isDraft false.
     */
    public boolean isCompleted() {
        return "COMPLETED".equalsIgnoreCase(this.status);
    }

    public boolean isDraft() {
        return "DRAFT".equalsIgnoreCase(this.status);
    }

    /**
     * True for a completed record that has no sentDate, whatever sendError holds.
     */
    public boolean isToSend() {
        return isCompleted() && sentDate == null;
    }

    @Override
    public String toString() {
        return formId +" v"+formVersion+"/"+memberCode+" (test, "+status+")";
    }
}
