/*
 * Plain JUnit checks, without Robolectric, of the map's distance label and position age: below one
 * kilometre a distance shows in whole metres, from one kilometre up it shows in kilometres with
 * two decimals, and an age in milliseconds is recent from zero to 120 000 inclusive.
 */
package org.zendazo.hds.explorer.main.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

/** The map's distance label and the freshness of the surveyor's position. */
public class MapLabelsTest {

    @Test
    public void distancesUnderAKilometreShowInMetres() {
        Locale before = Locale.getDefault();
        // The US locale fixes the decimal point in 1.00 km; the previous default is restored in
        // finally.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("250 m", DistanceLabel.of(0.2504));
            // 0.9996 km is still under one kilometre, so it shows as 1000 m and does not switch to
            // km.
            assertEquals("1000 m", DistanceLabel.of(0.9996));
            assertEquals("1.00 km", DistanceLabel.of(1.0));
            assertEquals("12.35 km", DistanceLabel.of(12.346));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aPositionIsRecentForTwoMinutes() {
        assertTrue(PositionAge.isRecent(0));
        assertTrue(PositionAge.isRecent(120_000));
        assertFalse(PositionAge.isRecent(120_001));
        // A negative age is not recent, the same as one past two minutes.
        assertFalse(PositionAge.isRecent(-1));
    }
}
