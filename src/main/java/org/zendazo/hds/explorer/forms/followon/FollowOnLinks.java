/*
 * Reads the followOns element of a form definition from an XmlPullParser into FormFollowOn links
 * plus a followOnOnly flag, and orders the links by ordinal. readElements walks the element's
 * subtree by depth and passes the links it collects to inOrder before returning.
 */
package org.zendazo.hds.explorer.forms.followon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zendazo.hds.explorer.model.FormFollowOn;
import org.xmlpull.v1.XmlPullParser;

public final class FollowOnLinks {

    public static final String ELEMENT = "followOns";

    private static final String LINK = "followOn";

    public static final class Read {
        public final boolean followOnOnly;
        public final List<FormFollowOn> links;

        Read(boolean followOnOnly, List<FormFollowOn> links) {
            this.followOnOnly = followOnOnly;
            this.links = links;
        }
    }

    private FollowOnLinks() {
    }

    // The cursor sits on the <followOns> start tag; it returns on the matching end tag.
    // Malformed links degrade instead of failing: one bad entry loses one link
    // rather than the whole form.
    public static Read readElements(XmlPullParser parser) throws Exception {

        // The flag is true only for the value "true" in any case; a missing attribute gives false.
        boolean followOnOnly = "true".equalsIgnoreCase(parser.getAttributeValue(null, "followOnOnly"));
        List<FormFollowOn> links = new ArrayList<FormFollowOn>();

        // Depth 1 stands for the followOns element itself; it reaches 0 at that element's end tag.
        int depth = 1;

        while (depth > 0) {
            int event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                depth++;

                // Only direct children named followOn are read; deeper or differently named
                // elements just change the depth.
                if (depth == 2 && LINK.equals(parser.getName())) {
                    String formId = parser.getAttributeValue(null, "formId");

                    if (formId == null || formId.trim().isEmpty()) {
                        // Depth has already been raised, so skipping here keeps the count matched
                        // with the end tag that follows.
                        continue;
                    }

                    // A missing or unparsable ordinal becomes the link's position among the links
                    // accepted so far, so the third accepted link gets 3; the condition is trimmed
                    // or null, and required is true only for "true" in any case.
                    links.add(new FormFollowOn(formId.trim(),
                            blankToNull(parser.getAttributeValue(null, "condition")),
                            "true".equalsIgnoreCase(parser.getAttributeValue(null, "required")),
                            intOf(parser.getAttributeValue(null, "ordinal"), links.size() + 1)));
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // Stops at the end of the document, so truncated input cannot loop forever.
                break;
            }
        }

        return new Read(followOnOnly, inOrder(links));
    }

    // Collision-safe: ordinals are not guaranteed unique, and the XML order
    // breaks the tie that sort stability provides.
    public static List<FormFollowOn> inOrder(List<FormFollowOn> links) {
        List<FormFollowOn> out = new ArrayList<FormFollowOn>();

        if (links == null) {
            return out;
        }

        for (FormFollowOn link : links) {
            // Null links and links without a form id are dropped before sorting.
            if (link != null && link.formId != null) {
                out.add(link);
            }
        }

        Collections.sort(out, new Comparator<FormFollowOn>() {
            @Override
            public int compare(FormFollowOn first, FormFollowOn second) {
                return Integer.compare(first.ordinal, second.ordinal);
            }
        });

        return out;
    }

    private static String blankToNull(String value) {
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }

    private static int intOf(String value, int fallback) {
        try {
            // A null value throws a NullPointerException here, which is caught the same way as a
            // bad number.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException exception) {
            return fallback;
        }
    }
}
