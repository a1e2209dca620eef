/*
 * Builds follow-up reminders for a household visit and tracks which of them stay due across
 * refreshes. The static cards method turns members with a death or end date into verbal-autopsy
 * items and turns pregnancy registrations into pregnancy items, each carrying the time since its
 * event as worked out by elapsed. An instance then receives such lists through update: current
 * holds the latest list, while seen keeps every item ever passed in, keyed by its key. Because of
 * that, due, done, count and isDue all read from the last update.
 */
package org.zendazo.hds.explorer.forms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyRegistration;

public final class VisitReminders {

    public enum Kind {VERBAL_AUTOPSY, PREGNANCY}
    public enum Unit {DAYS, MONTHS, YEARS}

    /**
     * An amount of time in one unit; toString prints the amount and the enum name in lower case,
     * such as 3 months.
     */
    public static final class Elapsed {
        public final int amount;
        public final Unit unit;

        public Elapsed(int amount, Unit unit) {
            this.amount = amount;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return amount + " " + unit.name().toLowerCase();
        }
    }

    /**
     * The key is "va:" or "pregnancy:" followed by a code and is the identity that update and done
     * match on; since is null when the event date is missing or falls after now.
     */
    public static final class Item {
        public final Kind kind;
        public final String key;
        public final int title;
        public final String memberCode;
        public final Date eventDate;
        public final Elapsed since;

        Item(Kind kind, String key, int title, String memberCode, Date eventDate, Elapsed since) {
            this.kind = kind;
            this.key = key;
            this.title = title;
            this.memberCode = memberCode;
            this.eventDate = eventDate;
            this.since = since;
        }

        @Override
        public String toString() {
            return key + (since == null ? "" : " | " + since);
        }
    }

    /**
     * Keyed by Item.key in order of first appearance; a later item with the same key replaces the
     * value but keeps the original position, so done returns the newest version of each item.
     */
    private final Map<String, Item> seen = new LinkedHashMap<String, Item>();
    private List<Item> current = new ArrayList<Item>();

    // Builds the reminder cards; null inputs are tolerated field by field.
    public static List<Item> cards(List<Member> members,
                                   Map<String, Death> deaths,
                                   Collection<Member> householdMembers,
                                   Map<String, PregnancyRegistration> pregnancies,
                                   Date now) {

        List<Item> out = new ArrayList<Item>();

        if (members != null) {
            for (Member member : members) {
                // Members without a code are skipped, because the code builds the key and looks up
                // the death.
                if (member == null || member.code == null) continue;
                Death death = deaths == null ? null : deaths.get(member.code);
                // the member's end date wins over the recorded death date
                Date eventDate = member.endDate != null ? member.endDate
                             : (death == null ? null : death.deathDate);
                // A card is added for every remaining member, even when neither date exists; then
                // eventDate and since are both null.
                out.add(new Item(Kind.VERBAL_AUTOPSY, "va:" + member.code,
                        R.string.household_visit_follow_up_va_title_lbl,
                        member.code, eventDate, elapsed(eventDate, now)));
            }
        }

        if (pregnancies != null && !pregnancies.isEmpty()) {
            // Keyed by member code, so each pregnancy gets one card; household members come first
            // in their iteration order, and a repeated code keeps its first position.
            Map<String, Member> ordered = new LinkedHashMap<String, Member>();

            if (householdMembers != null) {
                for (Member member : householdMembers) {
                    if (member != null && member.code != null
                            && pregnancies.containsKey(member.code)) {
                        ordered.put(member.code, member);
                    }
                }
            }

            // Members not in the household must still get their card.
            for (String code : pregnancies.keySet()) {
                if (code != null && !ordered.containsKey(code)) {
                    // The placeholder carries only the code, which is all that pregnancy reads
                    // from the mother.
                    Member missing = new Member();
                    missing.code = code;
                    ordered.put(code, missing);
                }
            }

            for (Member member : ordered.values()) {
                PregnancyRegistration pregnancy = pregnancies.get(member.code);
                // Skips codes whose map value is null.
                if (pregnancy == null) continue;
                out.add(pregnancy(pregnancy, member, now));
            }
        }

        return out;
    }

    private static Item pregnancy(PregnancyRegistration pregnancy, Member mother, Date now) {
        // The registration code keys the card; the mother's code stands in when it is missing.
        String id = pregnancy.code != null ? pregnancy.code : mother.code;

        return new Item(Kind.PREGNANCY, "pregnancy:" + id,
                R.string.household_visit_follow_up_pregnancy_title_lbl,
                mother.code, pregnancy.recordedDate,
                elapsed(pregnancy.recordedDate, now));
    }

    /**
     * Counts whole calendar months between the two days and takes one off when the end day of the
     * month is earlier than the start day. Under 2 months the result is in days, under 24 it is in
     * months, and otherwise it is in whole years with the remainder dropped, so 35 months gives 2
     * years. For example, from the 31st of a month to the 1st two months later, months is 2, less
     * one because 1 < 31, which leaves 1, so the exact day count is returned instead.
     */
    public static Elapsed elapsed(Date from, Date now) {
        if (from == null || now == null) {
            return null;
        }

        Calendar start = day(from);
        Calendar end = day(now);

        // An event after now gives null, the same as a missing date.
        if (start.after(end)) {
            return null;
        }

        int months = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);

        if (end.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }

        if (months < 2) {
            // Both calendars sit at noon, so a daylight-saving hour moves the millisecond
            // difference by less than half a day, and rounding still gives whole days.
            int days = (int) Math.round(
                    (end.getTimeInMillis() - start.getTimeInMillis()) / 86400000d);
            return new Elapsed(days, Unit.DAYS);
        }

        if (months < 24) {
            return new Elapsed(months, Unit.MONTHS);
        }

        return new Elapsed(months / 12, Unit.YEARS);
    }

    /**
     * Uses the default time zone and sets the time to noon, so only the calendar day of the date
     * counts.
     */
    private static Calendar day(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public void update(List<Item> items) {
        // Copies the list, so later changes to the caller's list do not alter current; null clears
        // the due items but leaves seen untouched.
        current = items == null ? new ArrayList<Item>() : new ArrayList<Item>(items);

        for (Item item : current) {
            seen.put(item.key, item);
        }
    }

    /**
     * Returns a copy, so callers cannot change current through it.
     */
    public List<Item> due() {
        return new ArrayList<Item>(current);
    }

    // Items seen in an earlier update that are no longer due.
    public List<Item> done() {
        // Matching is by key only, so an item that becomes due again leaves the done list.
        Set<String> active = new HashSet<String>();
        for (Item item : current) {
            active.add(item.key);
        }

        List<Item> out = new ArrayList<Item>();
        for (Item item : seen.values()) {
            if (!active.contains(item.key)) {
                out.add(item);
            }
        }
        return out;
    }

    public int count() {
        return current.size();
    }

    /**
     * A null memberCode matches any item of the given kind; otherwise the item's member code must
     * be equal.
     */
    public boolean isDue(Kind kind, String memberCode) {
        for (Item item : current) {
            if (item.kind != kind) continue;
            if (memberCode != null && !memberCode.equals(item.memberCode)) continue;
            return true;
        }
        return false;
    }
}
