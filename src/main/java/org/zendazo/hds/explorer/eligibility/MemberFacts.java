package org.zendazo.hds.explorer.eligibility;

/**
 * The member facts the eligibility rules consult, detached from any table.
 */
public final class MemberFacts {

    public static final String MALE = "M";
    public static final String FEMALE = "F";

    public String code;
    /**
     * Compared without regard to case, against a form's gender or a group's sex.
     */
    public String gender;        // "M" | "F"

    /** Date of birth, or null when unknown. */
    public Day dateOfBirth;

    /** Age in years as stated, used when the date of birth is unknown. */
    public Integer statedAgeYears;

    /**
     * A member is a resident unless this is set to false; standing and owes both rely on it.
     */
    public boolean resident = true;

    /** Whether the member used to be a resident. */
    public boolean formerResident;

    public boolean householdHead;

    public boolean visitedThisVisit;
    public boolean registeredThisVisit;
    public boolean notUploaded;

    public Pregnancy pregnancy = Pregnancy.NONE;

    public enum Pregnancy {
        NONE,
        PREGNANT,
        DELIVERED_FOLLOW_UP_OPEN,
        DELIVERED_FOLLOW_UP_DONE
    }

    public boolean isFemale() { return FEMALE.equalsIgnoreCase(gender); }

    /** The age in years at this date, falling back to the stated age. */
    public Integer ageInYears(Day atDate) {
        // The date of birth wins whenever both dates are known; otherwise the stated age is used,
        // even if a visit date exists.
        if (dateOfBirth != null && atDate != null)
            return dateOfBirth.yearsUntil(atDate);
        return statedAgeYears;
    }

    /** The age in days at this date, or null without a date of birth. */
    public Long ageInDays(Day atDate) {
        // A stated age gives no age in days, so day limits let through any member without a date
        // of birth.
        if (dateOfBirth != null && atDate != null)
            return dateOfBirth.daysUntil(atDate);
        return null;
    }
}
