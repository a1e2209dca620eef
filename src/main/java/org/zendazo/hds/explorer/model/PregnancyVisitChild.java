/*
 * Declares a stored ObjectBox entity for one child, linked to its PregnancyVisit by the visit
 * relation. Enum fields and the symptom set are saved as strings through their converters.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;
import io.objectbox.relation.ToOne;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.BreastFeedingStatusConverter;
import org.zendazo.hds.explorer.model.converters.IllnessSymptomsCollectionConverter;
import org.zendazo.hds.explorer.model.converters.ImmunizationStatusConverter;
import org.zendazo.hds.explorer.model.converters.NewBornStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyOutcomeTypeConverter;
import org.zendazo.hds.explorer.model.enums.BreastFeedingStatus;
import org.zendazo.hds.explorer.model.enums.IllnessSymptoms;
import org.zendazo.hds.explorer.model.enums.ImmunizationStatus;
import org.zendazo.hds.explorer.model.enums.NewBornStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;

/**
 * The state of one child seen at a postpartum visit.
 */
@Entity
public class PregnancyVisitChild {

    /**
     * Stays 0 until the store assigns an id on the first put.
     */
    @Id
    public long id;

    @Index
    public String pregnancyCode;

    @Convert(converter = PregnancyOutcomeTypeConverter.class, dbType = String.class)
    public PregnancyOutcomeType outcomeType;

    @Index
    public String childCode;

    @Convert(converter = NewBornStatusConverter.class, dbType = String.class)
    public NewBornStatus childStatus;

    /**
     * Boxed Double, so a child with no weight recorded stores null.
     */
    public Double childWeight;

    /**
     * The whole set is kept in one String column, which IllnessSymptomsCollectionConverter builds
     * on write and splits apart on read.
     */
    @Convert(converter = IllnessSymptomsCollectionConverter.class, dbType = String.class)
    public Set<IllnessSymptoms> childIllnessSymptoms;

    @Convert(converter = BreastFeedingStatusConverter.class, dbType = String.class)
    public BreastFeedingStatus childBreastfeedingStatus;

    @Convert(converter = ImmunizationStatusConverter.class, dbType = String.class)
    public ImmunizationStatus childImmunizationStatus;

    public String notes;

    /**
     * Unique across all children, so a put with a collectedId that is already stored fails.
     */
    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;

    /**
     * The stored side of the link: it keeps the target visit's id in this row.
     * PregnancyVisit.childs reads that id back through its backlink, and passing this ties the
     * relation to its owner.
     */
    public ToOne<PregnancyVisit> visit = new ToOne<>(this, PregnancyVisitChild_.visit);

    /** Set by the cursor on put and get, so the relations can load their targets. */
    transient BoxStore __boxStore;
}
