/*
 * Checks three upload helpers without a store or network. CoreUploadBatches cuts or drains a queue
 * into requests, using a size function and, in take, a Gate that decides each record.
 * DependencyRetry counts passes and returns the records refused as dependants. LastUploadTime
 * picks the later date and decides whether finishing an upload moves it.
 */
package org.zendazo.hds.explorer.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

/** How the upload cuts its queue into requests, retries refused dependants and dates the upload. */
public class UploadRulesTest {

    /**
     * One instance serves both batching tests; Integer records double as their own sizes.
     */
    private final CoreUploadBatches<Integer> batches = new CoreUploadBatches<>();

    @Test
    public void cutsByCountAndBySizeTakingAnOversizeRecordAlone() {
        // 100 records of 10 bytes each come to 1000 bytes, so size never limits the cut and the
        // 40/40/20 split shows a cap of 40 records per request.
        List<Integer> hundred = new ArrayList<>(Collections.nCopies(100, 1));
        List<List<Integer>> cut = batches.cut(hundred, record -> 10L);
        assertEquals(Arrays.asList(40, 40, 20), Arrays.asList(cut.get(0).size(), cut.get(1).size(), cut.get(2).size()));

        // sizes in KiB: 60+50 passes the 100 KiB limit, 50+50 fills it exactly
        List<List<Integer>> sized = batches.cut(Arrays.asList(60, 50, 50, 500, 1), kib -> kib * 1024L);
        // 60 goes alone because 60+50 exceeds 100 KiB; 500 exceeds the limit by itself yet still
        // gets a request of its own.
        assertEquals(Arrays.asList(Arrays.asList(60), Arrays.asList(50, 50), Arrays.asList(500), Arrays.asList(1)), sized);
    }

    @Test
    public void theGateDropsHandledRecordsAndSendsAloneOnesByThemselves() {
        Deque<Integer> queue = new ArrayDeque<>(Arrays.asList(1, 2, 3, 4, 5));
        // Record 2 counts as already handled, record 4 must travel by itself, and every other
        // record is sent normally.
        CoreUploadBatches.Gate<Integer> gate = (record, batch) -> record == 2 ? CoreUploadBatches.Admit.HANDLED
                : record == 4 ? CoreUploadBatches.Admit.ALONE : CoreUploadBatches.Admit.SEND;

        // The first take stops before 4 so that 4 can go alone: it yields [1, 3], then [4], then
        // [5], and then an empty batch once the queue is drained.
        CoreUploadBatches.Batch<Integer> first = batches.take(queue, gate, r -> 1L);
        CoreUploadBatches.Batch<Integer> alone = batches.take(queue, gate, r -> 1L);
        CoreUploadBatches.Batch<Integer> rest = batches.take(queue, gate, r -> 1L);

        assertEquals(Arrays.asList(1, 3), first.records);
        assertFalse(first.alone);
        assertEquals(Arrays.asList(4), alone.records);
        assertTrue(alone.alone);
        assertEquals(Arrays.asList(5), rest.records);
        assertTrue(batches.take(queue, gate, r -> 1L).isEmpty());
    }

    @Test
    public void refusedDependantsAreRetriedWhileAPassAcceptsSomething() {
        // 3 is the bound on passes, as the last assertion shows.
        DependencyRetry<String> retry = new DependencyRetry<>(3);
        // A pass that accepted something and refused "child" as a dependant makes the next pass a
        // retry holding just "child".
        retry.accepted();
        retry.refusedAsDependency("child");
        assertEquals(Arrays.asList("child"), retry.nextPass());
        assertTrue(retry.isRetryPass());

        // a pass that accepted nothing ends the retries
        retry.refusedAsDependency("child");
        // This second pass refused again and accepted nothing, so no third pass is planned; the
        // count stays at 2.
        assertTrue(retry.nextPass().isEmpty());
        assertEquals(2, retry.pass());

        // and the passes are bounded
        retry.accepted();
        retry.refusedAsDependency("grandchild");
        // The first call accepted and refused, so one record comes back, and the pass count
        // reaches 3.
        assertEquals(1, retry.nextPass().size());
        retry.accepted();
        retry.refusedAsDependency("grandchild");
        // The bound of 3 is reached, so even with something accepted nothing more is returned.
        assertTrue(retry.nextPass().isEmpty());
        assertEquals(3, retry.pass());
    }

    @Test
    public void theUploadTimeOnlyMovesForward() {
        Date earlier = new Date(1000);
        Date later = new Date(2000);
        // latest returns the later date whichever argument holds it, skips a null, and returns
        // null only when both are null.
        assertEquals(later, LastUploadTime.latest(earlier, later));
        assertEquals(later, LastUploadTime.latest(later, earlier));
        assertEquals(earlier, LastUploadTime.latest(null, earlier));
        assertNull(LastUploadTime.latest(null, null));

        // The time moves only when the first argument is positive and the second is false: (3,
        // false) yes, (3, true) no, (0, false) no.
        assertTrue(LastUploadTime.finishMovesTime(3, false));
        assertFalse(LastUploadTime.finishMovesTime(3, true));
        assertFalse(LastUploadTime.finishMovesTime(0, false));
    }
}
