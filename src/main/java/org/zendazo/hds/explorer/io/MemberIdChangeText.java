package org.zendazo.hds.explorer.io;

import android.content.Context;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.MemberIdChange;

/** The texts shown when a member's code was changed or a code clash blocked an upload. */
public final class MemberIdChangeText {

    private MemberIdChangeText() {}

    /** The old and the new code. */
    public static String title(Context context, MemberIdChange change) {
        return context.getString(R.string.member_id_changed_title_lbl, change.oldCode, change.newCode);
    }

    /** Who took the old code, and what was accepted under it. */
    public static String reason(Context context, MemberIdChange change) {
        // Without a taker name a generic reason is shown.
        String why = StringUtil.isBlank(change.takenBy)
                ? context.getString(R.string.member_id_changed_reason_unnamed_lbl)
                : context.getString(R.string.member_id_changed_reason_lbl, change.takenBy);

        // Without accepted entries the sentence stops at the reason.
        if (StringUtil.isBlank(change.acceptedUnderOldCode)) {
            return why;
        }

        return why + " " + context.getString(R.string.member_id_changed_accepted_lbl,
                // One entry per line when stored; listed comma-separated in the sentence.
                change.acceptedUnderOldCode.trim().replace("\n", ", "));
    }

    /** Name, title and reason on one line. */
    public static String line(Context context, MemberIdChange change) {
        String who = StringUtil.isBlank(change.memberName) ? "" : change.memberName + ": ";
        return who + title(context, change) + ". " + reason(context, change);
    }

    /** The message for an upload blocked by a member code clash. */
    public static String blocked(Context context, MemberIdClash.Outcome outcome) {
        // Without a taker name the clash names someone else generically.
        String nobody = StringUtil.isBlank(outcome.clash.takenBy)
                ? context.getString(R.string.member_id_clash_someone_else_lbl) : outcome.clash.takenBy;

        // Every block other than running out of numbers is worded as not allowed here.
        int then = outcome.blocked == MemberIdClash.Blocked.NO_NUMBER_LEFT
                ? R.string.member_id_clash_blocked_no_number_lbl
                : R.string.member_id_clash_blocked_not_here_lbl;

        return context.getString(R.string.member_id_clash_blocked_lbl,
                outcome.clash.code, nobody, context.getString(then));
    }
}
