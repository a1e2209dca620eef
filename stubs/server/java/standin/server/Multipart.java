/*
 * Part of the stand-in for the app's server (see StandInServer): the JDK's HTTP server reads no
 * multipart bodies, and the app sends its uploads as multipart/form-data.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parts of a multipart/form-data body, in the order they were sent. */
final class Multipart {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    /** One part: its form name, its file name (null when none) and its bytes. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] bytes;

        Part(String name, String filename, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    private Multipart() {
    }

    /** The parts of {@code body}; an empty list when the content type names no boundary. */
    static List<Part> parse(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return parts;
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headers = start + delimiter.length;
            // "--" right after a delimiter closes the body.
            if (headers + 1 < body.length && body[headers] == '-' && body[headers + 1] == '-') break;
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), blank);
            if (blank < 0 || next < 0) break;
            String head = new String(body, headers, blank - headers, StandardCharsets.UTF_8);
            byte[] content = new byte[next - blank - 4];
            System.arraycopy(body, blank + 4, content, 0, content.length);
            parts.add(new Part(group(NAME, head), group(FILENAME, head), content));
            start = next + 2;
        }
        return parts;
    }

    /** The first part named {@code name}, or null. */
    static Part find(List<Part> parts, String name) {
        for (Part part : parts) {
            if (name.equals(part.name)) return part;
        }
        return null;
    }

    private static String group(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++) {
                if (data[i + j] != wanted[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
