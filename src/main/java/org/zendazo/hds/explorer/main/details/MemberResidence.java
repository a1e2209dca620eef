package org.zendazo.hds.explorer.main.details;

import java.util.Date;

import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Whether a member is resident, moved out or died, decided from the residency end type, with the
 * date that belongs to it.
 */
public final class MemberResidence {

    public enum Kind {
        RESIDENT,   // end type NOT_APPLICABLE
        MOVED_OUT,  // EXTERNAL/INTERNAL_OUTMIGRATION
        DIED,       // DEATH
        UNKNOWN     // no end type, or any other
    }

    public final Kind kind;
    /**
     * The start date for a resident; the end date for a member who moved out or died; null for
     * {@link Kind#UNKNOWN}.
     */
    public final Date date;

    private MemberResidence(Kind kind, Date date) {
        this.kind = kind;
        this.date = date;
    }

    public static MemberResidence of(Member member) {
        // A missing member is treated like an unknown end type.
        if (member == null) return new MemberResidence(Kind.UNKNOWN, null);
        return of(member.endType, member.startDate, member.endDate);
    }

    public static MemberResidence of(ResidencyEndType endType, Date startDate, Date endDate) {
        if (endType == null) return new MemberResidence(Kind.UNKNOWN, null);
        switch (endType) {
            case NOT_APPLICABLE:
                // A resident carries the start date, the others the end date; either may be null.
                return new MemberResidence(Kind.RESIDENT, startDate);
            case EXTERNAL_OUTMIGRATION:
            case INTERNAL_OUTMIGRATION:
                return new MemberResidence(Kind.MOVED_OUT, endDate);
            case DEATH:
                return new MemberResidence(Kind.DIED, endDate);
            default:
                // any other end type gives no known residence
                return new MemberResidence(Kind.UNKNOWN, null);
        }
    }
}
