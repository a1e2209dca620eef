package org.zendazo.hds.explorer.adapter.model;

import java.util.List;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList;

/**
 * One subject of a follow-up sub-list as a row shows it: the region, household or member it
 * names (found on the tablet), the forms its list asks for it and those already collected.
 */
public class TrackingSubjectItem {

    private final TrackingSubjectList subject;
    private final Region region;
    private final Household household;
    private final Member member;
    private final List<String> forms;
    private final List<String> collectedForms;

    /** Exactly one of region, household and member is given, the one the subject's type names. */
    public TrackingSubjectItem(TrackingSubjectList subject, Region region, Household household, Member member,
                               List<String> forms, List<String> collectedForms) {
        this.subject = subject;
        this.region = region;
        this.household = household;
        this.member = member;
        // The form lists are kept as given, not copied, so changes the caller makes to them show
        // here.
        this.forms = forms;
        this.collectedForms = collectedForms;
    }

    /**
     * Each of the three checks tests only its own field. They tell the kinds apart only while
     * exactly one record is given. With none given, all three are false.
     */
    public boolean isRegionSubject() {
        return region != null;
    }

    public boolean isHouseholdSubject() {
        return household != null;
    }

    public boolean isMemberSubject() {
        return member != null;
    }

    public Region getRegion() {
        return region;
    }

    public Household getHousehold() {
        return household;
    }

    public Member getMember() {
        return member;
    }

    /** The subject type as the server sent it ("member", "household", "region"). */
    public String getSubjectType() {
        // The subject record must not be null. The constructor does not check it, and this read
        // would fail.
        return subject.subjectType;
    }

    public List<String> getForms() {
        return forms;
    }

    public List<String> getCollectedForms() {
        return collectedForms;
    }
}
