/*
 * Plain stored record of a correction to a household's attributes, which ObjectBox keeps one
 * property per public field, with indexes on the visit and household codes. The four overrides
 * hand the id, collectedId and the recently-created flag and URI to code that works through
 * CoreEntity.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

/**
 * A correction of a household's registered attributes, tied to a visit.
 */
@Entity
public class HouseholdCorrection implements CoreEntity {

    /**
     * Holds 0 until the record is first put; HouseholdCorrectionCursor.put then writes the
     * assigned id back here.
     */
    @Id
    public long id;

    @Index
    public String visitCode;

    @Index
    public String householdCode;

    public String householdName;

    public String householdType;

    public String institutionType;

    public String institutionTypeOther;

    public String residence;

    public String cbhi;

    public String correctionReason;

    public String correctionReasonOther;

    /**
     * The unique index lets no two stored corrections share a collectedId, so a put that repeats
     * one is refused by the store.
     */
    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getCollectedId() {
        return collectedId;
    }

    @Override
    public boolean isRecentlyCreated() {
        return recentlyCreated;
    }

    @Override
    public String getRecentlyCreatedUri() {
        return recentlyCreatedUri;
    }
}
