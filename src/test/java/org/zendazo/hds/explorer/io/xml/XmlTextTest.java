package org.zendazo.hds.explorer.io.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Escaping the values written into the upload XML. */
public class XmlTextTest {

    @Test
    public void textAndAttributesAreEscapedOnce() {
        assertEquals("a &amp; b &lt;c&gt; \"q\"\tx\n&#13;&#128;", XmlText.text("a & b <c> \"q\"\tx\n\r\u0080"));
        assertEquals("&quot;q&quot;&#9;&#10;&#13;\u0080", XmlText.attribute("\"q\"\t\n\r\u0080"));
        assertEquals("&amp;amp;", XmlText.text(XmlText.text("&")));
        String plain = "Maria José";
        assertSame(plain, XmlText.text(plain));
    }

    @Test
    public void charactersXmlCannotCarryAreDroppedAndPairsKept() {
        String emoji = "\uD83D\uDE00";
        assertEquals("ab" + emoji + "c", XmlText.clean("a\u0000b" + emoji + "\uD83Dc\uDE00\uFFFE"));
        assertEquals("&#128512;x", XmlText.text(emoji + "\u0001x\uD83D"));
        assertNull(XmlText.clean(null));
    }

    @Test
    public void emptyValuesAreSelfClosing() {
        assertEquals("<name>A &amp; B</name>", XmlText.element("name", "A & B"));
        assertEquals("<name />", XmlText.element("name", null));
        assertEquals("<age>12</age>", XmlText.element("age", 12));
        assertEquals("<note />", XmlText.elementUnlessBlank("note", " \u0000 "));
        assertEquals("<note>a</note>", XmlText.elementUnlessBlank("note", "a\u0000"));
    }
}
