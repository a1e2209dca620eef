/*
 * Tests StringUtil: containsAny is true when the two lists share an element and false when either
 * is null, plus blank checks and boolean parsing.
 */
package mz.betainteractive.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void modulesMatchOnAnySharedCodeAndNullSharesNothing() {
        List<String> selected = Arrays.asList("M1", "M2");
        assertTrue(StringUtil.containsAny(Arrays.asList("M3", "M2"), selected));
        assertFalse(StringUtil.containsAny(Arrays.asList("M3"), selected));
        // A null first list gives false rather than an exception.
        assertFalse(StringUtil.containsAny(null, selected));
        assertFalse(StringUtil.containsAny(selected, null));
    }

    @Test
    public void blankAndYesAnswers() {
        // Whitespace alone, tabs included, counts as blank, and so does null.
        assertTrue(StringUtil.isBlank(null) && StringUtil.isBlank(" \t"));
        assertFalse(StringUtil.isBlank(" a "));
        // Surrounding spaces and case are ignored, and "1" reads as true.
        assertTrue(StringUtil.getBooleanValue("true") && StringUtil.getBooleanValue(" TRUE ")
                && StringUtil.getBooleanValue("1"));
        // "2" and null both read as false.
        assertFalse(StringUtil.getBooleanValue("false") || StringUtil.getBooleanValue(null)
                || StringUtil.getBooleanValue("2"));
    }
}
