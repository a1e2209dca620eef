package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.util.Date;

@Entity
public class MemberIdChange {

    // code to be replaced
    public String oldCode;
    public String newCode;
    public String memberName;

    public String takenBy;              // Data collector that extracted the ID

    public String collectedId;

    public Date changedDate;            // date of entry

    public String replacements;         // items on other entities that need to be replaced
    public String files;                // locations of local files that contain the oldCode information (media files)
    public boolean filesPending;        // files still need to be sent

    public String acceptedUnderOldCode;     // the updated data exists, but located at old code

    /**
     * Set by the store on put. MemberIdChangeCursor.put copies the assigned value back into this
     * field.
     */
    @Id
    public long id;
}
