package org.zendazo.hds.explorer.main.hdsforms.functions;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.EthiopianDate;
import mz.betainteractive.utilities.GeneralUtil;

/**
 * Helper functions used by form expressions. Results are returned as the text the expression
 * evaluator expects: "true"/"false", a quoted value, or plain text.
 */
public class FormExpressionFunctions {

    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /** Separator of multiple-choice values. */
    private static final String DELIMITER = ",";

    /** The date format used for all date values. */
    private static final String YMD = "yyyy-MM-dd";

    /** The Ethiopic month number of Megabit, used as the birthday month for ages given in years. */
    private static final int MEGABIT = 7;

    /** Largest accepted reported age, in years and in months. */
    public static final int REPORTED_YEARS_MAX = 120;
    public static final int REPORTED_MONTHS_MAX = 59;
    public static final String AGE_UNIT_YEARS = "1";
    public static final String AGE_UNIT_MONTHS = "2";

    /** Problems with a DOB: it lies in the future, it is below the minimum age, or it postdates the
     *  visit. An empty result means the date is clean. */
    public static final String DOB_TOO_YOUNG = "young";
    public static final String DOB_IN_FUTURE = "future";
    public static final String DOB_AFTER_VISIT = "visit";

    /** Name that resolves to the current year unless a value was registered under it. */
    public static final String CURRENT_YEAR = "current_year";

    /**
     * @return the computed value as the form and the other helpers know it, or {@code null} when the
     *         expression is not one of the functions this file supports.
     */
    public String resolve(String expression, String[] args) {
        if (expression == null) {
            return null;
        }

        String name = nameOf(expression);

        if ("selected".equals(name)) {
            return bool(selected(arg(args, 0), arg(args, 1)));
        }
        if ("selected_any".equals(name)) {
            return bool(selectedAny(arg(args, 0), arg(args, 1)));
        }
        if ("selected_count".equals(name)) {
            return String.valueOf(selectedCount(arg(args, 0)));
        }
        if ("exclusive".equals(name)) {
            return bool(exclusive(arg(args, 0), arg(args, 1)));
        }

        if ("between".equals(name)) {
            return bool(between(arg(args, 0), arg(args, 1), arg(args, 2)));
        }
        if ("at_most".equals(name)) {
            return bool(atMost(arg(args, 0), arg(args, 1)));
        }
        if ("at_least".equals(name)) {
            return bool(atLeast(arg(args, 0), arg(args, 1)));
        }
        if ("decimals_at_most".equals(name)) {
            return bool(decimalsAtMost(arg(args, 0), arg(args, 1)));
        }
        if ("sum".equals(name)) {
            return "'" + sum(args) + "'";
        }

        if ("date_not_future".equals(name)) {
            return bool(dateNotFuture(arg(args, 0)));
        }
        if ("date_not_before".equals(name)) {
            return bool(dateNotBefore(arg(args, 0), arg(args, 1)));
        }
        if ("date_not_after".equals(name)) {
            return bool(dateNotAfter(arg(args, 0), arg(args, 1)));
        }
        if ("date_after".equals(name)) {
            return bool(dateAfter(arg(args, 0), arg(args, 1)));
        }
        if ("days_at_most".equals(name)) {
            return bool(daysAtMost(arg(args, 0), arg(args, 1), arg(args, 2)));
        }

        if ("age_at_least".equals(name)) {
            String scope = arg(args, 2);
            // The third argument, when present, is taken as the reference date, even if it is
            // blank. With only two arguments the age is measured at today.
            boolean youngAllowed = args != null && args.length > 2;
            return bool(ageAtLeast(arg(args, 0), arg(args, 1), youngAllowed, scope));
        }
        if ("age_years".equals(name)) {
            return ageYears(arg(args, 0), arg(args, 1));
        }
        if ("age_days".equals(name)) {
            return ageDays(arg(args, 0), arg(args, 1));
        }
        if ("dob_from_age".equals(name)) {
            // The result is wrapped in quotes even when it is empty, giving ''.
            return "'" + dobFromAge(arg(args, 0), arg(args, 1), arg(args, 2)) + "'";
        }
        if ("value".equals(name)) {
            // This returns the stored value as it is, without quotes, and "" when nothing is
            // registered under the name.
            String v = named.get(unquote(arg(args, 0)));
            return v == null ? "" : v;
        }

        return null;
    }

    /**
     * @param interpolated the whole interpolated value: a single choice, a comma-separated list,
     *                     or the literal four characters "null"
     * @param choice       the choice the form names
     */
    public boolean selected(String interpolated, String choice) {
        if (choice == null) {
            return false;
        }
        List<String> got = split(interpolated);
        // Both sides are trimmed, so "1, 2" matches the choice " 2 ".
        return got.contains(choice.trim());
    }

    /** True when at least one of the named choices is selected. */
    public boolean selectedAny(String interpolated, String choices) {
        if (choices == null) {
            return false;
        }
        List<String> got = split(interpolated);
        for (String c : split(choices)) {
            if (got.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /** How many choices are selected. */
    public int selectedCount(String interpolated) {
        return split(interpolated).size();
    }

    /**
     * True when the named exclusive choice is not combined with any other.
     */
    public boolean exclusive(String interpolated, String exclusiveChoice) {
        List<String> got = split(interpolated);
        // An empty or single selection can never break exclusivity, whatever it holds.
        if (got.size() < 2) {
            return true;
        }
        for (String c : split(exclusiveChoice)) {
            if (got.contains(c)) {
                return false;
            }
        }
        return true;
    }


    /**
     * @param value     the interpolated value
     * @param minRef    the lower bound: a literal, or the name of a calculation that may be absent
     * @param maxRef    likewise the upper bound
     */
    public boolean between(String value, String minRef, String maxRef) {
        if (blank(value)) {
            return true;
        }

        BigDecimal v = number(value);
        if (v == null) {
            return false;
        }

        String minText = reference(minRef);
        String maxText = reference(maxRef);

        // A range with whole-number bounds rejects a fractional value.
        if (isWhole(minText) && isWhole(maxText) && v.stripTrailingZeros().scale() > 0) {
            return false;
        }

        BigDecimal min = number(minText);
        BigDecimal max = number(maxText);

        // A missing bound, or a name with no registered value, leaves that side open.
        if (min != null && v.compareTo(min) < 0) {
            return false;
        }
        return max == null || v.compareTo(max) <= 0;
    }


    public boolean atMost(String value, String maxRef) {
        BigDecimal v = number(value);
        BigDecimal max = number(reference(maxRef));
        // Unlike between, a value that is not a number passes here.
        return v == null || max == null || v.compareTo(max) <= 0;
    }

    public boolean atLeast(String value, String minRef) {
        BigDecimal v = number(value);
        BigDecimal min = number(reference(minRef));
        return v == null || min == null || v.compareTo(min) >= 0;
    }


    public boolean decimalsAtMost(String value, String maxRef) {
        if (blank(value)) {
            return true;
        }
        BigDecimal v = number(value);
        BigDecimal max = number(reference(maxRef));
        if (v == null) {
            return false;
        }
        // A fractional maximum is truncated, e.g. "1.9" allows one decimal.
        return max == null || v.stripTrailingZeros().scale() <= max.intValue();
    }

    /** Sums the numeric arguments, skipping the others; empty when none is a number. */
    public String sum(String[] args) {
        BigDecimal total = null;
        if (args != null) {
            for (String a : args) {
                BigDecimal n = number(a);
                if (n != null) {
                    total = total == null ? n : total.add(n);
                }
            }
        }
        return total == null ? "" : total.toPlainString();
    }

    /** True when the date is not after today. An unreadable date passes. */
    public boolean dateNotFuture(String date) {
        Date d = leadingDate(reference(date));
        // Today is formatted and reparsed to midnight, so any time of day today still counts as
        // not future.
        return d == null || !d.after(date(formatYmd(today.get())));
    }

    /** True when {@code date} is not before {@code notBefore}. */
    public boolean dateNotBefore(String date, String notBefore) {
        Date d = leadingDate(reference(date));
        Date floor = leadingDate(reference(notBefore));
        return d == null || floor == null || !d.before(floor);
    }

    /** True when {@code date} is not after {@code notAfter}. */
    public boolean dateNotAfter(String date, String notAfter) {
        Date d = leadingDate(reference(date));
        Date ceiling = leadingDate(reference(notAfter));
        return d == null || ceiling == null || !d.after(ceiling);
    }

    /** True when {@code date} is strictly after {@code other}. */
    public boolean dateAfter(String date, String other) {
        Date a = leadingDate(reference(date));
        Date b = leadingDate(reference(other));
        return a == null || b == null || a.after(b);
    }

    /**
     * True when the rounded number of days from {@code earlier} to {@code later} is not more than
     * {@code maxDays}; passes when any value is missing.
     */
    public boolean daysAtMost(String earlier, String later, String maxDays) {
        Date a = leadingDate(reference(earlier));
        Date b = leadingDate(reference(later));
        BigDecimal max = number(reference(maxDays));
        if (a == null || b == null || max == null) {
            return true;
        }
        // Both dates are parsed at local midnight, so a daylight-saving day lasts 23 or 25 hours.
        // Rounding turns it back into whole days: 23/24 rounds to 1.
        long days = Math.round((b.getTime() - a.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        return days <= max.longValue();
    }

    /** True when someone born on {@code dob} has reached {@code minYears} at {@code at} (or at today). */
    public boolean ageAtLeast(String dob, String minYears, boolean referenceIsAt, String at) {
        Date birth = leadingDate(reference(dob));
        BigDecimal min = number(reference(minYears));
        if (birth == null || min == null) {
            return true; // nothing to check
        }
        Date reference = referenceIsAt ? leadingDate(reference(at)) : today.get();
        if (reference == null) {
            return true;
        }

        return age(birth, reference) >= min.intValue();
    }

    /**
     * Checks a DOB against the future, minimum-age and visit-date rules in one call, returning the
     * rule that fails or the empty string when the date is good.
     */
    public String dobProblem(String dob, String visit, String minYears) {
        if (!dateNotFuture(dob)) return DOB_IN_FUTURE;
        // The empty reference with referenceIsAt=false measures age at today.
        if (!ageAtLeast(dob, minYears, false, "")) return DOB_TOO_YOUNG;
        // The arguments are in this order so the check fails when the visit is earlier than the
        // DOB.
        if (!dateNotBefore(visit, dob)) return DOB_AFTER_VISIT;
        return "";
    }

    /**
     * Age in whole years at {@code death} (or at today), or empty when the DOB is missing.
     */
    public String ageYears(String dob, String death) {
        Date birth = leadingDate(reference(dob));
        if (birth == null) {
            return "";
        }
        Date stopped = leadingDate(reference(death));
        return String.valueOf(age(birth, stopped == null ? today.get() : stopped));
    }

    /** Age in days at {@code death} (or at today); empty when the DOB is missing or the count is negative. */
    public String ageDays(String dob, String death) {
        Date birth = leadingDate(reference(dob));
        if (birth == null) {
            return "";
        }
        Date stopped = leadingDate(reference(death));
        // Today is truncated to midnight so the day count matches two parsed dates.
        if (stopped == null) stopped = date(formatYmd(today.get()));

        long days = Math.round((stopped.getTime() - birth.getTime()) / (double) TimeUnit.DAYS.toMillis(1));
        return days < 0 ? "" : String.valueOf(days);
    }

    /**
     * A DOB derived from a stated age. An age in years gives the 1st of July (or the 1st of Megabit
     * with the Ethiopian calendar) of the birth year; an age in months gives the first day of the
     * month that many months back.
     *
     * @param referenceDate the date the age is counted back from; today when it is missing
     * @return the derived DOB, or "" when the age or unit is unusable or above the maximum
     */
    public String dobFromAge(String ageText, String unitText, String referenceDate) {
        BigDecimal amount = number(ageText);
        String unit = unquote(unitText);
        int exponent;

        // Negative or fractional ages are refused; "10.0" is accepted because its trailing zeros
        // are stripped.
        if (amount == null || amount.signum() < 0
                || amount.stripTrailingZeros().scale() > 0 || blank(unit)) {
            return "";
        }
        if (AGE_UNIT_YEARS.equals(unit)) {
            exponent = 1;
        } else if (AGE_UNIT_MONTHS.equals(unit)) {
            exponent = 0;
        } else {
            return ""; // unknown unit
        }
        // reject ages above the maximum for the unit
        if (amount.compareTo(BigDecimal.valueOf(exponent == 1 ? REPORTED_YEARS_MAX : REPORTED_MONTHS_MAX)) > 0) {
            return "";
        }

        Date visit = leadingDate(reference(referenceDate));
        if (visit == null) {
            visit = date(formatYmd(today.get()));
        }
        int years = amount.intValue();

        Date dob;
        if (exponent == 1) {
            // when this year's birthday is still ahead of the reference date, count one year further back
            if (ethiopianCalendar
                    ? megabitFirst(visit, 0).after(visit)
                    : julyFirst(visit, 0).after(visit)) {
                years++;
            }
            dob = ethiopianCalendar
                    ? megabitFirst(visit, years)
                    : julyFirst(visit, years);
        } else {
            // the first day of the month `age` months before the reference date
            if (ethiopianCalendar) {
                dob = ethiopianMonthsBack(visit, years);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(visit);
                cal.add(Calendar.MONTH, -years);
                dob = firstOfMonth(cal);
            }
        }
        return formatYmd(dob);
    }

    /** July 1st of the year `yearsBack` years before `day`. */
    private static Date julyFirst(Date day, int yearsBack) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        Calendar out = Calendar.getInstance();
        out.clear();
        out.set(cal.get(Calendar.YEAR) - yearsBack, Calendar.JULY, 1);
        return out.getTime();
    }

    /** The first day of the calendar's month. */
    private static Date firstOfMonth(Calendar day) {
        Calendar out = Calendar.getInstance();
        out.clear();
        out.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1);
        return out.getTime();
    }

    /** The 1st of Megabit `yearsBack` Ethiopic years before `day`. */
    private static Date megabitFirst(Date day, int yearsBack) {
        return ethiopianDate(DateUtil.toEthiopianDate(day).year - yearsBack, MEGABIT);
    }

    /** The first day of the Ethiopic month `monthsBack` months before `day` (13 months per year). */
    private static Date ethiopianMonthsBack(Date day, int monthsBack) {
        EthiopianDate e = DateUtil.toEthiopianDate(day);
        // The month is counted on a single index of 13 months per year, so going back past month 1
        // borrows from the year. The index stays non-negative for realistic years, which keeps /
        // and % correct.
        int total = e.year * 13 + (e.month - 1) - monthsBack;
        return ethiopianDate(total / 13, total % 13 + 1);
    }

    private static Date ethiopianDate(int year, int month) {
        return date(formatYmd(DateUtil.ethiopianToDate(year, month, 1)));
    }

    /**
     * Reads the date in the first 10 characters of a value; a blank value or the literal "null"
     * gives null.
     */
    private static Date leadingDate(String s) {
        if (blank(s)) {
            return null;
        }
        String t = s.trim();
        // Only the first 10 characters are read, so a timestamp such as "2024-01-05T10:00" reads
        // as its date.
        return date(t.length() > 10 ? t.substring(0, 10) : t);
    }

    /** The clock. A seam, so a test can hold today still. */
    public interface Today {
        Date get();
    }

    // ------------------------------------------------------------------
    //  Helpers.
    // ------------------------------------------------------------------

    private final Today today;

    /** Selects the Ethiopian calendar for deriving a DOB from an age. */
    public void setEthiopianCalendar(boolean on) {
        this.ethiopianCalendar = on;
    }

    private boolean ethiopianCalendar;

    private final Map<String, String> named = new HashMap<String, String>();

    /** Registers a named date that expressions can refer to; null removes it. */
    public void putDate(String name, Date value) {
        if (value == null) {
            named.remove(name);
        } else {
            named.put(name, formatYmd(value));
        }
    }

    public void putNumber(String name, Integer value) {
        if (value == null) {
            named.remove(name);
        } else {
            named.put(name, String.valueOf(value));
        }
    }

    /** Registers a named text value; null removes it. */
    public void putText(String name, String value) {
        if (value == null) {
            named.remove(name);
        } else {
            named.put(name, value);
        }
    }

    public FormExpressionFunctions(Today today) {
        this.today = today;
    }

    public FormExpressionFunctions() {
        // Each call creates a new Date, so "today" follows the real clock.
        this(Date::new);
    }

    /** Age in whole years at {@code at}, as computed by GeneralUtil. */
    static int age(Date birth, Date at) {
        return GeneralUtil.getAge(birth, at);
    }

    private List<String> split(String s) {
        List<String> out = new ArrayList<String>();
        if (blank(s)) {
            return out;
        }
        for (String t : s.split(DELIMITER)) {
            t = t.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Resolves an argument: a name gives its registered value (current_year defaults to today's
     * year), anything else is taken literally.
     */
    private String reference(String raw) {
        String text = unquote(raw);
        if (blank(text)) {
            return null;
        }
        // Only identifier-like text is looked up. Numbers and dates such as "2024-01-01" fail the
        // pattern and pass through literally. An unregistered name gives null, which makes most
        // checks pass.
        if (text.matches("[A-Za-z_]\\w*")) {
            if (CURRENT_YEAR.equals(text) && !named.containsKey(text)) {
                return String.valueOf(currentYear());
            }
            return named.get(text);
        }
        return text;
    }

    private int currentYear() {
        // The current year is always Gregorian, even when the Ethiopian calendar is selected.
        Calendar gregorian = Calendar.getInstance();
        gregorian.setTime(today.get());
        return gregorian.get(Calendar.YEAR);
    }

    private static BigDecimal number(String s) {
        if (blank(unquote(s))) {
            return null;
        }
        try {
            return new BigDecimal(unquote(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** True when a bound is absent or written without a decimal point. */
    private static boolean isWhole(String bound) {
        return bound == null || !bound.contains(".");
    }

    private static Date date(String s) {
        // The pattern plus non-lenient parsing rejects both "2024-1-5" and impossible dates such
        // as 2024-02-30.
        if (blank(s) || !s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(YMD, Locale.US);
            f.setLenient(false);
            return f.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String formatYmd(Date d) {
        return new SimpleDateFormat(YMD, Locale.US).format(d);
    }

    /** Strips the quotes an interpolated value is wrapped in; the literal "null" gives null. */
    private static String unquote(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.length() >= 2
                && ((t.startsWith("'") && t.endsWith("'"))
                || (t.startsWith("\"") && t.endsWith("\"")))) {
            t = t.substring(1, t.length() - 1).trim();
        }
        // Unlike DeathMappers.unquote, this version returns null for "null" and also strips double
        // quotes.
        return "null".equals(t) ? null : t;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || s.trim().equals("null");
    }

    private static String nameOf(String expression) {
        int open = expression.indexOf('(');
        return (open == -1 ? expression : expression.substring(0, open)).trim();
    }

    private static String arg(String[] args, int i) {
        return args != null && args.length > i ? args[i] : null;
    }

    private static String bool(boolean value) {
        return value ? TRUE : FALSE;
    }
}
