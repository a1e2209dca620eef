/*
 * Writes PregnancyVisit entities into the ObjectBox store within one transaction. put copies the
 * entity's fields to the native cursor in four collect calls. Status, visit type, birth place and
 * breastfeeding enums become strings through the converter fields, while dates and booleans become
 * numbers. put then writes the assigned ID back, attaches the store and applies pending changes to
 * the childs list of PregnancyVisitChild. Column IDs come from the PregnancyVisit_ metadata, and
 * the nested Factory creates one cursor per native cursor handle.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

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
 * Cursor for table "PregnancyVisit".
 */
public final class PregnancyVisitCursor extends Cursor<PregnancyVisit> {
    /**
     * One converter per enum column, created with the cursor and reused on every put.
     */
    private final PregnancyStatusConverter statusConverter = new PregnancyStatusConverter();
    private final PregnancyVisitTypeConverter visitTypeConverter = new PregnancyVisitTypeConverter();
    private final BirthPlaceConverter expectedBirthPlaceConverter = new BirthPlaceConverter();
    private final BreastFeedingStatusConverter breastfeedingStatusConverter = new BreastFeedingStatusConverter();
    private static final PregnancyVisit_.PregnancyVisitIdGetter ID_GETTER = PregnancyVisit_.__ID_GETTER;


    /**
     * Column IDs are read once from PregnancyVisit_. A 0 passed in place of one of these makes the
     * native layer skip that value, which is how null fields are left out of the record.
     */
    private static final int __ID_code = PregnancyVisit_.code.id;
    private static final int __ID_visitCode = PregnancyVisit_.visitCode.id;
    private static final int __ID_motherCode = PregnancyVisit_.motherCode.id;
    private static final int __ID_status = PregnancyVisit_.status.id;
    private static final int __ID_visitNumber = PregnancyVisit_.visitNumber.id;
    private static final int __ID_visitType = PregnancyVisit_.visitType.id;
    private static final int __ID_visitDate = PregnancyVisit_.visitDate.id;
    private static final int __ID_weeksGestation = PregnancyVisit_.weeksGestation.id;
    private static final int __ID_prenatalCareReceived = PregnancyVisit_.prenatalCareReceived.id;
    private static final int __ID_hasBirthPlan = PregnancyVisit_.hasBirthPlan.id;
    private static final int __ID_expectedBirthPlace = PregnancyVisit_.expectedBirthPlace.id;
    private static final int __ID_postpartumComplications = PregnancyVisit_.postpartumComplications.id;
    private static final int __ID_postpartumComplicationDetails = PregnancyVisit_.postpartumComplicationDetails.id;
    private static final int __ID_breastfeedingStatus = PregnancyVisit_.breastfeedingStatus.id;
    private static final int __ID_resumedDailyActivities = PregnancyVisit_.resumedDailyActivities.id;
    private static final int __ID_attendedPostpartumCheckup = PregnancyVisit_.attendedPostpartumCheckup.id;
    private static final int __ID_collectedId = PregnancyVisit_.collectedId.id;
    private static final int __ID_recentlyCreated = PregnancyVisit_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = PregnancyVisit_.recentlyCreatedUri.id;


    /**
     * Ties the transaction and native cursor handle to the PregnancyVisit metadata instance.
     */
    public PregnancyVisitCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, PregnancyVisit_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(PregnancyVisit entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Saves one visit and returns its ID. Nineteen values are spread over four collect calls sized
     * to their slot types. Flag 1 on the first call opens the record, 0 continues it, and 2 on the
     * last call completes it, keyed by entity.id, so an id of 0 is given a new ID.
     */
    @Override
    public long put(PregnancyVisit entity) {
        String code = entity.code;
        int __id = code != null ? __ID_code : 0;
        String visitCode = entity.visitCode;
        int __id2 = visitCode != null ? __ID_visitCode : 0;
        String motherCode = entity.motherCode;
        int __id3 = motherCode != null ? __ID_motherCode : 0;
        PregnancyStatus status = entity.status;
        int __id4 = status != null ? __ID_status : 0;
        // First batch fills four string slots: code, visitCode, motherCode and the converted
        // status.
        collect400000(cursor, 0, 1, __id, code, __id2, visitCode, __id3, motherCode, __id4, __id4 != 0 ? statusConverter.convertToDatabaseValue(status) : null);
        PregnancyVisitType visitType = entity.visitType;
        int __id5 = visitType != null ? __ID_visitType : 0;
        BirthPlace expectedBirthPlace = entity.expectedBirthPlace;
        int __id6 = expectedBirthPlace != null ? __ID_expectedBirthPlace : 0;
        String postpartumComplicationDetails = entity.postpartumComplicationDetails;
        int __id7 = postpartumComplicationDetails != null ? __ID_postpartumComplicationDetails : 0;
        BreastFeedingStatus breastfeedingStatus = entity.breastfeedingStatus;
        int __id8 = breastfeedingStatus != null ? __ID_breastfeedingStatus : 0;
        // Second batch: visit type, expected birth place and breastfeeding status go through their
        // converters, while the complication details pass as plain text.
        collect400000(cursor, 0, 0, __id5, __id5 != 0 ? visitTypeConverter.convertToDatabaseValue(visitType) : null, __id6, __id6 != 0 ? expectedBirthPlaceConverter.convertToDatabaseValue(expectedBirthPlace) : null, __id7, postpartumComplicationDetails, __id8, __id8 != 0 ? breastfeedingStatusConverter.convertToDatabaseValue(breastfeedingStatus) : null);
        String collectedId = entity.collectedId;
        int __id9 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id10 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        // The date is stored as epoch milliseconds from getTime; a null date sends column ID 0 and
        // value 0.
        Date visitDate = entity.visitDate;
        int __id11 = visitDate != null ? __ID_visitDate : 0;
        Integer visitNumber = entity.visitNumber;
        int __id12 = visitNumber != null ? __ID_visitNumber : 0;
        Integer weeksGestation = entity.weeksGestation;
        int __id13 = weeksGestation != null ? __ID_weeksGestation : 0;
        Boolean prenatalCareReceived = entity.prenatalCareReceived;
        int __id14 = prenatalCareReceived != null ? __ID_prenatalCareReceived : 0;
        Boolean hasBirthPlan = entity.hasBirthPlan;
        int __id15 = hasBirthPlan != null ? __ID_hasBirthPlan : 0;
        Boolean postpartumComplications = entity.postpartumComplications;
        int __id16 = postpartumComplications != null ? __ID_postpartumComplications : 0;
        // Third batch: two strings and an empty third string and byte-array slot. The date,
        // visitNumber and weeksGestation fill the three long slots, and the three nullable
        // Booleans fill the int slots as 1 or 0. The checks on __idN come before unboxing, so a
        // null never gets unboxed. For example, a null hasBirthPlan gives __id15 0 and stores
        // nothing for that column, while false stores 0. The float and double slots stay empty.
        collect313311(cursor, 0, 0, __id9, collectedId, __id10, recentlyCreatedUri, 0, null, 0, null, __id11, __id11 != 0 ? visitDate.getTime() : 0, __id12, __id12 != 0 ? visitNumber : 0, __id13, __id13 != 0 ? weeksGestation : 0, __id14, __id14 == 0 ? 0 : (prenatalCareReceived ? 1 : 0), __id15, __id15 == 0 ? 0 : (hasBirthPlan ? 1 : 0), __id16, __id16 == 0 ? 0 : (postpartumComplications ? 1 : 0), 0, (float) 0, 0, 0.0);
        Boolean resumedDailyActivities = entity.resumedDailyActivities;
        int __id17 = resumedDailyActivities != null ? __ID_resumedDailyActivities : 0;
        Boolean attendedPostpartumCheckup = entity.attendedPostpartumCheckup;
        int __id18 = attendedPostpartumCheckup != null ? __ID_attendedPostpartumCheckup : 0;
        // Final batch uses four long slots: the last two nullable Booleans, recentlyCreated (a
        // primitive, so always written) and one empty slot. It completes the put with flag 2 and
        // returns the stored ID.
        long __assignedId = collect004000(cursor, entity.id, 2, __id17, __id17 == 0 ? 0 : (resumedDailyActivities ? 1 : 0), __id18, __id18 == 0 ? 0 : (attendedPostpartumCheckup ? 1 : 0), __ID_recentlyCreated, entity.recentlyCreated ? 1 : 0, 0, 0);
        entity.id = __assignedId;
        attachEntity(entity);
        // Runs after the ID is written back, so pending changes on childs can be applied against
        // this visit's assigned ID.
        checkApplyToManyToDb(entity.childs, PregnancyVisitChild.class);
        return __assignedId;
    }

    /**
     * Stores the cursor's boxStoreForEntities on the entity, so it keeps a link to the store after
     * the put.
     */
    private void attachEntity(PregnancyVisit entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * {@link CursorFactory} for this cursor
     */
    static final class Factory implements CursorFactory<PregnancyVisit> {
        /**
         * Called for each native cursor handle to wrap it in a PregnancyVisitCursor.
         */
        @Override
        public Cursor<PregnancyVisit> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new PregnancyVisitCursor(tx, cursor, boxStore);
        }
    }
}
