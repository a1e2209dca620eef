/*
 * Reads the time through ServerClock.read against a StandInServer started for each test.
 * assertReadsNow brackets the call with System.currentTimeMillis and requires both the server time
 * and the device time in the reading to fall inside that window. The second test passes null
 * credentials, so the time is read without signing in.
 */
package org.zendazo.hds.explorer.server;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** Reading the server's clock from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerClockTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0, new File("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void assertReadsNow(String username, String password) {
        // before and after enclose the whole request, so a time taken at any point during it lies
        // within the window.
        long before = System.currentTimeMillis();
        ServerClock.Reading reading = ServerClock.read(RuntimeEnvironment.getApplication(),
                server.url(), username, password);
        long after = System.currentTimeMillis();

        assertTrue(reading.serverMillis >= before && reading.serverMillis <= after);
        assertTrue(reading.deviceMillis >= before && reading.deviceMillis <= after);
    }

    @Test
    public void readsTheServerTime() {
        assertReadsNow("fw1", "fieldworker1");
    }

    @Test
    public void readsTheServerTimeWithoutSigningIn() {
        assertReadsNow(null, null);
    }
}
