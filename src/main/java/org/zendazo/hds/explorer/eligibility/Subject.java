package org.zendazo.hds.explorer.eligibility;

/**
 * What a form is ABOUT: a member, a household or a region.
 */
public final class Subject {

    public enum Type {
        /** A member. */
        MEMBER,

        /** A household. */
        HOUSEHOLD,

        /** A region. */
        REGION
    }

    public final Type type;

    /** The member is set only for MEMBER; both are null for a REGION. */
    public final MemberFacts member;
    public final HouseholdFacts household;

    private Subject(Type type, MemberFacts member, HouseholdFacts household) {
        this.type = type;
        this.member = member;
        this.household = household;
    }

    /**
     * Neither argument is checked, so callers must cope with a MEMBER subject whose member is
     * null.
     */
    public static Subject member(MemberFacts member, HouseholdFacts household) {
        return new Subject(Type.MEMBER, member, household);
    }

    public static Subject household(HouseholdFacts household) {
        return new Subject(Type.HOUSEHOLD, null, household);
    }

    public static Subject region() {
        return new Subject(Type.REGION, null, null);
    }

    /** The code of the member or household, or null. */
    public String code() {
        // Gives null when the subject is a region or the member or household is missing.
        if (type == Type.MEMBER) return member == null ? null : member.code;
        if (type == Type.HOUSEHOLD) return household == null ? null : household.code;
        return null;
    }
}
