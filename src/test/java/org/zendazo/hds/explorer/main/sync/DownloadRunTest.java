/*
 * Exercises DownloadRun as plain state without Android. startAll and startRow refuse while a run
 * is active. rowFinished returns the next row to start, or null once nothing remains.
 * notSynchronized lists the rows that need another try. The second test shows that stop lets the
 * current row end, and that a later single-row run begins with no stop and no list.
 */
package org.zendazo.hds.explorer.main.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The download screen's run over its out-of-date rows, one after another. */
public class DownloadRunTest {

    @Test
    public void aRunGoesRowByRowAndListsTheFailures() {
        DownloadRun run = new DownloadRun();
        // The first start is accepted; while it runs, both a single row and another full run are
        // refused.
        assertTrue(run.startAll(Arrays.asList("areas", "households", "members")));
        assertFalse(run.startRow("forms"));
        assertFalse(run.startAll(Collections.singletonList("forms")));

        run.rowOfAllStarted("areas");
        // only the head advances the run
        assertNull(run.rowFinished("members", false));
        // Trace: areas ends with true, so households is next; households ends with false, so
        // members is next; members ends with true, so null ends the run. areas and members, the
        // two rows ended with true, are the ones listed afterwards.
        assertEquals("households", run.rowFinished("areas", true));
        assertEquals("members", run.rowFinished("households", false));
        assertNull(run.rowFinished("members", true));

        assertFalse(run.isActive());
        assertEquals(Arrays.asList("areas", "members"), run.notSynchronized());
    }

    @Test
    public void stoppingLetsTheCurrentRowFinishAndLeavesTheRestOut() {
        DownloadRun run = new DownloadRun();
        run.startAll(Arrays.asList("areas", "households", "members"));
        run.rowOfAllStarted("areas");
        // Stopping does not end the run at once; it stays active until the row in progress
        // finishes.
        run.stop();

        assertTrue(run.wasStopped());
        assertTrue(run.isActive());
        // After a stop, finishing the current row returns null, and the rows never reached are the
        // ones listed.
        assertNull(run.rowFinished("areas", false));
        assertFalse(run.isActive());
        assertEquals(Arrays.asList("households", "members"), run.notSynchronized());

        // a single row afterwards starts clean
        assertTrue(run.startRow("forms"));
        assertFalse(run.wasStopped());
        assertTrue(run.notSynchronized().isEmpty());
        assertNull(run.rowFinished("forms", true));
        assertFalse(run.isActive());
        // An empty list is refused, so a run never starts with nothing to do.
        assertFalse(run.startAll(Collections.emptyList()));
    }
}
