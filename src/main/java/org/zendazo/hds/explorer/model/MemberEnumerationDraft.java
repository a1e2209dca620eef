/*
 * Plain ObjectBox entity holding a visit id and code, a household code, a form file name and
 * version, who started it, and created and updated dates, keyed by a long id.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.Serializable;
import java.util.Date;

@Entity
public class MemberEnumerationDraft implements Serializable {

    @Id
    public long id;

    public long visitId;

    public String visitCode;
    public String householdCode;
    public String formFilename;
    public String formVersion;
    public String startedBy;

    public Date createdDate;
    public Date updatedDate;
}
