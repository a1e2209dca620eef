/*
 * Holds one member update record stored by ObjectBox. It carries visit and member codes, a round
 * number, and current religion, schooling, occupation and phone answers. It also keeps their
 * previous values and the previous update round, plus CoreEntity accessors over id, collectedId
 * and the recently-created flag and URI.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class MemberUpdate implements CoreEntity {
    /**
     * Zero before the first put; MemberUpdateCursor.put writes the store-assigned id back here.
     */
    @Id
    public long id;

    public String visitCode;
    public String memberCode;

    /**
     * Boxed so it can be null, in which case the cursor skips the value instead of storing 0.
     */
    public Integer roundNumber;

    public String religionAnswer;
    public String otherReligion;
    public String religion;
    public String everattendedSchool;
    public String preSchool;
    public String eduStatus;
    public String education;
    public String occupation;
    public String otherOccupation;
    public String phonePrimary;
    public String phoneAlternative;

    //previous values
    public String previousReligion;
    public String previousEducation;
    public String previousOccupation;
    public String previousOtherOccupation;
    public String previousPhonePrimary;
    public String previousPhoneAlternative;

    public Integer previousMemberUpdateRound;

    public String collectedId;

    public boolean recentlyCreated;
    public String recentlyCreatedUri;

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
