package mz.betainteractive.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void containsAnyNeedsOneSharedElement() {
        Set<String> household = new TreeSet<>(Arrays.asList("DSS", "MALARIA"));
        assertTrue(StringUtil.containsAny(household, Arrays.asList("HIV", "MALARIA")));
        assertFalse(StringUtil.containsAny(household, Collections.singletonList("HIV")));
        assertFalse(StringUtil.containsAny(null, household));
        assertFalse(StringUtil.containsAny(household, null));
    }

    @Test
    public void blankAndBooleanAnswers() {
        assertTrue(StringUtil.isBlank(" \t"));
        assertTrue(StringUtil.isBlank(null));
        assertFalse(StringUtil.isBlank(" a "));
        assertTrue(StringUtil.getBooleanValue("true"));
        assertTrue(StringUtil.getBooleanValue(" 1 "));
        assertFalse(StringUtil.getBooleanValue("false"));
        assertFalse(StringUtil.getBooleanValue("2"));
        assertFalse(StringUtil.getBooleanValue(null));
    }
}
