package org.zendazo.hds.explorer.data.status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;

/**
 * Which pregnancies are still open, decided from rows the caller has read: a mother's newest
 * registration is open while it is PREGNANT with no outcome recorded, or DELIVERED with its
 * postpartum follow-up not yet completed. Older registrations of the same mother are settled.
 */
public final class OpenPregnancies {

    private OpenPregnancies() {
    }

    /** One row of the open-pregnancy register. */
    public static final class Row {
        public final PregnancyRegistration registration;
        public final Member mother;
        public final Household household;
        /** The name of the household's region; null when unknown. */
        public final String regionName;
        /** Whole days past the expected delivery date, 0 when not past it or not pregnant. */
        public final int overdueDays;

        Row(PregnancyRegistration registration, Member mother, Household household, String regionName,
            int overdueDays) {
            this.registration = registration;
            this.mother = mother;
            this.household = household;
            this.regionName = regionName;
            this.overdueDays = overdueDays;
        }

        public boolean isOverdue() {
            return overdueDays > 0;
        }
    }

    /** The newest registration (latest recorded date, then the one stored last); null for none. */
    public static PregnancyRegistration newest(List<PregnancyRegistration> registrations) {
        PregnancyRegistration newest = null;
        // Null, empty, or all-null input gives null.
        if (registrations == null) return null;
        for (PregnancyRegistration registration : registrations) {
            if (registration != null && (newest == null || isNewer(registration, newest))) newest = registration;
        }
        return newest;
    }

    /** Each mother's newest registration, by mother code; registrations with no mother are skipped. */
    public static Map<String, PregnancyRegistration> newestByMother(Collection<PregnancyRegistration> registrations) {
        // A mother keeps the position of her first registration seen, even when a newer one
        // replaces it.
        Map<String, PregnancyRegistration> newest = new LinkedHashMap<>();
        if (registrations == null) return newest;
        for (PregnancyRegistration registration : registrations) {
            if (registration == null || registration.motherCode == null) continue;
            PregnancyRegistration kept = newest.get(registration.motherCode);
            if (kept == null || isNewer(registration, kept)) newest.put(registration.motherCode, registration);
        }
        return newest;
    }

    /**
     * The pregnancies to remind of on a visit, by mother code: each mother's newest registration
     * while it is open and has not been visited in this visit. A pregnancy registered in this very
     * visit needs no follow-up reminder on it.
     */
    public static Map<String, PregnancyRegistration> toRemind(List<PregnancyRegistration> registrations,
                                                              Set<String> outcomedRegCodes,
                                                              Set<String> visitedRegCodes, String visitCode) {
        Map<String, PregnancyRegistration> remind = new LinkedHashMap<>();
        for (Map.Entry<String, PregnancyRegistration> entry : newestByMother(registrations).entrySet()) {
            PregnancyRegistration registration = entry.getValue();
            // Only the newest registration is tested. An older one still open for the same mother
            // is never reminded.
            if (!isOpen(registration, outcomedRegCodes)) continue;
            // A null set counts as nothing visited yet.
            if (visitedRegCodes != null && visitedRegCodes.contains(registration.code)) continue;
            // The registration's own visit code is compared with the current visit's code.
            if (visitCode != null && visitCode.equals(registration.visitCode)) continue;
            remind.put(entry.getKey(), registration);
        }
        return remind;
    }

    /**
     * The open-pregnancy register as of a day: one row per mother whose newest registration is
     * open and who is in {@code mothersByCode} with her household in {@code householdByCode}.
     * The longest overdue come first, then by expected delivery date (undated last).
     */
    public static List<Row> list(List<PregnancyRegistration> registrations, Set<String> outcomed,
                                 Map<String, Member> mothersByCode, Map<String, Household> householdByCode,
                                 Map<String, String> regionNameByCode, Date asOf) {
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<String, PregnancyRegistration> entry : newestByMother(registrations).entrySet()) {
            PregnancyRegistration registration = entry.getValue();
            if (!isOpen(registration, outcomed)) continue;
            Member mother = mothersByCode == null ? null : mothersByCode.get(entry.getKey());
            Household household = mother == null || mother.householdCode == null || householdByCode == null
                    ? null : householdByCode.get(mother.householdCode);
            // A mother who is unknown, has no household code, or whose household is not given is
            // left out of the register.
            if (household == null) continue;
            String regionName = household.region == null || regionNameByCode == null
                    ? null : regionNameByCode.get(household.region);
            // Only a pregnancy still waiting for its outcome can be past its expected delivery.
            int overdue = registration.status == PregnancyStatus.PREGNANT
                    ? PregnancyVisitSections.overdueDays(registration.expectedDeliveryDate, asOf) : 0;
            rows.add(new Row(registration, mother, household, regionName, overdue));
        }
        // Collections.sort is stable, so full ties keep the mothers' first-seen order.
        Collections.sort(rows, (a, b) -> {
            // Descending order: 12 days overdue comes before 3, and 3 before 0.
            if (a.overdueDays != b.overdueDays) return Integer.compare(b.overdueDays, a.overdueDays);
            Date da = a.registration.expectedDeliveryDate, db = b.registration.expectedDeliveryDate;
            // Undated comes after dated; two undated rows are equal.
            if (da == null || db == null) return da == db ? 0 : da == null ? 1 : -1;
            return da.compareTo(db);
        });
        return rows;
    }

    private static boolean isOpen(PregnancyRegistration registration, Set<String> outcomed) {
        if (registration.status == PregnancyStatus.PREGNANT) {
            // A null outcome set counts as no outcomes recorded, so every PREGNANT registration is
            // open.
            return outcomed == null || !outcomed.contains(registration.code);
        }
        // A null follow-up flag counts as not completed. Any status other than PREGNANT or
        // DELIVERED is never open.
        return registration.status == PregnancyStatus.DELIVERED
                && !Boolean.TRUE.equals(registration.summary_followup_completed);
    }

    private static boolean isNewer(PregnancyRegistration registration, PregnancyRegistration than) {
        Date a = registration.recordedDate, b = than.recordedDate;
        if (a == null || b == null) {
            // An undated registration counts as the oldest. Between two undated ones, the higher
            // id wins.
            if (a != b) return b == null;
            return registration.id > than.id;
        }
        int compare = a.compareTo(b);
        return compare != 0 ? compare > 0 : registration.id > than.id;
    }
}
