/*
 * Declares a stored ObjectBox entity that links a region code to a head code, with start and end
 * types and dates. Most fields are indexed for lookups by region, head or period.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.RegionHeadEndTypeConverter;
import org.zendazo.hds.explorer.model.converters.RegionHeadStartTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadEndType;
import org.zendazo.hds.explorer.model.enums.temporal.RegionHeadStartType;

/**
 * The head of a region over a period.
 */
@Entity
public class RegionHeadRelationship {

    @Id
    public long id;

    @Index
    public String regionCode;

    @Index
    public String headCode;

    /**
     * Primitive long, so it holds 0 unless it is set.
     */
    @Index
    public long oldHeadId;

    public long oldHeadRelationshipId;

    @Index
    @Convert(converter = RegionHeadStartTypeConverter.class, dbType = String.class)
    public RegionHeadStartType startType;

    @Index
    public Date startDate;

    /**
     * Stored as a String through RegionHeadEndTypeConverter and indexed on that string.
     */
    @Index
    @Convert(converter = RegionHeadEndTypeConverter.class, dbType = String.class)
    public RegionHeadEndType endType;

    @Index
    public Date endDate;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;
}
