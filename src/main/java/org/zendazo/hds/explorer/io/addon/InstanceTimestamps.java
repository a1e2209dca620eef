package org.zendazo.hds.explorer.io.addon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the {@code <start>} / {@code <end>} timestamps from an instance's XML.
 */
public final class InstanceTimestamps {

    /**
     * [^<]* stops the capture at the next tag, so a value holding child elements does not match.
     * Only the first occurrence is read.
     */
    private static final Pattern START = Pattern.compile("<start>([^<]*)</start>");
    private static final Pattern END = Pattern.compile("<end>([^<]*)</end>");

    private InstanceTimestamps() {
        // Pure helper.
    }

    /** Trimmed {@code <start>} text, or null when absent or empty. */
    public static String startOf(String xml) {
        return firstGroup(START, xml);
    }

    /** Trimmed {@code <end>} text, or null when absent or empty. */
    public static String endOf(String xml) {
        return firstGroup(END, xml);
    }

    private static String firstGroup(Pattern pattern, String xml) {
        if (xml == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(xml);
        if (!matcher.find()) {
            return null;
        }
        String value = matcher.group(1).trim();
        // Whitespace-only text is reported as absent.
        return value.isEmpty() ? null : value;
    }
}
