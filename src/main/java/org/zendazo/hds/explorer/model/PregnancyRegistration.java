/*
 * Stored record of a registered pregnancy with a unique code, the mother's code, gestation dates
 * and status. It also carries summary_ fields that count and describe follow-up visits and
 * outcomes. Those summaries are plain stored fields; nothing here computes them from other
 * records. status and summary_last_visit_status use the same enum and converter.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.PregnancyStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyVisitTypeConverter;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;

/**
 * A registered pregnancy and a summary of its follow-up visits.
 */
@Entity
public class PregnancyRegistration {

    @Id
    public long id;

    @Unique
    public String code;

    @Index
    public String motherCode;

    public Date recordedDate;

    public Integer weeksGestation;

    public Date lmpDate;

    /**
     * Kept as text rather than a boolean, so any answer string is stored as given.
     */
    public String firstPregnancy;

    public Date expectedDeliveryDate;

    @Convert(converter = PregnancyStatusConverter.class, dbType = String.class)
    public PregnancyStatus status;

    @Index
    public String visitCode;

    /**
     * Boxed Integers, so null stands for no count being recorded, which is distinct from 0.
     */
    public Integer summary_antepartum_count;

    public Integer summary_postpartum_count;

    @Convert(converter = PregnancyStatusConverter.class, dbType = String.class)
    public PregnancyStatus summary_last_visit_status;

    @Convert(converter = PregnancyVisitTypeConverter.class, dbType = String.class)
    public PregnancyVisitType summary_last_visit_type;

    public Date summary_last_visit_date;

    public Date summary_first_visit_date;

    /**
     * Boxed Booleans, so null is a third state; unboxing one that is null throws
     * NullPointerException.
     */
    public Boolean summary_has_pregnancy_outcome;

    public Integer summary_nr_outcomes;

    public Boolean summary_followup_completed;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;
}
