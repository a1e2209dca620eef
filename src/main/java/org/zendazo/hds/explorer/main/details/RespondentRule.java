package org.zendazo.hds.explorer.main.details;

import java.util.LinkedHashMap;
import java.util.Map;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.NoVisitReason;
import org.zendazo.hds.explorer.model.enums.VisitReason;

/**
 * Rules for the visit's respondent: who may answer, when a visit is still waiting for one, how
 * a visit with nobody answering is closed, and which form columns record the respondent.
 */
public final class RespondentRule {

    /** The default minimum age of a respondent. */
    public static final int DEFAULT_MINIMUM_AGE = 18;

    private RespondentRule() {
    }

    /** Whether a member is at least {@code minimumAge} years old. */
    public static boolean isOldEnough(Member member, int minimumAge) {
        // Exactly the minimum age counts as old enough; a 17-year-old fails the default of 18.
        return member != null && member.age >= minimumAge;
    }

    /**
     * Whether a possible visit with a saved form still has no respondent.
     */
    public static boolean isPending(Visit visit) {
        // A null visitPossible is not pending; only explicit TRUE is.
        return visit != null
                && Boolean.TRUE.equals(visit.visitPossible)
                && StringUtil.isBlank(visit.respondentCode)
                && !StringUtil.isBlank(visit.recentlyCreatedUri);
    }

    /**
     * Only a pending visit to a new household may be closed as "nobody answers".
     */
    public static boolean canCloseAsNobodyAnswers(Visit visit) {
        return isPending(visit)
                && visit.visitReason == VisitReason.NEW_HOUSEHOLD;
    }

    /**
     * The form columns written when a visit is closed as "nobody answers": no respondent, and the
     * visit not possible because there was no respondent.
     */
    public static Map<String, String> nobodyAnswersColumns() {
        // Starting from the no-respondent columns clears the respondent, relationship and
        // interpreter columns first.
        Map<String, String> writes = savedColumns(null, null, true, null);
        writes.put("visitPossible", "0");
        // The whyNotvisit code is written alongside the enum code; both must stay in step.
        writes.put("whyNotvisit", HhlMappers.WHY_NOT_VISIT_NO_RESPONDENT);
        writes.put("visitNotPossibleReason", NoVisitReason.NO_RESPONDENT.code);
        writes.put("otherReasonnot", "");
        return writes;
    }

    /**
     * The form columns written to make a visit possible again, clearing the not-possible reason.
     */
    public static Map<String, String> possibleAgainColumns(String firstHeadName) {
        Map<String, String> writes = new LinkedHashMap<>();
        writes.put("visitPossible", "1");
        writes.put("whyNotvisit", "");
        writes.put("visitNotPossibleReason", "");
        writes.put("otherReasonnot", "");
        // Null head name is written as an empty answer, not left out.
        writes.put("headName", firstHeadName == null ? "" : firstHeadName);
        return writes;
    }

    /**
     * Closes the visit as not possible because there was no respondent, clearing everything
     * recorded about the respondent and the interpreter.
     */
    public static void closeAsNobodyAnswers(Visit visit) {
        // The visit reason is left unchanged; only possibility and respondent fields are cleared.
        visit.visitPossible = false;
        visit.visitNotPossibleReason = NoVisitReason.NO_RESPONDENT;
        visit.otherReasonnot = null;
        visit.respondentCode = null;
        visit.nameRespondent = null;
        visit.residentInhh = null;
        visit.respondentRelation = null;
        visit.needInterpreter = false;
        visit.nameInterpreter = null;
    }

    /**
     * The respondent's name: the name given on the visit, else the member's name, else empty.
     */
    public static String nameOf(Visit visit, Member named) {
        if (visit == null) {
            return "";
        }
        // A blank name on the visit falls through to the member's name.
        if (!StringUtil.isBlank(visit.nameRespondent)) {
            return visit.nameRespondent;
        }
        return named == null || named.name == null ? "" : named.name;
    }

    /**
     * The form columns that record the respondent, without the interpreter answers.
     */
    public static Map<String, String> savedColumns(String respondentCode, String nameRespondent,
                                                   boolean residentInHh, String householdHeadRelationship) {
        return savedColumns(respondentCode, nameRespondent, residentInHh, householdHeadRelationship,
                null, null, null);
    }

    /**
     * As above, plus the relationship's free text and the interpreter answers. A null
     * relationship or {@code needInterpreter} leaves those columns out when a respondent is
     * recorded; with no respondent they are all cleared.
     */
    public static Map<String, String> savedColumns(String respondentCode, String nameRespondent,
                                                   boolean residentInHh, String householdHeadRelationship,
                                                   String respondentRelationOther,
                                                   Boolean needInterpreter, String nameInterpreter) {
        Map<String, String> writes = new LinkedHashMap<>();
        // A blank code, including spaces only, counts as no respondent.
        boolean nobodyRecorded = StringUtil.isBlank(respondentCode);

        writes.put("respondentExists", String.valueOf(!nobodyRecorded));
        // A missing respondent is never marked not resident.
        writes.put("respondentNotResident", String.valueOf(!nobodyRecorded && !residentInHh));

        writes.put("residentInhh", nobodyRecorded ? "" : residentInHh ? "1" : "0");
        writes.put("respondentCode", nobodyRecorded ? "" : respondentCode);
        writes.put("nameRespondent", nobodyRecorded || nameRespondent == null ? "" : nameRespondent);
        // the relationship is only recorded for a non-resident respondent
        if (nobodyRecorded || residentInHh) {
            writes.put("respondentRelation", "");
            writes.put("respondentRelationOther", "");
        } else if (householdHeadRelationship != null) {
            writes.put("respondentRelation", householdHeadRelationship);
            // the free text only when the relationship needs specifying
            writes.put("respondentRelationOther", RespondentRelation.needsSpecifying(householdHeadRelationship)
                    && respondentRelationOther != null
                    ? respondentRelationOther.trim() : "");
        }
        // With no respondent the interpreter columns are cleared regardless of needInterpreter.
        if (nobodyRecorded) {
            writes.put("needInterpreter", "");
            writes.put("nameInterpreter", "");
            return writes;
        }
        // A null needInterpreter leaves the interpreter columns untouched.
        if (needInterpreter != null) {
            writes.put("needInterpreter", needInterpreter ? "1" : "0");
            // The interpreter name is cleared when no interpreter is needed.
            writes.put("nameInterpreter", needInterpreter && nameInterpreter != null
                    ? nameInterpreter.trim() : "");
        }
        return writes;
    }
}
