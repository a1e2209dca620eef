package org.zendazo.hds.explorer.forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.Member;

/**
 * The members who used to live in a household, for the forms that also reach former members.
 */
public final class FormerMembers {

    private FormerMembers() {
    }

    /** One former member and when the residency ended. */
    public static final class Row {
        public final Member member;
        public final Date endDate;

        Row(Member member) {
            this.member = member;
            this.endDate = member.endDate;
        }
    }

    /**
     * The members of the household whose residency has ended, the latest departure first; current
     * residents and members of other households are left out.
     */
    public static List<Row> of(String householdCode, List<Member> endedMembers) {
        List<Row> rows = new ArrayList<Row>();
        if (householdCode == null || endedMembers == null) return rows;
        for (Member member : endedMembers) {
            // Null entries, members of another household (code compared exactly) and members still
            // resident are dropped.
            if (member == null || !householdCode.equals(member.householdCode)
                    || EligibilityFacts.isResident(member)) continue;
            rows.add(new Row(member));
        }
        Collections.sort(rows, new Comparator<Row>() {
            @Override
            public int compare(Row a, Row b) {
                // An unknown end date sorts last.
                if (a.endDate == null || b.endDate == null) {
                    // Undated rows go after dated ones; two undated rows compare equal and keep
                    // their input order, since Collections.sort is stable.
                    return a.endDate == null ? (b.endDate == null ? 0 : 1) : -1;
                }
                // b is compared to a, so the later end date comes first.
                return b.endDate.compareTo(a.endDate);
            }
        });
        return rows;
    }
}
