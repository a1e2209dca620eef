package org.zendazo.hds.explorer.eligibility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A bound in days is shown in the largest unit that divides it evenly. */
public class AgeBoundTest {

    @Test
    public void daysAreRebuiltInTheLargestEvenUnit() {
        // 730 is 2 × 365, so it shows as years. 360 is 12 × 30 but not a multiple of 365, so it
        // shows as months. A bound already in years stays in years.
        assertEquals("2 years", AgeBound.of(730, Eligibility.UNIT_DAYS).toString());
        assertEquals("12 months", AgeBound.of(360, Eligibility.UNIT_DAYS).toString());
        assertEquals("1 week", AgeBound.of(7, Eligibility.UNIT_DAYS).toString());
        assertEquals("0 days", AgeBound.of(0, Eligibility.UNIT_DAYS).toString());
        assertEquals("365 years", AgeBound.of(365, Eligibility.UNIT_YEARS).toString());
    }
}
