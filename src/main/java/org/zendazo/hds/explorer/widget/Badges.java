package org.zendazo.hds.explorer.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Locale;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.data.status.HouseholdVisitStatus;
import org.zendazo.hds.explorer.data.status.MemberDue;
import org.zendazo.hds.explorer.data.status.RoundWorklist;
import org.zendazo.hds.explorer.model.Visit;

/**
 * Shared badge treatments, so call sites set content, not colours.
 *
 * The {@code showXxx} methods also carry the display policy: which facts a list shows, decided
 * here so every list inherits the decision. Unknown (null) input hides the badge.
 */
public final class Badges {

    private Badges() {
    }

    /** The visited tint. */
    public static void tint(TextView badge, CharSequence text) {
        badge.setBackgroundResource(R.drawable.ui_badge_tint);
        badge.setTextColor(ContextCompat.getColor(badge.getContext(), R.color.ui_primary_pressed));
        badge.setText(text);
        badge.setVisibility(View.VISIBLE);
    }

    public static void tint(TextView badge, int textRes) {
        tint(badge, badge.getContext().getString(textRes));
    }

    /** The amber treatment: in progress, attention, due. */
    public static void amber(TextView badge, CharSequence text) {
        badge.setBackgroundResource(R.drawable.ui_badge_amber);
        badge.setTextColor(ContextCompat.getColor(badge.getContext(), R.color.status_attention_ink));
        badge.setText(text);
        badge.setVisibility(View.VISIBLE);
    }

    public static void amber(TextView badge, int textRes) {
        amber(badge, badge.getContext().getString(textRes));
    }

    /** The muted neutral badge. */
    public static void muted(TextView badge, CharSequence text) {
        badge.setBackgroundResource(R.drawable.ui_badge_muted);
        badge.setTextColor(ContextCompat.getColor(badge.getContext(), R.color.ui_text_muted));
        badge.setText(text);
        badge.setVisibility(View.VISIBLE);
    }

    public static void muted(TextView badge, int textRes) {
        muted(badge, badge.getContext().getString(textRes));
    }

    /** The rejected treatment. */
    public static void rejected(TextView badge, CharSequence text) {
        badge.setBackgroundResource(R.drawable.ui_badge_rejected);
        badge.setTextColor(ContextCompat.getColor(badge.getContext(), R.color.status_blocking_ink));
        badge.setText(text);
        badge.setVisibility(View.VISIBLE);
    }

    public static void rejected(TextView badge, int textRes) {
        rejected(badge, badge.getContext().getString(textRes));
    }

    /** The settled treatment. */
    public static void settled(TextView badge, CharSequence text) {
        badge.setBackgroundResource(R.drawable.ui_badge_settled);
        badge.setTextColor(ContextCompat.getColor(badge.getContext(), R.color.status_settled));
        badge.setText(text);
        badge.setVisibility(View.VISIBLE);
    }

    public static void settled(TextView badge, int textRes) {
        settled(badge, badge.getContext().getString(textRes));
    }

    // --- display policy ----------------------------
    // The rules live here, beside the treatments, so call sites express intent and the
    // lists cannot drift apart.

    /**
     * Visit status: open → amber "visit in progress"; last visited → tint with the day.
     * No status, kind NONE, or no last visit date → no badge.
     */
    public static void showVisitStatus(TextView badge, HouseholdVisitStatus status) {
        // A NONE status hides the badge before the open check, so it is never shown as open.
        if (status == null || status.kind == HouseholdVisitStatus.Kind.NONE) {
            badge.setVisibility(View.GONE);
        } else if (status.isOpen()) {
            amber(badge, R.string.shared_badge_visit_open);
        } else if (status.lastVisitDate == null) {
            badge.setVisibility(View.GONE);
        } else {
            tint(badge, visitedText(badge.getContext(), status.lastVisitDate));
        }
    }

    /** The round state of the given visit: not possible, open, visited (with the day if
     *  known), or not visited. */
    public static void showRoundState(TextView badge, Visit round) {
        switch (RoundWorklist.stateOf(round)) {
            case NOT_POSSIBLE:
                amber(badge, R.string.shared_badge_visit_not_possible);
                break;
            case VISITED:
                // A round that is visited but still open shows as in progress and not as visited.
                if (HouseholdVisitStatus.isOpen(round)) {
                    amber(badge, R.string.shared_badge_visit_open);
                } else if (round.visitDate == null) {
                    tint(badge, R.string.shared_badge_visited_undated);
                } else {
                    tint(badge, visitedText(badge.getContext(), round.visitDate));
                }
                break;
            // Every other state, including any added later, shows the muted not visited badge.
            default:
                muted(badge, R.string.shared_badge_not_visited);
                break;
        }
    }

    /** Due: amber "due" when due, hidden otherwise. */
    public static void showDue(TextView badge, MemberDue due) {
        if (due != null && due.isDue()) {
            amber(badge, R.string.shared_badge_due);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /** Local-only rows get a tint "new" badge. */
    public static void showNew(TextView badge, boolean isNew) {
        if (isNew) {
            tint(badge, R.string.shared_badge_new);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /** Amber "{n} days overdue" (pluralised), hidden when not overdue. */
    public static void showOverdue(TextView badge, int days) {
        // Zero or negative days hide the badge; the count is passed twice, once to pick the plural
        // form and once as the number shown.
        if (days > 0) {
            amber(badge, badge.getContext().getResources().getQuantityString(
                    R.plurals.pregnancy_panel_overdue_days_badge, days, days));
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /** The "visited" text with the day in the current round's calendar. */
    public static String visitedText(Context context, Date visitDate) {
        return context.getString(R.string.shared_badge_visited,
                shortDate(CalendarDates.current(context), visitDate, Locale.getDefault()));
    }

    public static String shortDate(CalendarDates dates, Date date, Locale locale) {
        return dates.shortDay(date, locale);
    }
}
