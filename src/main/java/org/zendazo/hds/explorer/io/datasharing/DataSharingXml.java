/*
 * Builds and reads the XML of a device-to-device sharing protocol: a data envelope carrying a
 * command, a device info block, and a shared data block of regions and households. Writing joins
 * strings produced by element, which turns newlines into character references. Reading walks an
 * XmlPullParser that the caller has already positioned, taking child elements in the same order
 * the writer emits them. A field whose tag is not the one expected at that point is read as null.
 * A Stop callback is checked between loop steps so a caller can end reading early.
 */
package org.zendazo.hds.explorer.io.datasharing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.io.xml.XmlText;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;
import org.xmlpull.v1.XmlPullParser;

public final class DataSharingXml {

    static final String APP_NAME = "hds-explorer";
    static final String PROTOCOL = "data-sharing";
    static final String TAG_DEVICE_INFO = "deviceinfo";
    static final String TAG_DEVICE_INFO_UUID = "uuid";
    static final String TAG_DEVICE_INFO_NAME = "name";
    static final String TAG_DEVICE_INFO_USER = "user";
    static final String TAG_DEVICE_INFO_APPVERSION = "appVersion";
    static final String TAG_SHARED_DATA = "shareddata";
    static final String TAG_SHARED_DATA_REGIONS = "regions";
    static final String TAG_SHARED_DATA_HOUSEHOLDS = "households";
    static final String TAG_SHARED_DATA_MEMBERS = "members";
    static final String TAG_DATA = "data";
    private static final String XML_INITIAL_TAG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";

    private DataSharingXml() {
    }

    /**
     * Wraps body in a data element whose app, protocol and command attributes are escaped through
     * XmlText.attribute, and a null body yields an empty element; for example, message("x", null)
     * gives the declaration followed by <data app="hds-explorer" protocol="data-sharing"
     * command="x"></data>.
     */
    public static String message(String command, String body) {
        return XML_INITIAL_TAG
                + "<" + TAG_DATA + " app=\"" + XmlText.attribute(APP_NAME) + "\""
                + " protocol=\"" + XmlText.attribute(PROTOCOL) + "\""
                + " command=\"" + XmlText.attribute(command) + "\">"
                + (body == null ? "" : body)
                + "</" + TAG_DATA + ">";
    }

    /**
     * The uuid and name elements are always passed null here, so only user and appVersion carry
     * values, but the reader still expects all four elements in this order.
     */
    public static String deviceInfo(String user, String appVersion) {
        return "<" + TAG_DEVICE_INFO + ">"
                + element(TAG_DEVICE_INFO_UUID, null)
                + element(TAG_DEVICE_INFO_NAME, null)
                + element(TAG_DEVICE_INFO_USER, user)
                + element(TAG_DEVICE_INFO_APPVERSION, appVersion)
                + "</" + TAG_DEVICE_INFO + ">";
    }

    /**
     * The members section is written with no children, and readSharedData steps over it without
     * parsing anything.
     */
    public static String sharedData(SharedData data) {
        final StringBuilder builder = new StringBuilder();

        builder.append("<" + TAG_SHARED_DATA + ">");
        builder.append("<" + TAG_SHARED_DATA_REGIONS + ">");
        for (final Region region : data.getRegions()) {
            builder.append(region(region));
        }
        builder.append("</" + TAG_SHARED_DATA_REGIONS + ">");
        builder.append("<" + TAG_SHARED_DATA_HOUSEHOLDS + ">");
        for (final Household house : data.getHouseholds()) {
            builder.append(household(house));
        }
        builder.append("</" + TAG_SHARED_DATA_HOUSEHOLDS + ">");
        builder.append("<" + TAG_SHARED_DATA_MEMBERS + "></" + TAG_SHARED_DATA_MEMBERS + ">");
        builder.append("</" + TAG_SHARED_DATA + ">");

        return builder.toString();
    }

    /**
     * Child order must match parseRegion, which reads the fields one after another rather than by
     * name.
     */
    static String region(final Region region) {
        return "<region>"
                + element("code", region.code)
                + element("name", region.name)
                + element("level", region.level)
                + element("parent", region.parent)
                + element("collectedId", region.collectedId)
                + element("modules", modules(region.modules))
                + "</region>";
    }

    /**
     * Child order must match parseHousehold; preRegistered is passed as an object, so its text is
     * whatever XmlText.element makes of it.
     */
    static String household(final Household house) {
        return "<household>"
                + element("code", house.code)
                + element("region", house.region)
                + element("name", house.name)
                + element("preRegistered", house.preRegistered)
                + element("collectedId", house.collectedId)
                + element("modules", modules(house.modules))
                + element("location", house.location)
                + "</household>";
    }

    /**
     * A null collection stays null rather than becoming an empty string, so element receives a
     * null value.
     */
    private static String modules(final Collection<String> modules) {
        if (modules == null) {
            return null;
        }
        return StringCollectionConverter.getStringFrom(modules);
    }

    static String element(final String tag, final Object value) {
        // A literal newline becomes &#10;, so a multi-line value survives inside the element
        // instead of being written as a raw line break.
        return XmlText.element(tag, value).replace("\n", "&#10;");
    }

    /**
     * Polled by notEndOfTag. Returning true ends the read loops early, and the readers return
     * whatever they have collected so far.
     */
    public interface Stop {
        boolean now();
    }

    /**
     * Expects the parser to be on the deviceinfo start tag. Every key is preset to null, so the
     * result always has four entries, and the LinkedHashMap insertion order sets the read order:
     * uuid, name, user, appVersion.
     */
    public static Map<String, String> readDeviceInfo(final XmlPullParser parser, final Stop stop) throws Exception {
        final Map<String, String> deviceInfo = new LinkedHashMap<String, String>();
        deviceInfo.put(TAG_DEVICE_INFO_UUID, null);
        deviceInfo.put(TAG_DEVICE_INFO_NAME, null);
        deviceInfo.put(TAG_DEVICE_INFO_USER, null);
        deviceInfo.put(TAG_DEVICE_INFO_APPVERSION, null);

        // If the parser is already at the deviceinfo end tag or a stop was requested, it moves one
        // event on and returns the all-null map.
        if (!notEndOfTag(TAG_DEVICE_INFO, parser, stop)) {
            parser.next();
            return deviceInfo;
        }
        for (final String tag : new ArrayList<String>(deviceInfo.keySet())) {
            deviceInfo.put(tag, value(tag, parser));
        }
        // Moves to the deviceinfo end tag, then one event past it, so the caller resumes after the
        // block.
        parser.nextTag();
        parser.next();
        return deviceInfo;
    }

    public static SharedData readSharedData(final XmlPullParser parser, final Stop stop) throws Exception {
        final List<Region> regions = new ArrayList<Region>();
        final List<Household> households = new ArrayList<Household>();
        final List<Member> members = new ArrayList<Member>();
        // If the parser is not on shareddata, or is already at its end, or a stop was requested,
        // it advances once and returns three empty lists.
        if (!isTag(TAG_SHARED_DATA, parser) || !notEndOfTag(TAG_SHARED_DATA, parser, stop)) {
            parser.next();
            return new SharedData(regions, households, members);
        }
        parser.nextTag();
        // Each nextTag lands either on a region start tag, which gets parsed, or on the regions
        // end tag, which ends the loop. An empty <region/> is skipped by stepping to its end tag.
        while (notEndOfTag(TAG_SHARED_DATA_REGIONS, parser, stop)) {
            parser.nextTag();
            if (isTag("region", parser) && !parser.isEmptyElementTag()) {
                regions.add(parseRegion(parser));
            } else if (isTag("region", parser)) {
                parser.nextTag();
            }
        }
        // Moves from the regions end tag to the households start tag.
        parser.nextTag();

        while (notEndOfTag(TAG_SHARED_DATA_HOUSEHOLDS, parser, stop)) {
            parser.nextTag();
            if (isTag("household", parser) && !parser.isEmptyElementTag()) {
                households.add(parseHousehold(parser));
            } else if (isTag("household", parser)) {
                parser.nextTag();
            }
        }
        // Steps from the households end tag to the members start tag, then to the members end tag
        // and the shareddata end tag, and finally past that tag; members is therefore always
        // returned empty.
        parser.nextTag();
        parser.nextTag();
        parser.nextTag();
        parser.next();
        return new SharedData(regions, households, members);
    }

    /**
     * Called with the parser on a region start tag. It reads the six children, then the final
     * nextTag leaves the parser on the region end tag.
     */
    static Region parseRegion(final XmlPullParser parser) throws Exception {
        final Region region = new Region();
        region.code = value("code", parser);
        region.name = value("name", parser);
        region.level = value("level", parser);
        region.parent = value("parent", parser);
        region.collectedId = value("collectedId", parser);
        region.modules = StringCollectionConverter.getCollectionFrom(value("modules", parser));
        parser.nextTag();
        return region;
    }

    static Household parseHousehold(final XmlPullParser parser) throws Exception {
        final Household household = new Household();
        household.code = value("code", parser);
        household.region = value("region", parser);
        household.name = value("name", parser);
        // If the element is absent, the field keeps the Household default. parseBoolean yields
        // true only for "true" in any letter case.
        final String preRegistered = value("preRegistered", parser);
        if (preRegistered != null) {
            household.preRegistered = Boolean.parseBoolean(preRegistered);
        }
        household.collectedId = value("collectedId", parser);
        household.modules = StringCollectionConverter.getCollectionFrom(value("modules", parser));
        household.location = value("location", parser);
        parser.nextTag();
        return household;
    }

    /**
     * Moves to the next tag. If that tag is not the named one, or is an empty element, it steps to
     * that tag's end and returns null. Otherwise it returns the text event and stops on the end
     * tag; for example, <level>2</level> returns "2".
     */
    private static String value(final String tag, final XmlPullParser parser) throws Exception {
        parser.nextTag();
        if (!isTag(tag, parser) || parser.isEmptyElementTag()) {
            parser.nextTag();
            return null;
        }
        parser.next();
        final String value = parser.getText();
        parser.nextTag();
        return value;
    }

    private static boolean notEndOfTag(final String tag, final XmlPullParser parser, final Stop stop) throws Exception {
        // True while the parser is not on the end tag of this name and no stop was requested.
        return !(tag.equals(parser.getName()) && parser.getEventType() == XmlPullParser.END_TAG) && (!stop.now());
    }

    private static boolean isTag(final String tag, final XmlPullParser parser) {
        // Compares the name only, not the event type, so it matches a start tag and an end tag
        // alike.
        return tag.equals(parser.getName());
    }

}
