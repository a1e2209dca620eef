package org.zendazo.hds.explorer.main.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.followup.TrackingList;

import standin.server.StandInServer;

/**
 * The sync screen downloads one part from the server stand-in when its row's button is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    private final StandInServer server;

    public SyncActivityTest() throws Exception {
        server = StandInServer.start(0, new File("stubs/server/data"));
    }

    @After
    public void stop() {
        server.stop();
        UserSession.clear();
    }

    @Test
    public void aRowDownloadsItsPartAndShowsItsState() throws Exception {
        UserSession.start("fw1", "fieldworker1");
        ObjectBoxDatabase.get().boxFor(ApplicationParam.class).put(new ApplicationParam("app-url", "string", server.url()));
        SyncActivity screen = Robolectric.buildActivity(SyncActivity.class).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.syncParts))
                .getChildAt(DownloadPart.FOLLOW_UP_LISTS.ordinal());

        TextView state = (TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1);
        assertEquals("Not downloaded yet", state.getText().toString());

        row.getChildAt(1).performClick();
        // The download runs off the main thread and posts its end back to it.
        for (int i = 0; i < 100 && !state.getText().toString().startsWith("Downloaded on"); i++) {
            TimeUnit.MILLISECONDS.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Downloaded on"));
        assertEquals(1, ObjectBoxDatabase.get().boxFor(TrackingList.class).count());
    }
}
