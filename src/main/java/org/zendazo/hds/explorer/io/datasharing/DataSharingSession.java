package org.zendazo.hds.explorer.io.datasharing;

import android.util.Xml;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;

/**
 * One exchange with a connected tablet: each side sends its device info, then its regions and
 * households, and stores the ones it receives that it does not have yet. The serving tablet
 * speaks first at each step, so the two never both wait to read.
 */
public class DataSharingSession {

    /**
     * Each message names its command; read refuses one whose command attribute is not the one
     * expected.
     */
    static final String COMMAND_DEVICE_INFO = "deviceinfo";
    static final String COMMAND_SHARED_DATA = "shareddata";

    /** What the exchange brought: the other tablet's device info and how many records were new. */
    public static class Result {
        public Map<String, String> peer;
        public int regionsAdded;
        public int householdsAdded;
    }

    private final BoxStore store;
    private final String user;
    private final String appVersion;

    public DataSharingSession(BoxStore store, String user, String appVersion) {
        this.store = store;
        this.user = user;
        this.appVersion = appVersion;
    }

    /**
     * Runs the exchange and closes the connection. A message that is not a well-formed message of
     * the expected command is refused with an IOException, before anything of it is stored.
     */
    public Result run(SharingDevice device) throws IOException {
        DataInputStream in = new DataInputStream(device.getInputStream());
        DataOutputStream out = new DataOutputStream(device.getOutputStream());
        // The device is the other tablet: when it is not the server, this one is.
        boolean serving = !device.isServer();
        try {
            Result result = new Result();
            String info = DataSharingXml.message(COMMAND_DEVICE_INFO, DataSharingXml.deviceInfo(user, appVersion));
            // The serving side sends and then reads; the other reads and then answers. If both
            // began by reading, both would block in readInt.
            if (serving) send(out, info);
            // For the deviceinfo command read returns the device info map, hence the unchecked
            // cast.
            result.peer = (Map<String, String>) receive(in, COMMAND_DEVICE_INFO);
            if (!serving) send(out, info);

            // All local regions and households are sent, whatever the other tablet has; members go
            // as an empty list.
            String data = DataSharingXml.message(COMMAND_SHARED_DATA, DataSharingXml.sharedData(
                    new SharedData(store.boxFor(Region.class).getAll(), store.boxFor(Household.class).getAll(),
                            new ArrayList<>())));
            if (serving) send(out, data);
            // On the connecting side the received data is stored before its own is sent; an
            // exception here closes the socket in finally, and the serving side's read then fails.
            store(result, (SharedData) receive(in, COMMAND_SHARED_DATA));
            if (!serving) send(out, data);
            return result;
        } finally {
            // Closing a socket's stream closes the socket.
            out.close();
        }
    }

    /** Each message goes as its byte length, then its UTF-8 bytes. */
    private static void send(DataOutputStream out, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static Object receive(DataInputStream in, String command) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return read(new String(bytes, StandardCharsets.UTF_8), command);
    }

    /** The device info map or the SharedData of one message. */
    static Object read(String message, String command) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(message));
            // nextTag skips the prolog and whitespace and throws on text, so the first element
            // must be the data tag.
            parser.nextTag();
            if (!DataSharingXml.TAG_DATA.equals(parser.getName())
                    || !DataSharingXml.APP_NAME.equals(parser.getAttributeValue(null, "app"))
                    || !DataSharingXml.PROTOCOL.equals(parser.getAttributeValue(null, "protocol"))
                    || !command.equals(parser.getAttributeValue(null, "command"))) {
                throw new IOException("not a " + command + " message");
            }
            // The readers are handed the parser on the first tag inside data.
            parser.nextTag();
            // Passed to the readers and checked again below, so a thread interrupted while reading
            // gets an IOException and nothing is stored.
            DataSharingXml.Stop stop = () -> Thread.currentThread().isInterrupted();
            Object body = COMMAND_DEVICE_INFO.equals(command)
                    ? DataSharingXml.readDeviceInfo(parser, stop) : DataSharingXml.readSharedData(parser, stop);
            // The readers leave the parser on the data end tag; anywhere else, or anything after
            // it, means the body was not what the writer emits.
            if (parser.getEventType() != XmlPullParser.END_TAG || !DataSharingXml.TAG_DATA.equals(parser.getName())
                    || parser.next() != XmlPullParser.END_DOCUMENT || stop.now()) {
                throw new IOException("malformed " + command + " message");
            }
            return body;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("malformed " + command + " message", e);
        }
    }

    /**
     * Adds the regions and households whose codes this tablet does not have, in one transaction;
     * a record it has already is kept as it is, since it carries more than the message does.
     */
    private void store(Result result, SharedData data) {
        Box<Region> regions = store.boxFor(Region.class);
        Box<Household> households = store.boxFor(Household.class);
        // One transaction: if a put throws, none of this message's records stay stored.
        store.runInTx(() -> {
            for (Region region : data.getRegions()) {
                // Codes compare case-sensitively: a region whose code differs only in case is
                // added as new.
                if (regions.query(Region_.code.equal(region.code, QueryBuilder.StringOrder.CASE_SENSITIVE)).build().findFirst() == null) {
                    regions.put(region);
                    result.regionsAdded++;
                }
            }
            for (Household household : data.getHouseholds()) {
                // Matched by code only; an existing household is never overwritten.
                if (Queries.getHouseholdByCode(households, household.code) == null) {
                    households.put(household);
                    result.householdsAdded++;
                }
            }
        });
    }
}
