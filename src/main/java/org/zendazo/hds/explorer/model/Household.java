/*
 * An ObjectBox entity for a household, with String codes for its head and proxy head, enum fields
 * stored through converters, eight hierarchy levels and a set of module codes. The helper methods
 * derive whether it has ended, whether its status is shown and which label to use.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.zendazo.hds.explorer.model.converters.HouseholdInstitutionTypeConverter;
import org.zendazo.hds.explorer.model.converters.HouseholdStatusConverter;
import org.zendazo.hds.explorer.model.converters.HouseholdTypeConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadRoleConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadTypeConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;
import org.zendazo.hds.explorer.model.enums.HouseholdInstitutionType;
import org.zendazo.hds.explorer.model.enums.HouseholdStatus;
import org.zendazo.hds.explorer.model.enums.HouseholdType;
import org.zendazo.hds.explorer.model.enums.ProxyHeadRole;
import org.zendazo.hds.explorer.model.enums.ProxyHeadType;

/**
 * A household of the site, with its head, its place in the area hierarchy and its modules.
 */
@Entity
public class Household implements Serializable {

    @Id
    public long id;

    @Index
    public String prefixCode;

    /**
     * Unique, so two households cannot hold the same non-null code.
     */
    @Unique
    public String code;

    @Index
    public String region;

    @Index
    public String location;

    @Convert(converter = HouseholdTypeConverter.class, dbType = String.class)
    public HouseholdType type;

    @Convert(converter = HouseholdInstitutionTypeConverter.class, dbType = String.class)
    public HouseholdInstitutionType institutionType;

    public String institutionTypeOther;

    public String name;

    @Index
    public String headCode;

    public String headName;

    @Convert(converter = ProxyHeadTypeConverter.class, dbType = String.class)
    public ProxyHeadType proxyHeadType;

    @Index
    public String proxyHeadCode;

    public String proxyHeadName;

    @Convert(converter = ProxyHeadRoleConverter.class, dbType = String.class)
    public ProxyHeadRole proxyHeadRole;

    /**
     * Eight separate hierarchy columns, hierarchy1 to hierarchy8, one for each level.
     */
    public String hierarchy1;

    public String hierarchy2;

    public String hierarchy3;

    public String hierarchy4;

    public String hierarchy5;

    public String hierarchy6;

    public String hierarchy7;

    public String hierarchy8;

    public String residence;

    public String cbhi;

    @Convert(converter = HouseholdStatusConverter.class, dbType = String.class)
    public HouseholdStatus status;

    public Date endDate;

    /**
     * Boxed, so it can stay null.
     */
    public Integer firstVisitRound;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;

    public boolean shareable;

    public boolean preRegistered;

    public boolean preRegistrationSent;

    /**
     * The Set is stored as one String through StringCollectionConverter, and the index is built on
     * that String.
     */
    @Index
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> modules;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadName() {
        return headName;
    }

    public boolean isRecentlyCreated() {
        return recentlyCreated;
    }

    /** A household ends when its last resident leaves; the end date is cleared if one returns. */
    public boolean hasEnded() {
        // Only endDate decides this; the status field plays no part.
        return endDate != null;
    }

    /** Whether the status is worth a badge: an occupied house is the normal case and shows none. */
    public boolean isDisplayableStatus() {
        // A null status also gives false, so no badge is shown.
        return status != null && status != HouseholdStatus.HOUSE_OCCUPIED;
    }

    public String nameOrCode() {
        // Uses the static helper so the same rule serves callers that hold only a code and a name.
        return nameOrCode(code, name);
    }

    /** The name, or the code when the name is blank. */
    public static String nameOrCode(String code, String name) {
        // A name of spaces trims to empty, so for name "  " and code "ABC001" it returns "ABC001";
        // a non-blank name is returned as it is, untrimmed.
        return name == null || name.trim().isEmpty() ? code : name;
    }
}
