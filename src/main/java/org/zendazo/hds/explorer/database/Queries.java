package org.zendazo.hds.explorer.database;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.ApplicationParam_;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Death_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Look-ups many screens share: a parameter's value, a member or household by code, and who
 * lives where. Codes are matched exactly, letter case included.
 */
public final class Queries {

    /**
     * Used by every code look-up, so "ab12" and "AB12" are different codes.
     */
    private static final QueryBuilder.StringOrder EXACT = QueryBuilder.StringOrder.CASE_SENSITIVE;

    private Queries() { }

    /** The value of the named parameter, or null when the server never sent it. */
    public static String getApplicationParamValue(Box<ApplicationParam> box, String name) {
        // Should the name appear twice, only one value is returned.
        ApplicationParam param = box.query(ApplicationParam_.name.equal(name, EXACT)).build().findFirst();
        return param == null ? null : param.value;
    }

    /** The member with the code, or null. */
    public static Member getMemberByCode(Box<Member> box, String code) {
        return box.query(Member_.code.equal(code, EXACT)).build().findFirst();
    }

    /** The household with the code, or null. */
    public static Household getHouseholdByCode(Box<Household> box, String code) {
        return box.query(Household_.code.equal(code, EXACT)).build().findFirst();
    }

    /** The members whose residency in the household has not ended, in the order they moved in. */
    public static List<Member> getHouseholdResidents(Box<Residency> residencies, Box<Member> members,
                                                     String householdCode) {
        List<Member> residents = new ArrayList<>();
        // openResidencies orders by start date, so the list keeps move-in order; each residency
        // costs one member look-up.
        for (Residency residency : openResidencies(residencies, Residency_.householdCode.equal(householdCode, EXACT))) {
            Member member = getMemberByCode(members, residency.memberCode);
            // A residency whose member is not on the tablet is skipped.
            if (member != null) residents.add(member);
        }
        return residents;
    }

    /** The household the member lives in now, or null when no residency of the member is open. */
    public static Household getHouseholdBy(Box<Household> households, Box<Residency> residencies,
                                           String memberCode) {
        // The list is in start-date order, so the last element is the residency that began latest.
        List<Residency> open = openResidencies(residencies, Residency_.memberCode.equal(memberCode, EXACT));
        // A member lives in one household at a time; the latest residency wins should two be open.
        return open.isEmpty() ? null : getHouseholdByCode(households, open.get(open.size() - 1).householdCode);
    }

    /**
     * The households whose code starts with {@code text} or whose name contains it (and, with
     * {@code withHeadName}, whose head's name contains it), letter case ignored, in the given
     * modules and scope, ordered by code.
     */
    public static List<Household> searchHouseholds(Box<Household> households, String text,
                                                   boolean withHeadName, Collection<String> modules,
                                                   AreaScope scope) {
        // Unlike code look-ups, the search ignores case: "ab" matches code "AB01" by prefix and
        // any name containing "ab" anywhere.
        QueryCondition<Household> match = Household_.code.startsWith(text, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .or(Household_.name.contains(text, QueryBuilder.StringOrder.CASE_INSENSITIVE));
        if (withHeadName) match = match.or(Household_.headName.contains(text, QueryBuilder.StringOrder.CASE_INSENSITIVE));
        // The module and scope checks run as a filter over the text matches, after the query and
        // before the result list is built.
        return households.query(match).order(Household_.code)
                .filter(h -> StringUtil.containsAny(h.modules, modules) && scope.allows(h))
                .build().find();
    }

    /** The youngest age at which a member may answer for the household; 18 when the server sets none. */
    public static int getMinimumRespondentAge(Box<ApplicationParam> box) {
        // An unreadable value also gives 18.
        return intParam(box, "hds.explorer.constraints.respondent.age.min", 18);
    }

    /** How many days after a death its verbal autopsy falls due; 0 when the server sets no wait. */
    public static int getVaWaitDays(Box<ApplicationParam> box) {
        // With 0, a death is due on the day it happened.
        return intParam(box, "hds.explorer.constraints.va.wait.days", 0);
    }

    /** Whether the site records region heads, asked for the household's region (null when unknown). */
    public static boolean isRegionHeadSupported(Box<ApplicationParam> box, Region region) {
        // Without a region the answer is false whatever the parameter says; only "true", in any
        // case, turns it on.
        return region != null && "true".equalsIgnoreCase(getApplicationParamValue(box, "hds.explorer.region.head.support"));
    }

    /** The codes among the given deceased whose verbal autopsy the server closed: interviewed, or no informant. */
    public static Set<String> vaClosedOnServer(Box<Death> box, String[] memberCodes) {
        Set<String> closed = new HashSet<>();
        // An empty or null list returns at once, without running a query.
        if (memberCodes == null || memberCodes.length == 0) return closed;
        // A member with several death records counts as closed when any one of them is.
        for (Death death : box.query(Death_.memberCode.oneOf(memberCodes, EXACT)).build().find()) {
            if (death.vaInterviewed || death.vaNoInformant) closed.add(death.memberCode);
        }
        return closed;
    }

    /** A whole-number parameter; a missing or unreadable value gives the default. */
    public static int intParam(Box<ApplicationParam> box, String name, int defaultValue) {
        String value = getApplicationParamValue(box, name);
        try {
            // The value is trimmed, so " 21 " reads as 21; "21.5" or a number too large for an int
            // gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static List<Residency> openResidencies(Box<Residency> residencies,
                                                   QueryCondition<Residency> which) {
        // Open means the end type still holds NOT_APPLICABLE's code; the start-date order is what
        // both callers rely on.
        return residencies.query(which.and(Residency_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code, EXACT)))
                .order(Residency_.startDate).build().find();
    }
}
