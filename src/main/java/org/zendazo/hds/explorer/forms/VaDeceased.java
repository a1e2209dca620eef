package org.zendazo.hds.explorer.forms;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.forms.followon.ParentAnswers;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Member;

/**
 * The deceased a verbal autopsy interview is about: which deaths of a household still wait for
 * one, which are due, and the values a new interview starts with.
 */
public final class VaDeceased {

    /** The column of a verbal autopsy instance that names the deceased. */
    static final String DECEASED_CODE = "deceasedCode";

    private VaDeceased() {
    }

    /** A saved verbal autopsy interview and the deceased its file names. */
    public static final class Interview {
        public final String uuid;
        public final String status;
        /** Null when the file is missing or does not name anybody. */
        public final String deceasedCode;

        Interview(String uuid, String status, String deceasedCode) {
            this.uuid = uuid;
            this.status = status;
            this.deceasedCode = deceasedCode;
        }

        boolean isVoided() {
            // Compared ignoring case; an interview with a null status is not voided.
            return "VOIDED".equalsIgnoreCase(status);
        }
    }

    /** Reads the deceased's code from the interview's saved XML file, if there is one. */
    public static Interview interview(String uuid, String status, File xmlFile) {
        String code = xmlFile == null ? null : ParentAnswers.read(xmlFile.getPath()).get(DECEASED_CODE);
        // A blank code counts as naming nobody; a code is stored trimmed so later comparisons
        // match.
        return new Interview(uuid, status, StringUtil.isBlank(code) ? null : code.trim());
    }

    /**
     * The deaths, in the given order, that no saved interview names (voided ones aside) and whose
     * autopsy the server has not closed.
     */
    public static List<Member> pending(List<Member> deaths, List<Interview> saved, Set<String> closedOnServer) {
        Set<String> interviewed = new HashSet<String>();
        if (saved != null) {
            for (Interview interview : saved) {
                // Voided interviews and those that name nobody do not count, so their deceased
                // stay pending.
                if (interview != null && !interview.isVoided() && interview.deceasedCode != null) {
                    interviewed.add(interview.deceasedCode);
                }
            }
        }
        List<Member> pending = new ArrayList<Member>();
        if (deaths == null) return pending;
        for (Member death : deaths) {
            // A death with no code cannot be matched against an interview and is left out.
            if (death == null || death.code == null || interviewed.contains(death.code)) continue;
            // A null set counts as nothing closed on the server.
            if (closedOnServer != null && closedOnServer.contains(death.code)) continue;
            pending.add(death);
        }
        return pending;
    }

    /**
     * The pending deaths at least {@code waitDays} calendar days old at {@code now}; a death with
     * no date cannot be timed and waits.
     */
    public static List<Member> due(List<Member> pending, int waitDays, Date now) {
        List<Member> due = new ArrayList<Member>();
        if (pending == null || now == null) return due;
        for (Member death : pending) {
            if (death == null || death.endDate == null) continue;
            // Whole calendar days between the two dates: a death on the 1st checked on the 8th is
            // 7 days old, due with waitDays 7 but not with 8.
            long days = EligibilityFacts.day(death.endDate).daysUntil(EligibilityFacts.day(now));
            // A death dated after now gives a negative count and is not due with waitDays 0.
            if (days >= waitDays) due.add(death);
        }
        return due;
    }

    /** The interview's header code: the deceased's code, or the household's while nobody is chosen. */
    public static String headerCode(String deceasedCode, String householdCode) {
        return StringUtil.isBlank(deceasedCode) ? householdCode : deceasedCode.trim();
    }

    /** The answers a new interview about {@code deceased} starts with, by column name; unknown ones are left out. */
    public static Map<String, String> preloads(Member deceased, Death death, Member respondent) {
        // Preloaded dates are always Gregorian, whatever calendar the site shows.
        DateUtil dates = new DateUtil(DateUtil.SupportedCalendar.GREGORIAN);
        // Insertion order is kept, so the columns come out in the order they are put.
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (deceased != null) {
            put(values, DECEASED_CODE, deceased.code);
            put(values, "deceasedName", deceased.name);
            put(values, "deceasedGender", deceased.gender == null ? null : deceased.gender.code);
            put(values, "deceasedDob", dates.formatYMD(deceased.dob));
        }
        // The recorded death wins over the end of the residency.
        Date deathDate = death != null && death.deathDate != null ? death.deathDate
                : deceased == null ? null : deceased.endDate;
        put(values, "deathDate", dates.formatYMD(deathDate));
        if (respondent != null) {
            put(values, "respondentCode", respondent.code);
            put(values, "respondentName", respondent.name);
        }
        return values;
    }

    private static void put(Map<String, String> values, String column, String value) {
        // A null value is left out rather than written as an empty answer.
        if (value != null) values.put(column, value);
    }

    /**
     * Whether another saved, not voided interview than the one being edited already names the
     * deceased.
     */
    public static boolean alreadyInterviewed(String deceasedCode, String editingUuid, List<Interview> saved) {
        if (StringUtil.isBlank(deceasedCode) || saved == null) return false;
        for (Interview interview : saved) {
            if (interview == null || interview.isVoided()) continue;
            // The interview being edited is skipped, so saving it again does not count as a second
            // interview.
            if (editingUuid != null && editingUuid.equals(interview.uuid)) continue;
            // The asked code is trimmed to match the saved codes, which interview() stores
            // trimmed.
            if (deceasedCode.trim().equals(interview.deceasedCode)) return true;
        }
        return false;
    }
}
