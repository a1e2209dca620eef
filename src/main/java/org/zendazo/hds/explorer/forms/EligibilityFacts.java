/*
 * Copies the tablet's Form and Member entities field by field into the FormFacts, MemberFacts and
 * Day snapshots that the eligibility package works on. Dates become calendar days read in the
 * device's default time zone. Residency is decided from the residency end type alone.
 */
package org.zendazo.hds.explorer.forms;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.eligibility.Day;
import org.zendazo.hds.explorer.eligibility.EligibilityRule;
import org.zendazo.hds.explorer.eligibility.FormFacts;
import org.zendazo.hds.explorer.eligibility.MemberFacts;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Adaptation from the tablet's entities to the shared {@link org.zendazo.hds.explorer.eligibility}
 * snapshots.
 */
public final class EligibilityFacts {

    private EligibilityFacts() {
    }

    /**
     * {@code null} in, {@code null} out.
     */
    public static Day day(Date date) {
        if (date == null) return null;

        // The day is read in the default time zone, so the same instant near midnight can give a
        // different day on a device set to another zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.MONTH counts from zero, hence the +1: January reads as 0 and becomes month 1.
        return Day.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The visit day; a null date means today.
     */
    public static Day visitDay(Date date) {
        // The current time is taken at each call, so "today" is the day of the call.
        return day(date == null ? new Date() : date);
    }

    public static FormFacts of(Form form) {
        return of(form, null);
    }

    /**
     * {@code selectedModules} is the selection of modules; null means it is not known and the form
     * counts as selected.
     */
    public static FormFacts of(Form form, Collection<String> selectedModules) {
        if (form == null) return null;

        FormFacts facts = new FormFacts();
        facts.formId = form.formId;
        facts.formName = form.formName;
        facts.owner = form.formOwner;
        facts.scope = form.formScope;
        facts.writeHandler = form.writeHandler;
        // The tile is set only for core-event forms; for any other form it stays as a new
        // FormFacts has it.
        if (form.isCoreEvent()) {
            facts.tile = CoreTile.ofWriteHandler(form.writeHandler);
        }
        facts.memberForm = form.isMemberForm;
        facts.householdHeadForm = form.isHouseholdHeadForm;
        facts.householdForm = form.isHouseholdForm;
        facts.regionForm = form.isRegionForm;
        facts.gender = form.gender;
        facts.minAge = form.minAge;
        facts.maxAge = form.maxAge;
        facts.minAgeDays = form.minAgeDays;
        facts.maxAgeDays = form.maxAgeDays;
        // The eligibility rule text on the form is parsed into rule objects here.
        facts.rules = EligibilityRule.parse(form.eligibilityRules);
        facts.category = form.formCategory;
        // Every adapted form is marked enabled, whatever the entity holds.
        facts.enabled = true;
        facts.requiredPerVisit = form.requiredPerVisit;
        // multiCollPerSession selects MANY_PER_VISIT; otherwise the form is once per visit.
        facts.repeat = form.multiCollPerSession
            ? FormFacts.Repeat.MANY_PER_VISIT
            : FormFacts.Repeat.ONCE_PER_VISIT;
        facts.followUpOnly = form.isFollowUpForm;
        facts.followOnOnly = form.followOnOnly;
        facts.formerMembers = form.formerMembers;
        // The entity stores the negative flag, so it is inverted here.
        facts.usedAtBaseline = !form.notUsedAtBaseline;
        // A null selection selects every form.
        facts.moduleSelected = selectedModules == null || inAny(form.modules, selectedModules);
        return facts;
    }

    public static MemberFacts of(Member member) {
        if (member == null) return null;

        MemberFacts facts = new MemberFacts();
        facts.code = member.code;
        // A member with no gender gets a null gender code rather than an exception.
        facts.gender = member.gender != null ? member.gender.code : null;
        // A null birth date gives a null day.
        facts.dateOfBirth = day(member.dob);
        facts.statedAgeYears = member.age;
        facts.householdHead = member.isHouseholdHead();
        facts.resident = isResident(member);
        // formerResident is always the exact negation of resident, so each member is one or the
        // other.
        facts.formerResident = !facts.resident;
        return facts;
    }

    /**
     * Resident while the residency has no end type, or an end type of NOT_APPLICABLE.
     */
    public static boolean isResident(Member member) {
        // A null member counts as not resident.
        return member != null
            && (member.endType == null
                || member.endType == ResidencyEndType.NOT_APPLICABLE);
    }

    private static boolean inAny(Collection<String> values, Collection<String> targets) {
        return StringUtil.containsAny(values, targets);
    }
}
