/*
 * Declares the stored Visit entity for ObjectBox as plain public fields. Enum answers are saved as
 * strings through converters, and the non-visited members are saved as one joined string. Each
 * event flag is paired with a count.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;
import java.util.Set;

import org.zendazo.hds.explorer.model.converters.NoVisitReasonConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;
import org.zendazo.hds.explorer.model.converters.VisitLocationItemConverter;
import org.zendazo.hds.explorer.model.converters.VisitReasonConverter;
import org.zendazo.hds.explorer.model.enums.NoVisitReason;
import org.zendazo.hds.explorer.model.enums.VisitLocationItem;
import org.zendazo.hds.explorer.model.enums.VisitReason;

/**
 * A visit to a household, with who answered and what happened since the last one.
 */
@Entity
public class Visit {

    /**
     * Stays 0 until the first put assigns an id.
     */
    @Id
    public long id;

    @Index
    public String prefixCode;

    /**
     * Unique, so a put with a visit code that is already stored fails. prefixCode above is only
     * indexed and may repeat.
     */
    @Unique
    public String code;

    /**
     * Indexed so all visits of one household can be found through the index.
     */
    @Index
    public String householdCode;

    public Date visitDate;

    @Convert(converter = VisitReasonConverter.class, dbType = String.class)
    public VisitReason visitReason;

    public String otherReason;

    /**
     * Boxed Boolean, so an unanswered question can stay null, unlike the primitive finished and
     * recentlyCreated.
     */
    public Boolean visitPossible;

    /**
     * Shares NoVisitReasonConverter with firstAttemptReason, so both take values from the same
     * enum.
     */
    @Convert(converter = NoVisitReasonConverter.class, dbType = String.class)
    public NoVisitReason visitNotPossibleReason;

    public String otherReasonnot;

    public Date firstAttemptDate;

    @Convert(converter = NoVisitReasonConverter.class, dbType = String.class)
    public NoVisitReason firstAttemptReason;

    public String firstAttemptReasonOther;

    @Convert(converter = VisitLocationItemConverter.class, dbType = String.class)
    public VisitLocationItem visitLocation;

    public String visitLocationOther;

    public Integer roundNumber;

    public Boolean residentInhh;

    public String respondentRelation;

    @Index
    public String respondentCode;

    public String nameRespondent;

    public Boolean needInterpreter;

    public String nameInterpreter;

    /**
     * The GPS readings are boxed Doubles, so each one can be left null.
     */
    public Double gpsAccuracy;

    public Double gpsAltitude;

    public Double gpsLatitude;

    public Double gpsLongitude;

    public Double gpsDistance;

    public String gpsDistanceReason;

    /**
     * Each event flag is followed by its count. Both are boxed, and nothing here ties one value to
     * the other.
     */
    public Boolean eventDeath;

    public Integer eventDeathCount;

    public Boolean eventPregnancyOutcome;

    public Integer eventPregnancyOutcomeCount;

    public Boolean eventPregnancyObservation;

    public Integer eventPregnancyObservationCount;

    public Boolean eventMovedIn;

    public Integer eventMovedInCount;

    public Boolean eventMovedOut;

    public Integer eventMovedOutCount;

    public Boolean eventIllness;

    public Integer eventIllnessCount;

    /**
     * Saved in one String column through StringCollectionConverter.
     */
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> nonVisitedMembers;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public boolean finished;

    public String recentlyCreatedUri;
}
