package org.zendazo.hds.explorer.eligibility;

/** A minimum or maximum age rebuilt as a whole number of years, months, weeks or days. */
public final class AgeBound {

    public final int value;

    /**
     * "year", "month", "week" or "day", pluralised unless the value is 1.
     */
    public final String unit;

    private AgeBound(int value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Rebuilds a bound from {@code amount} in the given unit. An amount in days
     * is expressed in the largest unit that divides it evenly, checked from the
     * largest to the smallest; any other unit is taken as years.
     */
    public static AgeBound of(int amount, String unit) {

        // Any unit other than days, including null, is read as years without conversion.
        if (!Eligibility.UNIT_DAYS.equals(unit)) {
            return new AgeBound(amount, word(amount, "year"));
        }

        // Checked from years down, so 730 days gives "2 years", 60 days "2 months" and 14 days "2
        // weeks"; 360 days divides by 30 before 7 and gives "12 months".
        if (amount > 0 && amount % 365 == 0) {
            return new AgeBound(amount / 365, word(amount / 365, "year"));
        }
        if (amount > 0 && amount % 30 == 0) {
            return new AgeBound(amount / 30, word(amount / 30, "month"));
        }
        if (amount > 0 && amount % 7 == 0) {
            return new AgeBound(amount / 7, word(amount / 7, "week"));
        }
        // Zero and negative amounts skip every divisor test and stay in days, as "0 days".
        return new AgeBound(amount, word(amount, "day"));
    }

    private static String word(int count, String singular) {
        return count == 1 ? singular : singular + "s";
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}
