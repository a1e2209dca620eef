package org.zendazo.hds.explorer.model;

import java.util.Date;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * Every field is persisted, including recentlyCreated and recentlyCreatedUri.
 */
@Entity
public class HouseholdRelocation implements CoreEntity {

    /**
     * Assigned by ObjectBox on put; 0 means not yet stored, and the cursor writes the new id back
     * here.
     */
    @Id
    public long id;
    public String visitCode;
    public String householdCode;
    public String originLocationId;

    public String relocationDestination;
    public String destinationLocationId;
    public String destinationHouseholdId; //in case is an existing household

    public boolean wholeHousehold;
    public String headCode;             //in case is a partial household only a member
    public String headName;

    /**
     * A null date is not written; the put cursor passes 0 as the property id when it is null.
     */
    public Date relocationDate;
    public String relocationReason;

    public String collectedId;
    /**
     * Persisted by ObjectBox; the put cursor stores it as 1 or 0 like wholeHousehold.
     */
    public boolean recentlyCreated; //special case, check if this observation is a recently created. It will be filtered when uploading to the server
    public String recentlyCreatedUri; //keep the field.getUri() that was generated when this was created

    public HouseholdRelocation() {

    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getCollectedId() {
        return this.collectedId;
    }

    @Override
    public boolean isRecentlyCreated() {
        return recentlyCreated;
    }

    @Override
    public String getRecentlyCreatedUri() {
        return this.recentlyCreatedUri;
    }

}
