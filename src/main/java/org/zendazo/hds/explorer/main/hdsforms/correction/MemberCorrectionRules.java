package org.zendazo.hds.explorer.main.hdsforms.correction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import mz.betainteractive.utilities.GeneralUtil;

import org.zendazo.hds.explorer.model.Member;

/**
 * The rules a member correction must pass, kept apart from the form so they can be judged on plain
 * values: what the member is registered with, the corrected values and the facts around the member.
 */
public final class MemberCorrectionRules {

    private MemberCorrectionRules() {
    }

    /** A member's correctable values; codes as the model's enums spell them. */
    public static final class Values {
        public final String firstName;
        public final String middleName;
        public final String lastName;
        public final String gender;
        public final Date dob;
        public final String fatherCode;
        public final String motherCode;
        /** set apart because not every caller knows it when building the values */
        public String maritalStatus;

        public Values(String firstName, String middleName, String lastName, String gender, Date dob,
                      String fatherCode, String motherCode) {
            this.firstName = firstName;
            this.middleName = middleName;
            this.lastName = lastName;
            this.gender = gender;
            this.dob = dob;
            this.fatherCode = fatherCode;
            this.motherCode = motherCode;
        }
    }

    /** A known father or mother: what the sex and age checks need. */
    public static final class Parent {
        final String code;
        final String gender;
        final Date dob;

        public Parent(String code, String gender, Date dob) {
            this.code = code;
            this.gender = gender;
            this.dob = dob;
        }
    }

    /** What is known around the member; parents are null when unknown, so they are not checked. */
    public static final class Facts {
        public String personCode;
        public Values registered;
        public Parent father;
        public Parent mother;
        public int minimumFatherAge;
        public int minimumMotherAge;
        public boolean genderChecking;
        public Date dobLatest;
        public boolean parentOrPregnant;
        public String unionStatus;
        public Date today;
    }

    /** The first rule a correction breaks. */
    public enum Problem {
        NOTHING_CHANGED,
        FATHER_IS_PERSON,
        MOTHER_IS_PERSON,
        FATHER_NOT_MALE,
        MOTHER_NOT_FEMALE,
        DOB_IN_FUTURE,
        DOB_AFTER_START,
        FATHER_TOO_YOUNG,
        MOTHER_TOO_YOUNG,
        SEX_CHANGE_NOT_ALLOWED,
        MARITAL_STATUS_DISAGREES_WITH_UNION
    }

    /**
     * @return the first problem of the corrected values, or null when they may be saved. An
     * unchanged correction is reported first, so values registered before a rule existed don't
     * show as an error the field worker did not make.
     */
    public static Problem check(Values corrected, Facts facts) {
        // A null registered value never counts as unchanged, so every rule below is checked.
        if (sameAs(corrected, facts.registered)) return Problem.NOTHING_CHANGED;

        // Skipped when the person's code is unknown.
        if (facts.personCode != null && facts.personCode.equals(corrected.fatherCode)) return Problem.FATHER_IS_PERSON;
        if (facts.personCode != null && facts.personCode.equals(corrected.motherCode)) return Problem.MOTHER_IS_PERSON;

        // Only the parents' sex as known is checked, against the codes "M" and "F"; a parent with
        // no gender fails when checking is on.
        if (facts.genderChecking && facts.father != null && !"M".equals(facts.father.gender)) return Problem.FATHER_NOT_MALE;
        if (facts.genderChecking && facts.mother != null && !"F".equals(facts.mother.gender)) return Problem.MOTHER_NOT_FEMALE;

        Date dob = corrected.dob;
        // Compared as yyyyMMdd text, which sorts like the dates: "20240131" comes before
        // "20240201".
        if (dob != null && day(dob).compareTo(day(facts.today)) > 0) return Problem.DOB_IN_FUTURE;
        if (dob != null && facts.dobLatest != null && day(dob).compareTo(day(facts.dobLatest)) > 0) return Problem.DOB_AFTER_START;

        // Never reported when the child's or the parent's date of birth is unknown.
        if (tooYoung(facts.father, dob, facts.minimumFatherAge)) return Problem.FATHER_TOO_YOUNG;
        if (tooYoung(facts.mother, dob, facts.minimumMotherAge)) return Problem.MOTHER_TOO_YOUNG;

        String registeredGender = facts.registered == null ? null : facts.registered.gender;
        // With no registered gender, any sex may be set.
        if (!sexChangeAllowed(registeredGender, corrected.gender, facts.parentOrPregnant)) return Problem.SEX_CHANGE_NOT_ALLOWED;

        String registeredStatus = facts.registered == null ? null : facts.registered.maritalStatus;
        // A null corrected status is not judged, as the cascade then keeps the registered one.
        if (corrected.maritalStatus != null
                && !maritalStatusAllowed(registeredStatus, corrected.maritalStatus, facts.unionStatus)) {
            return Problem.MARITAL_STATUS_DISAGREES_WITH_UNION;
        }
        return null;
    }

    /**
     * The latest date of birth the member's first residency and head relationship allow. A start
     * by birth is the registered date of birth itself, the very value a correction may fix, so it
     * sets no limit.
     */
    public static Date dobLatest(Date resStart, boolean resIsBirth, Date relStart, boolean relIsBirth) {
        // e.g. residency started by birth and relationship on 2010-03-01 gives 2010-03-01; both by
        // birth give null, meaning no limit.
        Date latest = resIsBirth ? null : resStart;
        if (!relIsBirth && relStart != null && (latest == null || relStart.before(latest))) {
            latest = relStart;
        }
        return latest;
    }

    /** A blank code or the unknown individual's code. */
    public static boolean isUnknownParent(String code) {
        return code == null || code.trim().isEmpty() || Member.getUnknownIndividual().code.equals(code);
    }

    /** A parent or a member with a pregnancy record keeps the sex they were registered with. */
    public static boolean sexChangeAllowed(String regGender, String liveGender, boolean parentOrPregnant) {
        if (regGender == null || liveGender == null || regGender.equals(liveGender)) return true;
        return !parentOrPregnant;
    }

    /**
     * The registered status may stay; a new status must agree with the member's current union,
     * when there is one.
     */
    public static boolean maritalStatusAllowed(String regCode, String newCode, String unionCode) {
        // A null union code means no current union, so any status passes.
        if (Objects.equals(regCode, newCode) || unionCode == null) return true;
        return unionCode.equals(newCode);
    }

    private static boolean tooYoung(Parent parent, Date childDob, int minimumAge) {
        if (parent == null || parent.dob == null || childDob == null) return false;
        // Strict: a parent exactly the minimum age passes.
        return GeneralUtil.getAge(parent.dob, childDob) < minimumAge;
    }

    private static boolean sameAs(Values a, Values b) {
        // Dates match by day, and a null corrected marital status counts as unchanged.
        return b != null
                && Objects.equals(a.firstName, b.firstName)
                && Objects.equals(a.middleName, b.middleName)
                && Objects.equals(a.lastName, b.lastName)
                && Objects.equals(a.gender, b.gender)
                && Objects.equals(a.dob == null ? null : day(a.dob), b.dob == null ? null : day(b.dob))
                && Objects.equals(a.fatherCode, b.fatherCode)
                && Objects.equals(a.motherCode, b.motherCode)
                && (a.maritalStatus == null || a.maritalStatus.equals(b.maritalStatus));
    }

    /** Dates are compared by calendar day: a form's date carries no time of day. */
    private static String day(Date date) {
        // A new formatter each call, as SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII so the text compares in order.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }
}
