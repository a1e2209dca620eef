/*
 * Checks HdssLabel.parse on scanned text: spaces and a trailing newline around the text are
 * trimmed, and only the upper-case prefix followed by L or H and a non-blank code gives a kind and
 * a code.
 */
package org.zendazo.hds.explorer.main.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Reading a scanned label: a location, a household, or anything else left to normal handling. */
public class HdssLabelTest {

    @Test
    public void readsLocationAndHouseholdLabels() {
        HdssLabel location = HdssLabel.parse(" HDSX:L: A1-002 \n");
        assertEquals(HdssLabel.Kind.LOCATION, location.kind);
        assertEquals("A1-002", location.code);
        assertEquals("H01", HdssLabel.parse("HDSX:H:H01").code);
    }

    @Test
    public void anythingElseIsNotHdss() {
        // Each case, null included, must give a label that is not HDSS and has a null code;
        // "HDSX:H: " shows that a code left blank after trimming is refused.
        for (String text : new String[]{null, "", "hdsx:l:A1", "HDSX:H: ", "HDSX:X:A1", "A1"}) {
            HdssLabel label = HdssLabel.parse(text);
            assertFalse(text, label.isHdss());
            assertNull(label.code);
        }
    }
}
