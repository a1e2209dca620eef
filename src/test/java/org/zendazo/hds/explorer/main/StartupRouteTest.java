package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rule that picks the first screen. */
public class StartupRouteTest {

    @Test
    public void aTabletWithoutUsersIsSetUpWhateverItsFlag() {
        // The arguments are the setup flag, how many users there are, and how many records await
        // upload.
        assertEquals(StartupRoute.SETUP, StartupRoute.decide("true", 0, 3));
    }

    @Test
    public void aFinishedSetupSignsIn() {
        assertEquals(StartupRoute.LOGIN, StartupRoute.decide("true", 2, 0));
    }

    @Test
    public void anUnfinishedSetupIsRedoneUnlessDataAwaitsUpload() {
        assertEquals(StartupRoute.SETUP, StartupRoute.decide(null, 2, 0));
        assertEquals(StartupRoute.LOGIN, StartupRoute.decide("false", 2, 1));
    }
}
