/*
 * An indexed ObjectBox entity for one household member's relationship to the household head, with
 * enum fields that converters store as Strings.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.HeadRelationshipEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.HeadRelationshipStartTypeConverter;
import org.zendazo.hds.explorer.model.converters.HeadRelationshipTypeConverter;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;

/**
 * A member's relationship to the head of a household over a period.
 */
@Entity
public class HeadRelationship {

    @Id
    public long id;

    @Index
    public String householdCode;

    @Index
    public String memberCode;

    @Index
    public String headCode;

    /**
     * Stored as a String through HeadRelationshipTypeConverter, and the index is built on that
     * String.
     */
    @Index
    @Convert(converter = HeadRelationshipTypeConverter.class, dbType = String.class)
    public HeadRelationshipType relationshipType;

    @Index
    @Convert(converter = HeadRelationshipStartTypeConverter.class, dbType = String.class)
    public HeadRelationshipStartType startType;

    /**
     * The cursor writes this as milliseconds from Date.getTime; a null date is left out of the
     * record.
     */
    @Index
    public Date startDate;

    @Index
    @Convert(converter = HeadRelationshipEndTypeConverter.class, dbType = String.class)
    public HeadRelationshipEndType endType;

    @Index
    public Date endDate;

    /**
     * Unique, so a put that repeats a non-null collectedId already held by another record fails.
     */
    @Unique
    public String collectedId;

    /**
     * A primitive, so it is always written: false is stored as 0.
     */
    public boolean recentlyCreated;

    public String recentlyCreatedUri;
}
