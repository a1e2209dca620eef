/*
 * Stored record of a relationship between the members coded memberA_code and memberB_code, with
 * its start and end status and dates, all indexed for lookups. Both statuses are stored as their
 * converters' strings, and collectedId is unique among stored records.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.MaritalEndStatusConverter;
import org.zendazo.hds.explorer.model.converters.MaritalStartStatusConverter;
import org.zendazo.hds.explorer.model.enums.MaritalEndStatus;
import org.zendazo.hds.explorer.model.enums.MaritalStartStatus;

/**
 * A marital relationship between two members over a period.
 */
@Entity
public class MaritalRelationship {

    @Id
    public long id;

    @Index
    public String memberA_code;

    @Index
    public String memberB_code;

    /**
     * Boxed, so null is a third value apart from true and false; unboxing a null here throws
     * NullPointerException.
     */
    public Boolean isPolygamic;

    public String polygamicId;

    @Index
    @Convert(converter = MaritalStartStatusConverter.class, dbType = String.class)
    public MaritalStartStatus startStatus;

    @Index
    public Date startDate;

    @Index
    @Convert(converter = MaritalEndStatusConverter.class, dbType = String.class)
    public MaritalEndStatus endStatus;

    @Index
    public Date endDate;

    @Index
    public String visitCode;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;
}
