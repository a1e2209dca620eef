/*
 * Stored record of a person standing in as head of a household, found through the indexed visit,
 * household and proxy-head codes, type, role and both dates. The three enum fields are written as
 * their converters' strings. collectedId is unique among stored proxy heads, and id stays 0 until
 * the first put.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ProxyHeadChangeReasonConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadRoleConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadTypeConverter;
import org.zendazo.hds.explorer.model.enums.ProxyHeadChangeReason;
import org.zendazo.hds.explorer.model.enums.ProxyHeadRole;
import org.zendazo.hds.explorer.model.enums.ProxyHeadType;

/**
 * A person who stands in for the head of a household over a period.
 */
@Entity
public class HouseholdProxyHead {

    @Id
    public long id;

    @Index
    public String visitCode;

    @Index
    public String householdCode;

    /**
     * The column holds the converter's string, so queries on this index compare those strings
     * rather than the enum constants.
     */
    @Index
    @Convert(converter = ProxyHeadTypeConverter.class, dbType = String.class)
    public ProxyHeadType proxyHeadType;

    @Index
    public String proxyHeadCode;

    public String proxyHeadName;

    @Index
    @Convert(converter = ProxyHeadRoleConverter.class, dbType = String.class)
    public ProxyHeadRole proxyHeadRole;

    @Index
    public Date startDate;

    @Index
    public Date endDate;

    @Convert(converter = ProxyHeadChangeReasonConverter.class, dbType = String.class)
    public ProxyHeadChangeReason reason;

    public String reasonOther;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;
}
