package org.zendazo.hds.explorer.database;

import io.objectbox.Box;

import java.util.List;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;

/**
 * Who may be recorded as a newborn's father. The shared eligibility rules live in
 * {@link MemberEligibility}; this only supplies the father-specific criteria.
 */
public final class FatherEligibility {

    /**
     * Upper age bound; not used by the methods here.
     */
    public static final int MAX_AGE = 120;

    private FatherEligibility() {
    }

    /**
     * Fathers in {@code householdCode} at least {@code minAge} old, excluding {@code excludeCode}.
     */
    public static List<Member> eligible(Box<Member> memberBox, String householdCode,
                                        int minAge, String excludeCode) {
        // A null name filter means no filtering by name.
        return search(memberBox, householdCode, minAge, excludeCode, null);
    }

    /**
     * {@link #eligible} plus a name filter.
     */
    public static List<Member> search(Box<Member> memberBox, String householdCode,
                                      int minAge, String excludeCode, String nameFilter) {
        // The household box comes from the member box's own store, so both read the same database.
        return MemberEligibility.find(memberBox,
                memberBox.getStore().boxFor(Household.class),
                criteria(householdCode, minAge, excludeCode),
                nameFilter, MemberEligibility.Status.ALL);
    }

    /** The criteria this search uses, exposed so a caller can build its own. */
    public static MemberEligibility.Criteria criteria(String householdCode, int minAge, String excludeCode) {
        // The returned criteria are open to further chaining by a caller.
        return MemberEligibility.criteria(MemberEligibility.Purpose.FATHER)
                .household(householdCode).minimumAge(minAge).excludeCode(excludeCode);
    }
}
