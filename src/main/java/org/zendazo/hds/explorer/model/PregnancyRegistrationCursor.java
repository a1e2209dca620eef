/*
 * Maps PregnancyRegistration objects to ObjectBox's native storage: a nested factory builds one
 * cursor per transaction, and put writes each entity's fields into the native cursor handle. The
 * put method reads each field, pairs it with a property id from PregnancyRegistration_, and sends
 * the pairs in four collect calls. The first call opens a new record and the last completes it and
 * yields the stored id. Enum fields pass through per-cursor converter instances before being
 * written.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.PregnancyStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyVisitTypeConverter;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;

/**
 * Cursor class for {@link PregnancyRegistration}. Implemented as part of ObjectBox internal code.
 */
public final class PregnancyRegistrationCursor extends Cursor<PregnancyRegistration> {
    /**
     * ObjectBox calls createCursor with an open transaction and a native cursor handle; each call
     * returns a fresh cursor, so converter instances are never shared between cursors.
     */
    static final class Factory implements CursorFactory<PregnancyRegistration> {
        @Override
        public Cursor<PregnancyRegistration> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new PregnancyRegistrationCursor(tx, cursor, boxStore);
        }
    }

    /**
     * Reads the long id from an entity so the base Cursor can tell whether an object is already
     * stored.
     */
    private static final PregnancyRegistration_.PregnancyRegistrationIdGetter ID_GETTER = PregnancyRegistration_.__ID_GETTER;

    /**
     * Numeric property ids looked up once from the PregnancyRegistration_ model; put passes these
     * ids, or 0 to leave a slot unused.
     */
    private static final int __ID_code = PregnancyRegistration_.code.id;
    private static final int __ID_motherCode = PregnancyRegistration_.motherCode.id;
    private static final int __ID_recordedDate = PregnancyRegistration_.recordedDate.id;
    private static final int __ID_weeksGestation = PregnancyRegistration_.weeksGestation.id;
    private static final int __ID_lmpDate = PregnancyRegistration_.lmpDate.id;
    private static final int __ID_firstPregnancy = PregnancyRegistration_.firstPregnancy.id;
    private static final int __ID_expectedDeliveryDate = PregnancyRegistration_.expectedDeliveryDate.id;
    private static final int __ID_status = PregnancyRegistration_.status.id;
    private static final int __ID_visitCode = PregnancyRegistration_.visitCode.id;
    private static final int __ID_summary_antepartum_count = PregnancyRegistration_.summary_antepartum_count.id;
    private static final int __ID_summary_postpartum_count = PregnancyRegistration_.summary_postpartum_count.id;
    private static final int __ID_summary_last_visit_status = PregnancyRegistration_.summary_last_visit_status.id;
    private static final int __ID_summary_last_visit_type = PregnancyRegistration_.summary_last_visit_type.id;
    private static final int __ID_summary_last_visit_date = PregnancyRegistration_.summary_last_visit_date.id;
    private static final int __ID_summary_first_visit_date = PregnancyRegistration_.summary_first_visit_date.id;
    private static final int __ID_summary_has_pregnancy_outcome = PregnancyRegistration_.summary_has_pregnancy_outcome.id;
    private static final int __ID_summary_nr_outcomes = PregnancyRegistration_.summary_nr_outcomes.id;
    private static final int __ID_summary_followup_completed = PregnancyRegistration_.summary_followup_completed.id;
    private static final int __ID_collectedId = PregnancyRegistration_.collectedId.id;
    private static final int __ID_recentlyCreated = PregnancyRegistration_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = PregnancyRegistration_.recentlyCreatedUri.id;

    /**
     * status and summary_last_visit_status each get their own PregnancyStatusConverter instance,
     * though they use the same converter type.
     */
    private final PregnancyStatusConverter statusConverter = new PregnancyStatusConverter();
    private final PregnancyStatusConverter summary_last_visit_statusConverter = new PregnancyStatusConverter();
    private final PregnancyVisitTypeConverter summary_last_visit_typeConverter = new PregnancyVisitTypeConverter();

    /**
     * Binds this cursor to the given transaction and native handle, using the
     * PregnancyRegistration_ entity model.
     */
    public PregnancyRegistrationCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, PregnancyRegistration_.__INSTANCE, boxStore);
    }

    /**
     * Delegates to the model's id getter rather than reading the field directly.
     */
    @Override
    public long getId(PregnancyRegistration entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Each collect call writes only slots whose property id is non-zero, so a null field is
     * written as absent rather than as a default value. The calls must run in this order:
     * PUT_FLAG_FIRST starts the record with key 0, and only the final call passes entity.id and
     * PUT_FLAG_COMPLETE.
     */
    @Override
    public long put(PregnancyRegistration entity) {
        String code = entity.code;
        // A null value selects id 0, which marks the slot as unused; for example, a null code
        // makes the pair (0, null).
        int __id1 = code != null ? __ID_code : 0;
        String motherCode = entity.motherCode;
        int __id2 = motherCode != null ? __ID_motherCode : 0;
        String firstPregnancy = entity.firstPregnancy;
        int __id3 = firstPregnancy != null ? __ID_firstPregnancy : 0;
        PregnancyStatus status = entity.status;
        int __id4 = status != null ? __ID_status : 0;

        // This call fills the four string slots. The status enum is converted only when it is
        // non-null, so the converter never receives null here.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, code, __id2, motherCode, __id3, firstPregnancy,
                __id4, __id4 != 0 ? statusConverter.convertToDatabaseValue(status) : null);

        String visitCode = entity.visitCode;
        int __id5 = visitCode != null ? __ID_visitCode : 0;
        PregnancyStatus summary_last_visit_status = entity.summary_last_visit_status;
        int __id6 = summary_last_visit_status != null ? __ID_summary_last_visit_status : 0;
        PregnancyVisitType summary_last_visit_type = entity.summary_last_visit_type;
        int __id7 = summary_last_visit_type != null ? __ID_summary_last_visit_type : 0;
        String collectId = entity.collectedId;
        int __idcollectedId = collectId != null ? __ID_collectedId : 0;

        // Flags 0 mean this call continues the record started above without opening or closing it.
        collect400000(this.cursor, 0, 0,
                __id5, visitCode, __id6, __id6 != 0 ? summary_last_visit_statusConverter.convertToDatabaseValue(summary_last_visit_status) : null,
                __id7, __id7 != 0 ? summary_last_visit_typeConverter.convertToDatabaseValue(summary_last_visit_type) : null, __idcollectedId, collectId);

        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id8 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        java.util.Date recordedDate = entity.recordedDate;
        int __id9 = recordedDate != null ? __ID_recordedDate : 0;
        java.util.Date lmpDate = entity.lmpDate;
        int __id10 = lmpDate != null ? __ID_lmpDate : 0;
        java.util.Date expectedDeliveryDate = entity.expectedDeliveryDate;
        int __id11 = expectedDeliveryDate != null ? __ID_expectedDeliveryDate : 0;
        Integer weeksGestation = entity.weeksGestation;
        int __id12 = weeksGestation != null ? __ID_weeksGestation : 0;
        Integer antepartum_count = entity.summary_antepartum_count;
        int __id15 = antepartum_count != null ? __ID_summary_antepartum_count : 0;
        Integer postpartum_count = entity.summary_postpartum_count;
        int __id16 = postpartum_count != null ? __ID_summary_postpartum_count : 0;

        // The argument groups follow the 313311 layout: three strings, one byte array, three
        // longs, three ints, one float and one double. Only the first string slot is used here.
        // Dates are stored as epoch milliseconds via getTime, and the boxed Integers are unboxed
        // only when non-null; the float and double slots are left empty.
        collect313311(this.cursor, 0, 0,
                __id8, recentlyCreatedUri, 0, null, 0, null, 0, null,
                __id9, __id9 != 0 ? recordedDate.getTime() : 0,
                __id10, __id10 != 0 ? lmpDate.getTime() : 0,
                __id11, __id11 != 0 ? expectedDeliveryDate.getTime() : 0,
                __id12, __id12 != 0 ? weeksGestation : 0,
                __id15, __id15 != 0 ? antepartum_count : 0,
                __id16, __id16 != 0 ? postpartum_count : 0,
                0, 0, 0, 0);

        java.util.Date summary_last_visit_date = entity.summary_last_visit_date;
        int __id17 = summary_last_visit_date != null ? __ID_summary_last_visit_date : 0;
        java.util.Date summary_first_visit_date = entity.summary_first_visit_date;
        int __id18 = summary_first_visit_date != null ? __ID_summary_first_visit_date : 0;
        Integer summary_nr_outcomes = entity.summary_nr_outcomes;
        int __id21 = summary_nr_outcomes != null ? __ID_summary_nr_outcomes : 0;
        Boolean has_pregnancy_outcome = entity.summary_has_pregnancy_outcome;
        int __id22 = has_pregnancy_outcome != null ? __ID_summary_has_pregnancy_outcome : 0;
        Boolean followup_completed = entity.summary_followup_completed;
        int __id23 = followup_completed != null ? __ID_summary_followup_completed : 0;

        // The field is a primitive boolean, so it cannot be null and its property id is always
        // sent, unlike the nullable Boolean summaries above.
        boolean recentlyCreated = entity.recentlyCreated;

        // Booleans go into int slots as 1 or 0; a null Boolean has id 0 and writes nothing. With
        // entity.id equal to 0, the store assigns a new id; otherwise the existing record with
        // that id is overwritten.
        long id = collect313311(this.cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __id17, __id17 != 0 ? summary_last_visit_date.getTime() : 0,
                __id18, __id18 != 0 ? summary_first_visit_date.getTime() : 0,
                __id21, __id21 != 0 ? summary_nr_outcomes : 0,
                __id22, __id22 != 0 && has_pregnancy_outcome ? 1 : 0,
                __id23, __id23 != 0 && followup_completed ? 1 : 0,
                __ID_recentlyCreated, recentlyCreated ? 1 : 0,
                0, 0, 0, 0);

        // The id is written back so that a later put on the same object updates the stored record
        // instead of inserting a duplicate.
        entity.id = id;
        return id;
    }
}
