/*
 * Runs a data-sharing exchange between two ObjectBox stores in one process. start copies the
 * sample data, serves it through StandInServer, downloads areas and households into the serving
 * store, and stops the server; the connecting store starts empty. The first test links
 * TcpIpServerAdapter and TcpIpClientAdapter over 127.0.0.1. The Connection futures turn their
 * listener callbacks into SharingDevice handles, and both DataSharingSession runs go on separate
 * threads. The other tests feed the client hand-framed messages from a plain ServerSocket, and
 * pass DataSharingSession.read a message built with the wrong command or protocol.
 */
package org.zendazo.hds.explorer.io.datasharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.objectbox.BoxStore;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.io.ChosenForms;
import org.zendazo.hds.explorer.io.ServerDownload;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpClientAdapter;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpDevice;
import org.zendazo.hds.explorer.io.datasharing.wifi.TcpIpServerAdapter;
import org.zendazo.hds.explorer.main.sync.DownloadPart;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.MyObjectBox;
import org.zendazo.hds.explorer.model.Region;

import standin.server.StandInServer;

/**
 * Two tablets, each with its own store, share over TCP on 127.0.0.1: one serves the sample
 * regions and households downloaded from the server stand-in, the other connects.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSharingSessionTest {

    /**
     * Holds the copied data and both store directories for one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the download in start; connecting gets only what a test puts in it.
     */
    private BoxStore serving;
    private BoxStore connecting;

    @Before
    public void start() throws Exception {
        File data = folder.newFolder("data");
        Path from = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to);
            }
        }
        serving = MyObjectBox.builder().directory(folder.newFolder("serving")).build();
        connecting = MyObjectBox.builder().directory(folder.newFolder("connecting")).build();
        // The server exists only to fill the serving store and is stopped in finally, even if the
        // download throws.
        StandInServer server = StandInServer.start(0, data);
        try {
            new ServerDownload(serving, server.url(), "fw1", "fieldworker1", folder.newFolder(),
                    new File(folder.getRoot(), "forms")).run(
                    DownloadPart.legsOf(Arrays.asList(DownloadPart.AREAS, DownloadPart.HOUSEHOLDS)), ChosenForms.all());
        } finally {
            server.stop();
        }
    }

    @After
    public void stop() {
        serving.close();
        connecting.close();
    }

    /** Hands on the device an adapter connected to, or fails when the adapter could not. */
    private static class Connection extends CompletableFuture<SharingDevice> implements ServerAdapterListener, ClientAdapterListener {
        /**
         * Callbacks that only report progress leave the future pending.
         */
        public void onDeviceEnabled(boolean enabled) { }
        public void onServerListening() { }
        /**
         * Fails a waiting get if listening ends first; once a device has completed the future,
         * this later call has no effect.
         */
        public void onServerStoppedListening() { completeExceptionally(new IOException("stopped")); }
        public void onDeviceConnecting() { }
        public void onScanningDevices() { }
        public void onScanningDevicesFinished() { }
        /**
         * Hands the device to whichever test thread waits on get.
         */
        public void onDeviceConnected(SharingDevice device) { complete(device); }
        public void onDeviceConnectionFailure() { completeExceptionally(new IOException("no connection")); }
    }

    @Test
    public void twoTabletsShareTheirRegionsAndHouseholdsOverTcp() throws Exception {
        // The name carries a line break, so the transfer is checked to keep it; the code is not
        // among the served households.
        Household own = new Household();
        own.code = "RG01-003-001";
        own.region = "RG01";
        own.name = "Mwale\nannex";
        connecting.boxFor(Household.class).put(own);
        Connection served = new Connection();
        Connection reached = new Connection();
        // The port is read only after startListening, so the client dials the port actually bound.
        TcpIpServerAdapter server = new TcpIpServerAdapter(0, served);
        server.startListening();
        new TcpIpClientAdapter(new TcpIpDevice("serving", "127.0.0.1", server.getPort()), reached).startScanning();

        SharingDevice toConnecting = served.get(10, TimeUnit.SECONDS);
        // Each run waits on messages from the other side, so running both on one thread would
        // block; the serving side runs on the common pool.
        CompletableFuture<DataSharingSession.Result> servingSide = CompletableFuture.supplyAsync(() -> {
            try {
                return new DataSharingSession(serving, "sup1", "1.0.0").run(toConnecting);
            } catch (IOException e) {
                // The supplier cannot throw a checked exception, so the IOException is wrapped and
                // surfaces through get as an ExecutionException.
                throw new RuntimeException(e);
            }
        });
        DataSharingSession.Result got = new DataSharingSession(connecting, "fw1", "1.0.0").run(reached.get(10, TimeUnit.SECONDS));

        assertEquals("sup1", got.peer.get("user"));
        // 2 regions and 2 households arrive from the serving side; with its own household the
        // connecting store then holds 3.
        assertEquals(2, got.regionsAdded);
        assertEquals(2, got.householdsAdded);
        assertEquals(2, connecting.boxFor(Region.class).count());
        assertEquals(3, connecting.boxFor(Household.class).count());
        assertEquals("fw1", servingSide.get(10, TimeUnit.SECONDS).peer.get("user"));
        // The serving side takes exactly the one household it lacked, with its two-line name
        // intact.
        assertEquals(1, servingSide.get().householdsAdded);
        assertTrue(serving.boxFor(Household.class).getAll().stream().anyMatch(h -> "Mwale\nannex".equals(h.name)));
    }

    @Test
    public void aMalformedSharedDataMessageIsRefusedAndNothingStored() throws Exception {
        // The ServerSocket plays the serving tablet on a free port, so the client's own session
        // logic is what gets tested.
        try (ServerSocket listening = new ServerSocket(0)) {
            Connection reached = new Connection();
            new TcpIpClientAdapter(new TcpIpDevice("serving", "127.0.0.1", listening.getLocalPort()), reached).startScanning();
            try (Socket peer = listening.accept()) {
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                String info = DataSharingXml.message("deviceinfo", DataSharingXml.deviceInfo("sup1", "1.0.0"));
                // The shareddata body breaks off after the first region's code, so it is not
                // well-formed XML.
                String data = DataSharingXml.message("shareddata", "<shareddata><regions><region><code>RG</code>");
                for (String message : new String[]{info, data}) {
                    // Each message is framed as a 4-byte big-endian length from writeInt, followed
                    // by its UTF-8 bytes.
                    byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(bytes.length);
                    out.write(bytes);
                }
                out.flush();
                try {
                    new DataSharingSession(connecting, "fw1", "1.0.0").run(reached.get(10, TimeUnit.SECONDS));
                    fail("the message was taken");
                } catch (IOException expected) {
                    // The error must name the shareddata message that failed.
                    assertTrue(expected.getMessage(), expected.getMessage().contains("shareddata"));
                }
            }
        }
        // The device info was accepted, yet nothing from the broken shareddata reached either
        // table.
        assertEquals(0, connecting.boxFor(Region.class).count());
        assertEquals(0, connecting.boxFor(Household.class).count());
    }

    @Test
    public void aMessageOfAnotherProtocolOrCommandIsRefused() throws Exception {
        String info = DataSharingXml.deviceInfo("sup1", "1.0.0");
        // The first message wraps device info under the shareddata command while deviceinfo is
        // expected; the second changes the "data-sharing" protocol text to "other".
        for (String message : new String[]{DataSharingXml.message("shareddata", info),
                DataSharingXml.message("deviceinfo", info).replace("data-sharing", "other")}) {
            try {
                DataSharingSession.read(message, "deviceinfo");
                fail(message);
            } catch (IOException expected) {
                // refused
            }
        }
    }
}
