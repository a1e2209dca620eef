/*
 * Signs in through ServerAuthenticator.authenticate against a StandInServer that each test starts
 * with port 0 and the files under stubs/server/data, so the real request and response handling
 * run. Robolectric supplies the Application context the authenticator is given. The tests cover a
 * successful sign-in at build 17, a wrong password, and a user who signs in but whose answer
 * refuses setup.
 */
package org.zendazo.hds.explorer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The sign-in probe against the server stand-in serving its sample users. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerAuthenticatorTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // The server is started before each test and stopped after it, so no test sees another's
        // server.
        server = StandInServer.start(0, new File("stubs/server/data"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private ServerAuthResult signIn(String username, String password) {
        // The server URL is passed with a trailing slash added.
        return ServerAuthenticator.authenticate(RuntimeEnvironment.getApplication(),
                server.url() + "/", username, password);
    }

    @Test
    public void goodCredentialsSignInToASupportedServer() {
        ServerAuthResult result = signIn("fw1", "fieldworker1");

        assertTrue(result.isOk());
        assertEquals(Integer.valueOf(17), result.serverVersionCode);
        assertFalse(result.refusesSetup());
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertEquals(ServerAuthResult.Status.WRONG_CREDENTIALS, signIn("fw1", "fieldworker2").status);
    }

    @Test
    public void userKeptFromDownloadsRefusesSetup() {
        ServerAuthResult result = signIn("fw2", "fieldworker2");

        assertTrue(result.isOk());
        // fw2 signs in successfully, yet the server's sync-download answer for this user makes
        // refusesSetup true.
        assertTrue(result.refusesSetup());
    }
}
