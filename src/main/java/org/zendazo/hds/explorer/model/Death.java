/*
 * An ObjectBox entity in which memberCode and collectedId are unique, so putting a second Death
 * with an equal value in either fails, and visitCode is indexed. Integer and Boolean fields may be
 * null; DeathCursor then leaves them out of the record.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;

/**
 * The death of a member; one row per member.
 */
@Entity
public class Death {

    @Id
    public long id;

    @Unique
    public String memberCode;

    public Date deathDate;

    public Integer ageAtDeath;

    public Integer ageDaysAtDeath;

    public String deathCause;

    public String deathCauseOther;

    public String deathPlace;

    public String deathPlaceOther;

    public Boolean isPregOutcomeDeath;

    public boolean vaInterviewed;

    public boolean vaNoInformant;

    @Index
    public String visitCode;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;
}
