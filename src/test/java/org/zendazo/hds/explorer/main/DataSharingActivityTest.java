package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import io.objectbox.BoxStore;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.io.datasharing.DataSharingSession;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpSharingDevice;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpDevice;
import org.zendazo.hds.explorer.model.MyObjectBox;
import org.zendazo.hds.explorer.model.Region;

/**
 * The sharing screen serves on its port and shares with a tablet that connects to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSharingActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serveWaitsForATabletAndSharesWithIt() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            DataSharingActivity.port = free.getLocalPort();
        }
        Region region = new Region();
        region.code = "RG";
        ObjectBoxDatabase.get().boxFor(Region.class).put(region);
        DataSharingActivity screen = Robolectric.buildActivity(DataSharingActivity.class).setup().get();

        screen.findViewById(R.id.btSharingServe).performClick();
        BoxStore other = MyObjectBox.builder().directory(folder.newFolder()).build();
        Socket socket = new Socket("127.0.0.1", DataSharingActivity.port);
        DataSharingSession.Result got = new DataSharingSession(other, "fw2", "1.0.0")
                .run(new TcpIpSharingDevice(new TcpIpDevice("screen", "127.0.0.1", DataSharingActivity.port), socket, true));

        assertEquals(1, got.regionsAdded);
        for (int i = 0; i < 50 && !((TextView) screen.findViewById(R.id.txtSharingStatus)).getText().toString().startsWith("Received"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Received 0 new regions and 0 new households from fw2",
                ((TextView) screen.findViewById(R.id.txtSharingStatus)).getText().toString());
        other.close();
    }
}
