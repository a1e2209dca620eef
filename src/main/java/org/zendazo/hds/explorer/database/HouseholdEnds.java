package org.zendazo.hds.explorer.database;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import j$.util.Objects;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.HeadRelationship_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.HouseholdStatus;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Keeps a household's end (end date, status and head) in step with its residencies.
 *
 * <p>Held in an instance so it takes a {@link BoxStore} rather than reaching for
 * {@link ObjectBoxDatabase#get()}.
 */
public final class HouseholdEnds {

    private final BoxStore store;

    public HouseholdEnds(BoxStore store) {
        this.store = store;
    }

    public static HouseholdEnds get() {
        return new HouseholdEnds(ObjectBoxDatabase.get());
    }

    /** Refreshes every household in the collection. */
    public void refresh(Collection<String> householdCodes) {
        // A null collection is ignored; each code is refreshed in turn, and blank codes are
        // skipped by refresh.
        if (householdCodes == null) return;
        for (String code : householdCodes) refresh(code);
    }

    /** Keeps the household in step with its residencies. Returns the household, or null when there is none. */
    public Household refresh(String householdCode) {
        if (householdCode == null || householdCode.trim().isEmpty()) return null;

        Box<Household> households = store.boxFor(Household.class);
        Household household = households.query(Household_.code.equal(
                householdCode, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst();
        if (household == null) return null;

        // Open residencies are those whose end type is NOT_APPLICABLE; any one of them keeps the
        // household occupied.
        long open = store.boxFor(Residency.class).query(
                Residency_.householdCode.equal(householdCode, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(Residency_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code)))
                .build().count();

        if (open > 0) {
            // The household still has residents: lift any end it carries
            if (household.hasEnded()) {
                household.endDate = null;
                household.status = HouseholdStatus.HOUSE_OCCUPIED;
                // An existing head is kept; a head is only taken from relationships when none is
                // set.
                if (isBlank(household.headCode)) {
                    takeOpenHead(household);
                }
                households.put(household);
            }
            return household;
        }

        // No residents left: the household ends at the last residency end.
        Date lastEnd = lastResidencyEnd(householdCode);
        // When every ended residency lacks an end date, the household is left as it is, even if
        // still open.
        if (lastEnd == null) return household;  // no end date recorded: leave it

        // Writes only when something would change: not yet ended, a different end date, or a head
        // still set.
        if (!household.hasEnded() || !Objects.equals(household.endDate, lastEnd)
                || !isBlank(household.headCode)) {
            household.endDate = lastEnd;
            household.status = HouseholdStatus.HOUSE_VACANT;
            // Head fields are cleared to empty strings, not null, which isBlank treats as no head.
            household.headCode = "";
            household.headName = "";
            households.put(household);
        }
        return household;
    }

    /** The latest end date across the household's ended residencies; null when none has one. */
    private Date lastResidencyEnd(String householdCode) {
        Date latest = null;
        List<Residency> residencies = store.boxFor(Residency.class).query(
                Residency_.householdCode.equal(householdCode, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(Residency_.endType.notEqual(ResidencyEndType.NOT_APPLICABLE.code)))
                .build().find();
        for (Residency residency : residencies) {
            // Residencies without an end date do not count toward the latest end.
            if (residency.endDate == null) continue;
            if (latest == null || residency.endDate.after(latest)) latest = residency.endDate;
        }
        return latest;
    }

    /**
     * Copies the most recent open head of household onto the household, if there is one.
     * The head name is kept when the head member is not found.
     */
    private void takeOpenHead(Household household) {
        HeadRelationship head = store.boxFor(HeadRelationship.class).query(
                HeadRelationship_.householdCode.equal(household.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .and(HeadRelationship_.relationshipType.equal(HeadRelationshipType.HEAD_OF_HOUSEHOLD.code))
                        .and(HeadRelationship_.endType.equal(HeadRelationshipEndType.NOT_APPLICABLE.code)))
                .orderDesc(HeadRelationship_.startDate)
                .build().findFirst();
        if (head == null) return;

        Member member = store.boxFor(Member.class).query(
                Member_.code.equal(head.memberCode, QueryBuilder.StringOrder.CASE_SENSITIVE))
                .build().findFirst();

        household.headCode = head.memberCode;
        // A head code is set even when no matching member exists, keeping the old name.
        household.headName = member == null ? household.headName : member.name;
    }

    /**
     * True when adding members through the given tile to an ended household has to be
     * confirmed first.
     */
    public static boolean asksBeforeAdding(CoreTile tile, Household household) {
        // A null tile or household, or one still open, never asks.
        if (household == null || !household.hasEnded() || tile == null) return false;

        return tile == CoreTile.MEMBER_ENUMERATION
                || tile == CoreTile.EXTERNAL_INMIGRATION
                || tile == CoreTile.INMIGRATION;
    }

    /**
     * True when the household has ended and no visit is given, so the visit has to be
     * confirmed first.
     */
    public static boolean asksBeforeVisit(Household household, Visit scheduledVisit) {
        return household != null && household.hasEnded() && scheduledVisit == null;
    }

    /**
     * Carries the end (end date, status and head) of {@code source} across to {@code target}.
     */
    public static void copyEnd(Household source, Household target) {
        // Passing the same object for both sides does nothing.
        if (source == null || target == null || source == target) return;
        target.endDate = source.endDate;
        target.status = source.status;
        target.headCode = source.headCode;
        target.headName = source.headName;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
