package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;
import io.objectbox.relation.ToOne;

import org.zendazo.hds.explorer.model.converters.HeadRelationshipTypeConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyOutcomeTypeConverter;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;

/**
 * One fetus of a pregnancy outcome: the child born, if any, and its relationship to the head.
 */
@Entity
public class PregnancyChild {

    @Id
    public long id;

    @Index
    public String outcomeCode;

    @Convert(converter = PregnancyOutcomeTypeConverter.class, dbType = String.class)
    public PregnancyOutcomeType outcomeType;

    @Index
    public String childCode;

    /**
     * Boxed, so null means the position was not recorded.
     */
    public Integer childOrdinalPosition;

    @Convert(converter = HeadRelationshipTypeConverter.class, dbType = String.class)
    public HeadRelationshipType childHeadRelationshipType;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;

    /**
     * Keeps the target's id in this record. PregnancyOutcome.childs is built from this relation,
     * so setting it is how a child joins an outcome.
     */
    public ToOne<PregnancyOutcome> outcome = new ToOne<>(this, PregnancyChild_.outcome);

    /**
     * Links the child to a HeadRelationship record by id. childHeadRelationshipType above is
     * stored on its own.
     */
    public ToOne<HeadRelationship> childHeadRelationship = new ToOne<>(this, PregnancyChild_.childHeadRelationship);

    /** Set by the cursor on put and get, so the relations can load their targets. */
    transient BoxStore __boxStore;
}
