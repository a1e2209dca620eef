/*
 * Declares a stored ObjectBox entity. Its public fields become columns, and enum fields pass
 * through converters to strings. childs is filled from the PregnancyVisitChild rows that point
 * back to this visit.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Backlink;
import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;
import io.objectbox.relation.ToMany;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.BirthPlaceConverter;
import org.zendazo.hds.explorer.model.converters.BreastFeedingStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyVisitTypeConverter;
import org.zendazo.hds.explorer.model.enums.BirthPlace;
import org.zendazo.hds.explorer.model.enums.BreastFeedingStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;

/**
 * A follow-up visit to a pregnant woman, before or after the delivery.
 */
@Entity
public class PregnancyVisit {

    /**
     * Stays 0 until the first put, when the store assigns the id.
     */
    @Id
    public long id;

    @Index
    public String code;

    @Index
    public String visitCode;

    /**
     * motherCode is indexed like the two codes above, so all visits of one mother can be found
     * through an index lookup.
     */
    @Index
    public String motherCode;

    /**
     * Stored as a String via PregnancyStatusConverter, so the enum value itself never reaches the
     * database.
     */
    @Convert(converter = PregnancyStatusConverter.class, dbType = String.class)
    public PregnancyStatus status;

    /**
     * Boxed types such as Integer and Boolean can hold null, unlike the primitive recentlyCreated
     * below.
     */
    public Integer visitNumber;

    @Convert(converter = PregnancyVisitTypeConverter.class, dbType = String.class)
    public PregnancyVisitType visitType;

    public Date visitDate;

    public Integer weeksGestation;

    public Boolean prenatalCareReceived;

    public Boolean hasBirthPlan;

    @Convert(converter = BirthPlaceConverter.class, dbType = String.class)
    public BirthPlace expectedBirthPlace;

    public Boolean postpartumComplications;

    public String postpartumComplicationDetails;

    @Convert(converter = BreastFeedingStatusConverter.class, dbType = String.class)
    public BreastFeedingStatus breastfeedingStatus;

    public Boolean resumedDailyActivities;

    public Boolean attendedPostpartumCheckup;

    /**
     * Unique: putting a second visit with an equal collectedId fails with a unique violation.
     */
    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;

    /**
     * A backlink stores nothing on this side. Its contents are the PregnancyVisitChild rows whose
     * visit relation targets this visit, and passing this ties each list to its owner object.
     */
    @Backlink(to = "visit")
    public ToMany<PregnancyVisitChild> childs = new ToMany<>(this, PregnancyVisit_.childs);

    /** Set by the cursor on put and get, so the children can be loaded. */
    transient BoxStore __boxStore;
}
