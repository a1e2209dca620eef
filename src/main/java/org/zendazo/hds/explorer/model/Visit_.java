/*
 * Describes the stored Visit entity to the ObjectBox store through EntityInfo. Static
 * initialisation runs top to bottom: metadata constants, the id getter, the shared instance,
 * forty-five Property objects, then the array and id property that reuse them. The getters return
 * these fixed objects, the cursor factory opens cursors, and the nested getter reads Visit.id. The
 * Property fields also act as typed handles for queries and ordering on each column.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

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
 * Metadata the store uses for Visit: names, properties, id access and the cursor factory.
 * Ids and uids must match those of Visit in MyObjectBox.getModel().
 */
public final class Visit_ implements EntityInfo<Visit> {

    public static final String __DB_NAME = "Visit";
    /**
     * Entity id 19 in the model, returned by getEntityId; Region_ uses 7 and
     * PregnancyRegistration_ uses 21.
     */
    public static final int __ENTITY_ID = 19;
    public static final String __ENTITY_NAME = "Visit";
    public static final Class<Visit> __ENTITY_CLASS = Visit.class;
    /**
     * A single factory, shared by every cursor the store opens on Visit.
     */
    public static final CursorFactory<Visit> __CURSOR_FACTORY = new VisitCursor.Factory();
    /**
     * The id getter holds no state, so one instance serves all getIdGetter calls.
     */
    static final VisitIdGetter __ID_GETTER = new VisitIdGetter();
    /**
     * Static fields initialise in textual order, so __INSTANCE comes before the Property fields
     * that pass it in.
     */
    public static final Visit_ __INSTANCE = new Visit_();

    /**
     * The arguments are owner, position, model property id, Java type, name, id flag and database
     * name. Position 0 with the flag set to true marks the id.
     */
    public static final Property<Visit> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Position 1 but model id 25: positions follow the field order of Visit, while the model id is
     * what MyObjectBox must match.
     */
    public static final Property<Visit> prefixCode = new Property<>(__INSTANCE, 1, 25, String.class, "prefixCode");

    /**
     * Here position and model id are both 2, but most properties below differ, so neither number
     * can be derived from the other.
     */
    public static final Property<Visit> code = new Property<>(__INSTANCE, 2, 2, String.class, "code");

    public static final Property<Visit> householdCode = new Property<>(__INSTANCE, 3, 3, String.class, "householdCode");

    /**
     * Date column: the store keeps it as a timestamp and returns a Date on read.
     */
    public static final Property<Visit> visitDate = new Property<>(__INSTANCE, 4, 4, Date.class, "visitDate");

    /**
     * Stored as a String; VisitReasonConverter maps it to VisitReason, the two classes named last.
     */
    public static final Property<Visit> visitReason = new Property<>(__INSTANCE, 5, 17, String.class, "visitReason", false, "visitReason", VisitReasonConverter.class, VisitReason.class);

    public static final Property<Visit> otherReason = new Property<>(__INSTANCE, 6, 26, String.class, "otherReason");

    /**
     * Boxed Boolean.class, so the column may hold no value.
     */
    public static final Property<Visit> visitPossible = new Property<>(__INSTANCE, 7, 20, Boolean.class, "visitPossible");

    /**
     * The stored String is turned into NoVisitReason by NoVisitReasonConverter, the same pair that
     * firstAttemptReason uses.
     */
    public static final Property<Visit> visitNotPossibleReason = new Property<>(__INSTANCE, 8, 21, String.class, "visitNotPossibleReason", false, "visitNotPossibleReason", NoVisitReasonConverter.class, NoVisitReason.class);

    public static final Property<Visit> otherReasonnot = new Property<>(__INSTANCE, 9, 27, String.class, "otherReasonnot");

    public static final Property<Visit> firstAttemptDate = new Property<>(__INSTANCE, 10, 29, Date.class, "firstAttemptDate");

    public static final Property<Visit> firstAttemptReason = new Property<>(__INSTANCE, 11, 30, String.class, "firstAttemptReason", false, "firstAttemptReason", NoVisitReasonConverter.class, NoVisitReason.class);

    public static final Property<Visit> firstAttemptReasonOther = new Property<>(__INSTANCE, 12, 31, String.class, "firstAttemptReasonOther");

    /**
     * Example: visitLocation sits at position 13 in __ALL_PROPERTIES but has model id 5. Indexing
     * that array by model id would therefore land on a different property.
     */
    public static final Property<Visit> visitLocation = new Property<>(__INSTANCE, 13, 5, String.class, "visitLocation", false, "visitLocation", VisitLocationItemConverter.class, VisitLocationItem.class);

    public static final Property<Visit> visitLocationOther = new Property<>(__INSTANCE, 14, 6, String.class, "visitLocationOther");

    /**
     * Boxed Integer.class, so a row may carry no round number.
     */
    public static final Property<Visit> roundNumber = new Property<>(__INSTANCE, 15, 7, Integer.class, "roundNumber");

    public static final Property<Visit> residentInhh = new Property<>(__INSTANCE, 16, 22, Boolean.class, "residentInhh");

    public static final Property<Visit> respondentRelation = new Property<>(__INSTANCE, 17, 23, String.class, "respondentRelation");

    public static final Property<Visit> respondentCode = new Property<>(__INSTANCE, 18, 8, String.class, "respondentCode");

    public static final Property<Visit> nameRespondent = new Property<>(__INSTANCE, 19, 24, String.class, "nameRespondent");

    public static final Property<Visit> needInterpreter = new Property<>(__INSTANCE, 20, 9, Boolean.class, "needInterpreter");

    public static final Property<Visit> nameInterpreter = new Property<>(__INSTANCE, 21, 10, String.class, "nameInterpreter");

    /**
     * The four GPS readings take model ids 11 to 14 in field order; gpsDistance and
     * gpsDistanceReason below take 44 and 45.
     */
    public static final Property<Visit> gpsAccuracy = new Property<>(__INSTANCE, 22, 11, Double.class, "gpsAccuracy");

    public static final Property<Visit> gpsAltitude = new Property<>(__INSTANCE, 23, 12, Double.class, "gpsAltitude");

    public static final Property<Visit> gpsLatitude = new Property<>(__INSTANCE, 24, 13, Double.class, "gpsLatitude");

    public static final Property<Visit> gpsLongitude = new Property<>(__INSTANCE, 25, 14, Double.class, "gpsLongitude");

    public static final Property<Visit> gpsDistance = new Property<>(__INSTANCE, 26, 44, Double.class, "gpsDistance");

    public static final Property<Visit> gpsDistanceReason = new Property<>(__INSTANCE, 27, 45, String.class, "gpsDistanceReason");

    /**
     * Each event flag and its count take consecutive positions and consecutive model ids. For
     * example, eventDeath is 28/32 and eventDeathCount is 29/33.
     */
    public static final Property<Visit> eventDeath = new Property<>(__INSTANCE, 28, 32, Boolean.class, "eventDeath");

    public static final Property<Visit> eventDeathCount = new Property<>(__INSTANCE, 29, 33, Integer.class, "eventDeathCount");

    public static final Property<Visit> eventPregnancyOutcome = new Property<>(__INSTANCE, 30, 34, Boolean.class, "eventPregnancyOutcome");

    public static final Property<Visit> eventPregnancyOutcomeCount = new Property<>(__INSTANCE, 31, 35, Integer.class, "eventPregnancyOutcomeCount");

    public static final Property<Visit> eventPregnancyObservation = new Property<>(__INSTANCE, 32, 36, Boolean.class, "eventPregnancyObservation");

    public static final Property<Visit> eventPregnancyObservationCount = new Property<>(__INSTANCE, 33, 37, Integer.class, "eventPregnancyObservationCount");

    public static final Property<Visit> eventMovedIn = new Property<>(__INSTANCE, 34, 38, Boolean.class, "eventMovedIn");

    public static final Property<Visit> eventMovedInCount = new Property<>(__INSTANCE, 35, 39, Integer.class, "eventMovedInCount");

    public static final Property<Visit> eventMovedOut = new Property<>(__INSTANCE, 36, 40, Boolean.class, "eventMovedOut");

    public static final Property<Visit> eventMovedOutCount = new Property<>(__INSTANCE, 37, 41, Integer.class, "eventMovedOutCount");

    public static final Property<Visit> eventIllness = new Property<>(__INSTANCE, 38, 42, Boolean.class, "eventIllness");

    public static final Property<Visit> eventIllnessCount = new Property<>(__INSTANCE, 39, 43, Integer.class, "eventIllnessCount");

    /**
     * Stored as one String. StringCollectionConverter maps it to the raw Set type, which matches
     * Set<String> on the entity.
     */
    public static final Property<Visit> nonVisitedMembers = new Property<>(__INSTANCE, 40, 19, String.class, "nonVisitedMembers", false, "nonVisitedMembers", StringCollectionConverter.class, Set.class);

    public static final Property<Visit> collectedId = new Property<>(__INSTANCE, 41, 18, String.class, "collectedId");

    /**
     * Primitive boolean.class, unlike the boxed flags above, so every row has a value, false
     * unless set.
     */
    public static final Property<Visit> recentlyCreated = new Property<>(__INSTANCE, 42, 15, boolean.class, "recentlyCreated");

    /**
     * finished sits at position 43, between recentlyCreated and recentlyCreatedUri as in the
     * entity, while its model id is 28.
     */
    public static final Property<Visit> finished = new Property<>(__INSTANCE, 43, 28, boolean.class, "finished");

    public static final Property<Visit> recentlyCreatedUri = new Property<>(__INSTANCE, 44, 16, String.class, "recentlyCreatedUri");

    /**
     * Declared after every Property because static fields initialise in textual order; placed
     * above them, the array would hold 45 nulls. Entry i must be the property whose position is i,
     * from id at 0 to recentlyCreatedUri at 44.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Visit>[] __ALL_PROPERTIES = new Property[]{
        id,
        prefixCode,
        code,
        householdCode,
        visitDate,
        visitReason,
        otherReason,
        visitPossible,
        visitNotPossibleReason,
        otherReasonnot,
        firstAttemptDate,
        firstAttemptReason,
        firstAttemptReasonOther,
        visitLocation,
        visitLocationOther,
        roundNumber,
        residentInhh,
        respondentRelation,
        respondentCode,
        nameRespondent,
        needInterpreter,
        nameInterpreter,
        gpsAccuracy,
        gpsAltitude,
        gpsLatitude,
        gpsLongitude,
        gpsDistance,
        gpsDistanceReason,
        eventDeath,
        eventDeathCount,
        eventPregnancyOutcome,
        eventPregnancyOutcomeCount,
        eventPregnancyObservation,
        eventPregnancyObservationCount,
        eventMovedIn,
        eventMovedInCount,
        eventMovedOut,
        eventMovedOutCount,
        eventIllness,
        eventIllnessCount,
        nonVisitedMembers,
        collectedId,
        recentlyCreated,
        finished,
        recentlyCreatedUri
    };

    /**
     * The same object as id, so getIdProperty and id are equal by reference.
     */
    public static final Property<Visit> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<Visit> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<Visit>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Visit> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Visit> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Visit> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /** Reads the public id field; VisitCursor gets an entity's id through it. */
    static final class VisitIdGetter implements IdGetter<Visit> {
        @Override
        public long getId(Visit object) {
            // A null object throws NullPointerException. An id of 0 means the visit has not been
            // put yet.
            return object.id;
        }
    }
}
