package org.zendazo.hds.explorer.database;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.util.Collections;
import java.util.List;

import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Who may stand in as the respondent for a household: members who still live in the household
 * and are old enough, and members of other households found through the same query migration uses.
 */
public final class RespondentEligibility {

    private RespondentEligibility() {}

    /** The members still living in {@code householdCode} aged at least {@code minimumAge}, ordered by name. */
    public static List<Member> eligible(Box<Member> members, String householdCode, int minimumAge) {
        // A null household code is matched as the empty string, so it finds only members stored
        // with an empty code rather than failing.
        return members.query()
                .equal(Member_.householdCode, householdCode == null ? "" : householdCode,
                        QueryBuilder.StringOrder.CASE_SENSITIVE)
                .equal(Member_.endType, ResidencyEndType.NOT_APPLICABLE.code,
                        QueryBuilder.StringOrder.CASE_SENSITIVE)
                .greaterOrEqual(Member_.age, minimumAge)
                .order(Member_.name)
                .build().find();
    }

    /**
     * Eligible members living in other households. Delegates to
     * {@link MigrationEligibility#residentsElsewhere}; empty when {@code bornOn} is blank.
     */
    public static List<Member> fromOtherHouseholds(Box<Member> members, String householdCode,
                                                   int minimumAge, String bornOn) {
        // Blank or null birth date never reaches the migration query; the caller gets an immutable
        // empty list.
        if (bornOn == null || bornOn.trim().isEmpty()) return Collections.emptyList();
        return MigrationEligibility.residentsElsewhere(members, householdCode, minimumAge, bornOn);
    }
}
