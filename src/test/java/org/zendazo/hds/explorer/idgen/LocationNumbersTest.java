package org.zendazo.hds.explorer.idgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The per-worker location numbering: highest in use, reserved numbers and the next free one. */
public class LocationNumbersTest {

    @Test
    public void aNumberWithinReachBecomesTheHighestAndAFarOneIsReserved() {
        // From highest 5 with reach 1, 7 is near enough to become the highest. 300 lies beyond
        // reach and is only reserved.
        LocationNumbers numbers = new LocationNumbers(5L, null).see(7, 1).see(300, 1);

        assertEquals(7, numbers.highest());
        assertTrue(numbers.isReserved(300));
        // Next is one above the highest; the far reservation at 300 does not get in the way.
        assertEquals(8, numbers.next(1, null));

        // reservations right above the new highest join it; a lower number changes nothing
        LocationNumbers joined = new LocationNumbers(5L, "7,8,20").see(6, 1).see(3, 1);
        // 6 becomes the highest, the reserved 7 and 8 directly above it join it, and 20 stays
        // apart. 3 is below and ignored.
        assertEquals(8, joined.highest());
        assertEquals("20", joined.reservedText());
    }

    @Test
    public void nextStepsOverReservedAndHeldNumbers() {
        // junk and numbers at or below the highest are dropped from the stored text
        LocationNumbers numbers = new LocationNumbers(5L, "3,x,-3,6,7,9");
        assertEquals("6,7,9", numbers.reservedText());
        // Above 5, the reserved 6 and 7 are skipped, giving 8.
        assertEquals(8, numbers.next(1, null));
        // Numbers held by the caller are skipped like reserved ones: 8 is held and 9 reserved, so
        // 10.
        assertEquals(10, numbers.next(1, Arrays.asList(8L)));

        // A negative stored highest counts as none issued.
        LocationNumbers none = new LocationNumbers(-4L, null);
        assertEquals(-1, none.highest());
        // With none issued, numbering begins at the given start. A held number only matters when
        // it is the one that would be given.
        assertEquals(10, none.next(10, Arrays.asList(11L)));
        // 10 and 11 are held, so 12.
        assertEquals(12, none.next(10, Arrays.asList(10L, 11L)));
        // the reach counts from the start of the numbering while none is issued
        assertEquals(109, new LocationNumbers(null, null).see(109, 10).highest());
    }

    @Test
    public void mergeJoinsTheOthersReservations() {
        // Merge keeps the larger highest (5). The other's reservations 6 and 7 then join it,
        // leaving only 20 reserved.
        LocationNumbers numbers = new LocationNumbers(5L, null).merge(new LocationNumbers(3L, "6,7,20"));

        assertEquals(7, numbers.highest());
        assertEquals("20", numbers.reservedText());
    }

    @Test
    public void workerTextRoundTripsAndDropsBrokenEntries() {
        // Entries are name:highest[:reserved] split by ';'. An entry with no highest, no name or a
        // non-numeric highest is dropped.
        WorkerLocationNumbers workers = new WorkerLocationNumbers("ana:5:7,8;bob:;:3;carl:x;dora:2");

        assertEquals("ana:5:7,8;dora:2", workers.text());
        // A worker with no kept entry reads as none issued (-1).
        assertEquals(-1, workers.of("bob").highest());

        // A blank name and a negative number change nothing. Merge lifts dora to the other's 6.
        workers.see("bob", 1, 1).see(" ", 4, 1).see("ana", -2, 1)
                .merge(new WorkerLocationNumbers("dora:6"));
        assertEquals("ana:5:7,8;bob:1;dora:6", workers.text());
        // With no workers the text is null, not an empty string.
        assertNull(new WorkerLocationNumbers(null).text());
        // A null worker name gives an empty numbering instead of failing.
        assertFalse(workers.of(null).isReserved(7));
    }
}
