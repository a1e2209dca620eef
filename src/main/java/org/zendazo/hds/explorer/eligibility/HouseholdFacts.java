package org.zendazo.hds.explorer.eligibility;

/**
 * The household facts visit eligibility needs but does not own.
 */
public final class HouseholdFacts {

    public enum Kind {
        REGULAR,
        INSTITUTIONAL
    }

    public String code;
    public Kind kind = Kind.REGULAR;
    /** Deaths still awaiting a verbal autopsy. */
    public int pendingVaDeaths;
    public int residentCount;

    public boolean newlyRegistered;

    /** The resident head, or null if there is none. */
    public MemberFacts residentHead;

    /** Whether the household's respondent has been registered. */
    public boolean respondentRegistered = true;
    public boolean locationOnTablet = true;

    public boolean isInstitutional() {
        return kind == Kind.INSTITUTIONAL;
    }
}
