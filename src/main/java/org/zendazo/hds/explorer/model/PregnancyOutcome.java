/*
 * Stored record of the end of a pregnancy, keyed by a unique code, with the mother's and father's
 * codes, the counts, the date and the birth place. birthPlace is stored as its converter's string.
 * childs lists the PregnancyChild records whose outcome relation points at this record.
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
import org.zendazo.hds.explorer.model.enums.BirthPlace;

/**
 * The end of a pregnancy, with its children.
 */
@Entity
public class PregnancyOutcome {

    @Id
    public long id;

    @Unique
    public String code;

    @Index
    public String motherCode;

    @Index
    public String fatherCode;

    public Integer numberOfOutcomes;

    public Integer numberOfLivebirths;

    public Date outcomeDate;

    @Convert(converter = BirthPlaceConverter.class, dbType = String.class)
    public BirthPlace birthPlace;

    public String birthPlaceOther;

    @Index
    public String visitCode;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;

    /**
     * The backlink to "outcome" means these children are found through each PregnancyChild's
     * outcome relation, not through a column in this record.
     */
    @Backlink(to = "outcome")
    public ToMany<PregnancyChild> childs = new ToMany<>(this, PregnancyOutcome_.childs);

    /** Set by the cursor on put and get, so the children can be loaded. */
    transient BoxStore __boxStore;
}
