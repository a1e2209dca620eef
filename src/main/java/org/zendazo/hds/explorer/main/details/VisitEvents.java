package org.zendazo.hds.explorer.main.details;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.main.hdsforms.listing.HhlMappers;

/**
 * Reads the visit's yes/no event answers and their counts.
 */
public final class VisitEvents {

    private VisitEvents() {
    }

    /**
     * The answer as yes/no, or null while the question has not been answered.
     */
    public static Boolean answer(String answer) {
        // Blank means unanswered, distinct from a "no" answer.
        return StringUtil.isBlank(answer) ? null : HhlMappers.isYes(answer);
    }

    /**
     * The number of events when the answer is yes and a count was given, otherwise null.
     */
    public static Integer count(String answer, String count) {
        if (Boolean.TRUE.equals(answer(answer)) && !StringUtil.isBlank(count)) {
            try {
                // A count with spaces around it is accepted; "3 " gives 3.
                return Integer.parseInt(count.trim());
            } catch (NumberFormatException ignored) {
                // not a number: no count
            }
        }
        return null;
    }
}
