/*
 * Maps a Visit entity onto ObjectBox's native storage so a box can write it inside a transaction.
 * The Factory builds one cursor per transaction and native cursor handle; getId reads the entity's
 * id, and put splits every persisted field into a fixed series of native collect calls on that
 * handle. Each call is given pairs of property id and value, where an id of 0 marks an unused or
 * null slot. The converter instances are the only per-cursor state, each turning one enum or set
 * field into a String before it is passed on.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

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
 * Cursor for "Visit".
 */
public final class VisitCursor extends Cursor<Visit> {
    /**
     * Lets the store create a VisitCursor for a given transaction and native cursor handle without
     * reflection; each call returns a new cursor bound to that transaction.
     */
    static final class Factory implements CursorFactory<Visit> {
        @Override
        public Cursor<Visit> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new VisitCursor(tx, cursor, boxStore);
        }
    }

    /**
     * Reads the id field of a Visit through the Visit_ metadata, so getId needs no reflection and
     * no knowledge of the entity's layout.
     */
    private static final Visit_.VisitIdGetter ID_GETTER = Visit_.__ID_GETTER;


    /**
     * One converter per converted property, so each property keeps its own instance even when two
     * share a type, as the two NoVisitReason fields below do.
     */
    private final VisitReasonConverter visitReasonConverter = new VisitReasonConverter();

    private final NoVisitReasonConverter visitNotPossibleReasonConverter = new NoVisitReasonConverter();

    private final NoVisitReasonConverter firstAttemptReasonConverter = new NoVisitReasonConverter();

    private final VisitLocationItemConverter visitLocationConverter = new VisitLocationItemConverter();

    /**
     * Turns the nonVisitedMembers set into the single String stored for it; it is only called when
     * the set is non-null.
     */
    private final StringCollectionConverter nonVisitedMembersConverter = new StringCollectionConverter();

    /**
     * Property ids are read once from the Visit_ metadata when the class loads; put passes them to
     * the native side to say which stored property each value belongs to.
     */
    private final static int __ID_prefixCode = Visit_.prefixCode.id;
    private final static int __ID_code = Visit_.code.id;
    private final static int __ID_householdCode = Visit_.householdCode.id;
    private final static int __ID_visitDate = Visit_.visitDate.id;
    private final static int __ID_visitReason = Visit_.visitReason.id;
    private final static int __ID_otherReason = Visit_.otherReason.id;
    private final static int __ID_visitPossible = Visit_.visitPossible.id;
    private final static int __ID_visitNotPossibleReason = Visit_.visitNotPossibleReason.id;
    private final static int __ID_otherReasonnot = Visit_.otherReasonnot.id;
    private final static int __ID_firstAttemptDate = Visit_.firstAttemptDate.id;
    private final static int __ID_firstAttemptReason = Visit_.firstAttemptReason.id;
    private final static int __ID_firstAttemptReasonOther = Visit_.firstAttemptReasonOther.id;
    private final static int __ID_visitLocation = Visit_.visitLocation.id;
    private final static int __ID_visitLocationOther = Visit_.visitLocationOther.id;
    private final static int __ID_roundNumber = Visit_.roundNumber.id;
    private final static int __ID_residentInhh = Visit_.residentInhh.id;
    private final static int __ID_respondentRelation = Visit_.respondentRelation.id;
    private final static int __ID_respondentCode = Visit_.respondentCode.id;
    private final static int __ID_nameRespondent = Visit_.nameRespondent.id;
    private final static int __ID_needInterpreter = Visit_.needInterpreter.id;
    private final static int __ID_nameInterpreter = Visit_.nameInterpreter.id;
    private final static int __ID_gpsAccuracy = Visit_.gpsAccuracy.id;
    private final static int __ID_gpsAltitude = Visit_.gpsAltitude.id;
    private final static int __ID_gpsLatitude = Visit_.gpsLatitude.id;
    private final static int __ID_gpsLongitude = Visit_.gpsLongitude.id;
    private final static int __ID_gpsDistance = Visit_.gpsDistance.id;
    private final static int __ID_gpsDistanceReason = Visit_.gpsDistanceReason.id;
    private final static int __ID_eventDeath = Visit_.eventDeath.id;
    private final static int __ID_eventDeathCount = Visit_.eventDeathCount.id;
    private final static int __ID_eventPregnancyOutcome = Visit_.eventPregnancyOutcome.id;
    private final static int __ID_eventPregnancyOutcomeCount = Visit_.eventPregnancyOutcomeCount.id;
    private final static int __ID_eventPregnancyObservation = Visit_.eventPregnancyObservation.id;
    private final static int __ID_eventPregnancyObservationCount = Visit_.eventPregnancyObservationCount.id;
    private final static int __ID_eventMovedIn = Visit_.eventMovedIn.id;
    private final static int __ID_eventMovedInCount = Visit_.eventMovedInCount.id;
    private final static int __ID_eventMovedOut = Visit_.eventMovedOut.id;
    private final static int __ID_eventMovedOutCount = Visit_.eventMovedOutCount.id;
    private final static int __ID_eventIllness = Visit_.eventIllness.id;
    private final static int __ID_eventIllnessCount = Visit_.eventIllnessCount.id;
    private final static int __ID_nonVisitedMembers = Visit_.nonVisitedMembers.id;
    private final static int __ID_collectedId = Visit_.collectedId.id;
    private final static int __ID_recentlyCreated = Visit_.recentlyCreated.id;
    private final static int __ID_finished = Visit_.finished.id;
    private final static int __ID_recentlyCreatedUri = Visit_.recentlyCreatedUri.id;

    /**
     * The cursor handle and transaction are passed to the base class, which owns them;
     * Visit_.__INSTANCE gives it the entity's property metadata.
     */
    public VisitCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Visit_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(Visit entity) {
        // An id of 0 is how ObjectBox marks an entity that has not been stored yet.
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(Visit entity) {
        // Each nullable field is paired with its property id only when non-null; otherwise the id
        // is 0, so the native side skips that slot and the property is stored as absent rather
        // than as an empty or default value.
        String prefixCode = entity.prefixCode;
        int __id2 = prefixCode != null ? __ID_prefixCode : 0;
        String code = entity.code;
        int __id3 = code != null ? __ID_code : 0;
        String householdCode = entity.householdCode;
        int __id4 = householdCode != null ? __ID_householdCode : 0;
        VisitReason visitReason = entity.visitReason;
        int __id5 = visitReason != null ? __ID_visitReason : 0;
        // The converter runs only when the id is non-zero, so a null enum is never handed to it
        // and simply gives a null String in a skipped slot.
        String visitReason_ = __id5 != 0 ? visitReasonConverter.convertToDatabaseValue(visitReason) : null;
        // PUT_FLAG_FIRST opens the object being assembled on this native cursor; the calls after
        // it pass flag 0 and add more properties to the same object, so this call must come first.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id2, prefixCode, __id3, code, __id4, householdCode, __id5, visitReason_);
        String otherReason = entity.otherReason;
        int __id6 = otherReason != null ? __ID_otherReason : 0;
        NoVisitReason visitNotPossibleReason = entity.visitNotPossibleReason;
        int __id7 = visitNotPossibleReason != null ? __ID_visitNotPossibleReason : 0;
        String visitNotPossibleReason_ = __id7 != 0 ? visitNotPossibleReasonConverter.convertToDatabaseValue(visitNotPossibleReason) : null;
        String otherReasonnot = entity.otherReasonnot;
        int __id8 = otherReasonnot != null ? __ID_otherReasonnot : 0;
        NoVisitReason firstAttemptReason = entity.firstAttemptReason;
        int __id9 = firstAttemptReason != null ? __ID_firstAttemptReason : 0;
        String firstAttemptReason_ = __id9 != 0 ? firstAttemptReasonConverter.convertToDatabaseValue(firstAttemptReason) : null;
        // A second batch of four String slots, taking the free-text reasons and the two
        // NoVisitReason values after conversion.
        collect400000(cursor, 0, 0,
                __id6, otherReason, __id7, visitNotPossibleReason_, __id8, otherReasonnot, __id9, firstAttemptReason_);

        String firstAttemptReasonOther = entity.firstAttemptReasonOther;
        int __id10 = firstAttemptReasonOther != null ? __ID_firstAttemptReasonOther : 0;
        VisitLocationItem visitLocation = entity.visitLocation;
        int __id11 = visitLocation != null ? __ID_visitLocation : 0;
        String visitLocation_ = __id11 != 0 ? visitLocationConverter.convertToDatabaseValue(visitLocation) : null;
        String visitLocationOther = entity.visitLocationOther;
        int __id12 = visitLocationOther != null ? __ID_visitLocationOther : 0;
        String respondentRelation = entity.respondentRelation;
        int __id13 = respondentRelation != null ? __ID_respondentRelation : 0;
        collect400000(cursor, 0, 0,
                __id10, firstAttemptReasonOther, __id11, visitLocation_, __id12, visitLocationOther, __id13, respondentRelation);
        String respondentCode = entity.respondentCode;
        int __id14 = respondentCode != null ? __ID_respondentCode : 0;
        String nameRespondent = entity.nameRespondent;
        int __id15 = nameRespondent != null ? __ID_nameRespondent : 0;
        String nameInterpreter = entity.nameInterpreter;
        int __id16 = nameInterpreter != null ? __ID_nameInterpreter : 0;
        String gpsDistanceReason = entity.gpsDistanceReason;
        int __id17 = gpsDistanceReason != null ? __ID_gpsDistanceReason : 0;
        collect400000(cursor, 0, 0,
                __id14, respondentCode, __id15, nameRespondent, __id16, nameInterpreter, __id17, gpsDistanceReason);
        Set<String> nonVisitedMembers = entity.nonVisitedMembers;
        int __id18 = nonVisitedMembers != null ? __ID_nonVisitedMembers : 0;
        // The set is stored as one String built by its converter; an empty set is non-null, so it
        // is still converted and written.
        String nonVisitedMembers_ = __id18 != 0 ? nonVisitedMembersConverter.convertToDatabaseValue(nonVisitedMembers) : null;
        String collectedId = entity.collectedId;
        int __id19 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id20 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Date visitDate = entity.visitDate;
        // Dates are sent as epoch milliseconds from getTime; for example a visitDate of 1000 ms
        // after the epoch is passed as 1000 with id __ID_visitDate, while a null date is sent as 0
        // with id 0 and so is ignored.
        int __id21 = visitDate != null ? __ID_visitDate : 0;
        Date firstAttemptDate = entity.firstAttemptDate;
        int __id22 = firstAttemptDate != null ? __ID_firstAttemptDate : 0;
        Integer roundNumber = entity.roundNumber;
        int __id23 = roundNumber != null ? __ID_roundNumber : 0;
        Integer eventDeathCount = entity.eventDeathCount;
        int __id24 = eventDeathCount != null ? __ID_eventDeathCount : 0;
        Integer eventPregnancyOutcomeCount = entity.eventPregnancyOutcomeCount;
        int __id25 = eventPregnancyOutcomeCount != null ? __ID_eventPregnancyOutcomeCount : 0;
        Integer eventPregnancyObservationCount = entity.eventPregnancyObservationCount;
        int __id26 = eventPregnancyObservationCount != null ? __ID_eventPregnancyObservationCount : 0;
        Double gpsAccuracy = entity.gpsAccuracy;
        int __id27 = gpsAccuracy != null ? __ID_gpsAccuracy : 0;
        // Fills three String slots, one unused byte-array slot (id 0, null), three long slots for
        // the two dates and roundNumber, three int slots for event counts, one unused float slot
        // and one double slot for gpsAccuracy. A null Integer sends 0 with id 0, so no zero count
        // is stored in its place.
        collect313311(cursor, 0, 0,
                __id18, nonVisitedMembers_, __id19, collectedId, __id20, recentlyCreatedUri, 0, null,
                __id21, visitDate != null ? visitDate.getTime() : 0, __id22, firstAttemptDate != null ? firstAttemptDate.getTime() : 0, __id23, roundNumber != null ? roundNumber : 0,
                __id24, eventDeathCount != null ? eventDeathCount : 0, __id25, eventPregnancyOutcomeCount != null ? eventPregnancyOutcomeCount : 0, __id26, eventPregnancyObservationCount != null ? eventPregnancyObservationCount : 0,
                0, 0, __id27, __id27 != 0 ? gpsAccuracy : 0);
        // These counts are read before the Boolean fields because they fill the integer slots of
        // the next collect313311 call.
        Integer eventMovedInCount = entity.eventMovedInCount;
        int __id39 = eventMovedInCount != null ? __ID_eventMovedInCount : 0;
        Integer eventMovedOutCount = entity.eventMovedOutCount;
        int __id41 = eventMovedOutCount != null ? __ID_eventMovedOutCount : 0;
        Integer eventIllnessCount = entity.eventIllnessCount;
        int __id42 = eventIllnessCount != null ? __ID_eventIllnessCount : 0;

        // Boolean wrappers are stored as 1 or 0; because the id check comes first in each "__id !=
        // 0 && value" test, a null Boolean is never unboxed and does not throw.
        Boolean visitPossible = entity.visitPossible;
        int __id28 = visitPossible != null ? __ID_visitPossible : 0;
        Boolean residentInhh = entity.residentInhh;
        int __id30 = residentInhh != null ? __ID_residentInhh : 0;
        Boolean needInterpreter = entity.needInterpreter;
        int __id38 = needInterpreter != null ? __ID_needInterpreter : 0;
        Double gpsAltitude = entity.gpsAltitude;
        int __id44 = gpsAltitude != null ? __ID_gpsAltitude : 0;
        // All String and byte-array slots are passed as id 0 here, as this call only carries
        // numeric properties. With visitPossible set to FALSE, for example, __id28 is non-zero and
        // 0 is written; with it null, __id28 is 0 and nothing is written.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                __id39, __id39 != 0 ? eventMovedInCount : 0, __id41, __id41 != 0 ? eventMovedOutCount : 0, __id42, __id42 != 0 ? eventIllnessCount : 0,
                __id28, __id28 != 0 && visitPossible ? 1 : 0, __id30, __id30 != 0 && residentInhh ? 1 : 0, __id38, __id38 != 0 && needInterpreter ? 1 : 0,
                0, 0, __id44, __id44 != 0 ? gpsAltitude : 0 );
        Boolean eventDeath = entity.eventDeath;
        int __id45 = eventDeath != null ? __ID_eventDeath : 0;
        Boolean eventPregnancyOutcome = entity.eventPregnancyOutcome;
        int __id46 = eventPregnancyOutcome != null ? __ID_eventPregnancyOutcome : 0;
        Boolean eventPregnancyObservation = entity.eventPregnancyObservation;
        int __id47 = eventPregnancyObservation != null ? __ID_eventPregnancyObservation : 0;
        Boolean eventMovedIn = entity.eventMovedIn;
        int __id48 = eventMovedIn != null ? __ID_eventMovedIn : 0;
        Boolean eventMovedOut = entity.eventMovedOut;
        int __id50 = eventMovedOut != null ? __ID_eventMovedOut : 0;
        Boolean eventIllness = entity.eventIllness;
        int __id52 = eventIllness != null ? __ID_eventIllness : 0;
        Double gpsLatitude = entity.gpsLatitude;
        int __id54 = gpsLatitude != null ? __ID_gpsLatitude : 0;
        // Carries the remaining event flags as 1 or 0 through the numeric slots and gpsLatitude
        // through the double slot, using the same null-to-id-0 rule as above.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null, __id45, __id45 != 0 && eventDeath ? 1 : 0,
                __id46, __id46 != 0 && eventPregnancyOutcome ? 1 : 0, __id47, __id47 != 0 && eventPregnancyObservation ? 1 : 0,
                __id48, __id48 != 0 && eventMovedIn ? 1 : 0,
                __id50, __id50 != 0 && eventMovedOut ? 1 : 0, __id52, __id52 != 0 && eventIllness ? 1 : 0,
                0, 0, __id54,
                __id54 != 0 ? gpsLatitude : 0 );
        Double gpsLongitude = entity.gpsLongitude;
        int __id55 = gpsLongitude != null ? __ID_gpsLongitude : 0;
        Double gpsDistance = entity.gpsDistance;
        int __id56 = gpsDistance != null ? __ID_gpsDistance : 0;

        // PUT_FLAG_COMPLETE closes the object and writes it, so this must be the final call.
        // entity.id is passed as the key: with 0 the box gives the object a new id, otherwise the
        // existing object with that id is overwritten. recentlyCreated and finished are primitive
        // booleans, so they are always written, as 1 or 0, without a null check; gpsLongitude and
        // gpsDistance fill two of the three double slots.
        long __assignedId = collect002033(cursor, entity.id, PUT_FLAG_COMPLETE,
                __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0,
                __ID_finished, entity.finished ? 1 : 0,
                0, 0, 0, 0, 0, 0,
                __id55, __id55 != 0 ? gpsLongitude : 0, __id56, __id56 != 0 ? gpsDistance : 0, 0, 0);

        // The id the box used is stored back on the entity, so a later put of the same object
        // updates it instead of inserting a copy; the same value is returned to the caller.
        entity.id = __assignedId;
        return __assignedId;
    }
}
