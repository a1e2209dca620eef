/*
 * Checks parsing, canonical text, equality, offsets, lengths and rejected input for CodeRule.
 */
package org.zendazo.hds.explorer.idgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The ID rule text: how a rule is read, written back and measured. */
public class CodeRuleTest {

    @Test
    public void parsesInAnyOrderAndWritesTheCanonicalText() {
        // Keys come in any order with surrounding spaces and a trailing separator; missing keys
        // such as start and length are filled in.
        CodeRule rule = CodeRule.parse(CodeKind.HOUSEHOLD,
                " check=on;digits=3;parts=region:2,text:-,user:3;prefix=X; ");

        // X + region:2 + "-" + user:3 + 3 digits
        assertEquals("prefix=X;parts=region:2,text:-,user:3;digits=3;start=1;length=10;check=on",
                rule.toString());
        assertEquals(rule, CodeRule.parse(CodeKind.HOUSEHOLD, rule.toString()));
        // The same text under another CodeKind is a different rule, so equality includes the kind.
        assertNotEquals(rule, CodeRule.parse(CodeKind.MEMBER, rule.toString()));
        // Offsets trace as prefix X at 0, region:2 at 1 and 2, "-" at 3, so the user part starts
        // at 4.
        assertEquals(4, rule.offsetOf(CodeSource.USER));
        assertEquals(-1, rule.offsetOf(CodeSource.MEMBER));
        assertEquals(999, rule.maxNumber());
    }

    @Test
    public void aGivenLengthIsKeptAndFollowsTheDigits() {
        // The given length 9 is kept, although the parts add up to 8 (region 4 plus digits 4).
        CodeRule rule = CodeRule.parse(CodeKind.LOCATION, "parts=region:4;digits=4;length=9");

        assertEquals(9, rule.length);
        assertEquals(8, rule.computedLength());
        // Six digits add 2 to the kept length: 9 becomes 11. The built rule is "AB" 2 plus region
        // 2 plus 3 digits, 7 in all.
        assertEquals(11, rule.withDigits(6).length);
        assertEquals(7, CodeRule.of(CodeKind.LOCATION, "AB", 3, 1, CodePart.of(CodeSource.REGION, 2)).length);
    }

    @Test
    public void refusesTextThatIsNotARule() {
        // "parts=Region:2" fails where "region" is read, so source names are case-sensitive.
        String[] bad = {"digits", "digits=x", "colour=red", "parts=planet:2", "parts=Region:2",
                "parts=region", "parts=region:two"};
        for (String text : bad) {
            try {
                CodeRule.parse(CodeKind.LOCATION, text);
                fail(text);
            } catch (IllegalArgumentException expected) {
                assertTrue(text, expected.getMessage().length() > 0);
            }
        }
    }
}
