/*
 * Turns the server's XML reply to an observations upload into one result per result element, in
 * document order. The first start tag must be results; each result element after it gives a
 * record's uuid, acceptance, rejection class, code and message, and other tags are passed over.
 * Every failure surfaces as the response exception.
 */
package org.zendazo.hds.explorer.io.addon;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the server's reply to an observations upload:
 * {@code <results><result uuid=".." accepted="true"/><result uuid=".." accepted="false" class="DEPENDENCY"
 * code="parent_not_found">message</result></results>}.
 */
public final class AddOnObservationResultParser {

    private AddOnObservationResultParser() { }

    public static AddOnObservationResults parse(String body) throws AddOnObservationResponseException {
        List<AddOnObservationResult> results = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // A null body is read as empty, so it ends in one of the exceptions below rather than
            // a null pointer.
            parser.setInput(new StringReader(body == null ? "" : body));
            boolean root = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (!root) {
                    if (!"results".equals(parser.getName())) {
                        throw new AddOnObservationResponseException("Unexpected server reply: <" + parser.getName() + ">");
                    }
                    root = true;
                } else if ("result".equals(parser.getName())) {
                    String uuid = parser.getAttributeValue(null, "uuid");
                    // Only "true", in any case, accepts; a missing or other value counts as
                    // refused.
                    boolean accepted = "true".equalsIgnoreCase(parser.getAttributeValue(null, "accepted"));
                    String rejectionClass = parser.getAttributeValue(null, "class");
                    String code = parser.getAttributeValue(null, "code");
                    // A self-closing result yields an empty message; a result holding child tags
                    // makes nextText throw, reported as an unreadable reply.
                    String message = parser.nextText().trim();
                    results.add(new AddOnObservationResult(uuid, accepted, rejectionClass, code, message));
                }
            }
            if (!root) throw new AddOnObservationResponseException("The server's reply is empty");
        } catch (AddOnObservationResponseException e) {
            // The parser's own exceptions pass unchanged, so their message is not wrapped a second
            // time.
            throw e;
        } catch (Exception e) {
            throw new AddOnObservationResponseException("The server's reply could not be read: " + e.getMessage());
        }
        return new AddOnObservationResults(results);
    }
}
