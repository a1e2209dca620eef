package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.data.FormFilter;
import org.zendazo.hds.explorer.eligibility.FormFacts;
import org.zendazo.hds.explorer.model.converters.FormFilterConverter;
import org.zendazo.hds.explorer.model.converters.FormFollowOnsConverter;
import org.zendazo.hds.explorer.model.converters.MapStringConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * A form sent by the server: to whom it applies, in which modules, whether it is a core or an
 * add-on form, and the forms that follow it.
 */
@Entity
public class Form {

    @Id
    public long id;

    @Unique
    public String formId;

    public String formName;

    public String formDescription;

    @Convert(converter = FormFilterConverter.class, dbType = String.class)
    public FormFilter formSubjectType;

    public String regionLevel;

    public String gender;

    /**
     * minAge and maxAge are ints and are always stored, a 0 included. The day bounds are Integers
     * and may stay null.
     */
    public int minAge;

    public int maxAge;

    public Integer minAgeDays;

    public Integer maxAgeDays;

    public String eligibilityRules;

    public boolean requiredPerVisit;

    public boolean formerMembers;

    public boolean notUsedAtBaseline;

    public String formOwner;

    public String formScope;

    public String writeHandler;

    public String formCategory;

    public boolean followOnOnly;

    /**
     * followOns, modules and formMap are each stored as one String through their converters.
     */
    @Convert(converter = FormFollowOnsConverter.class, dbType = String.class)
    public List<FormFollowOn> followOns;

    @Index
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> modules;

    public boolean isRegionForm;

    public boolean isHouseholdForm;

    public boolean isHouseholdHeadForm;

    public boolean isMemberForm;

    public boolean isFollowUpForm;

    public boolean multiCollPerSession;

    @Convert(converter = MapStringConverter.class, dbType = String.class)
    public Map<String, String> formMap;

    /** A core form written through a handler of its own, such as a registration. */
    public boolean isCoreEvent() {
        // Requires core scope and a non-empty writeHandler other than the observation handler,
        // both compared ignoring case. A core form with a null writeHandler is neither a core
        // event nor a core observation.
        return FormFacts.SCOPE_CORE.equalsIgnoreCase(formScope)
                && writeHandler != null && !writeHandler.isEmpty()
                && !FormFacts.OBSERVATION_HANDLER.equalsIgnoreCase(writeHandler);
    }

    /** A core form stored as an observation, the way add-on forms are. */
    public boolean isCoreObservation() {
        // Never true together with isCoreEvent, which excludes the observation handler.
        return FormFacts.SCOPE_CORE.equalsIgnoreCase(formScope)
                && FormFacts.OBSERVATION_HANDLER.equalsIgnoreCase(writeHandler);
    }

    public Map<String, String> getFormMap() {
        // Returns the entity's own map, so changes made through it change this Form.
        return formMap;
    }
}
