/*
 * Checks RepeatFunctions.answer, which handles repeat_count and repeat_any over the rows a Repeats
 * lookup gives for a group and returns the result as text, and checks count, answers and matches
 * directly. An unknown group, null arguments or a null lookup give no rows, and other function
 * names get a null answer.
 */
package org.zendazo.hds.forms.repeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The cross-row functions a form's expressions call on its repeat groups. */
public class RepeatFunctionsTest {

    private static RepeatFunctions.Row row(String... columnValues) {
        Map<String, String> answers = new HashMap<>();
        for (int i = 0; i < columnValues.length; i += 2) answers.put(columnValues[i], columnValues[i + 1]);
        // A row reads its cells from the map, so a column it was not given reads as null.
        return answers::get;
    }

    /**
     * Four rows: sex "1", "2.0", "1.00" and absent; vacc "1, 3", " ", absent and "2".
     */
    private static final List<RepeatFunctions.Row> CHILDREN = Arrays.asList(
            row("sex", "1", "vacc", "1, 3"), row("sex", "2.0", "vacc", " "), row("sex", "1.00"), row("vacc", "2"));

    /**
     * Only "children" has rows; any other group gets null.
     */
    private static final RepeatFunctions.Repeats REPEATS = group -> "children".equals(group) ? CHILDREN : null;

    @Test
    public void countsAndFindsMatchingRowsOfAGroup() {
        // "1" and "1.00" match the value 1 while "2.0" does not, so two rows count.
        assertEquals("2", RepeatFunctions.answer("repeat_count", new String[]{"children", "sex", "1"}, REPEATS));
        // Spaces and a trailing "(x)" around the function name are ignored and the group name is
        // trimmed; with values 1 and 2, the rows "1", "2.0" and "1.00" all count, giving 3.
        assertEquals("3", RepeatFunctions.answer(" repeat_count (x)", new String[]{" children ", "sex", "1", "2"}, REPEATS));
        // A cell of "1, 3" is read as a list, so its item 3 matches.
        assertEquals("true", RepeatFunctions.answer("repeat_any", new String[]{"children", "vacc", "3"}, REPEATS));
        assertEquals("false", RepeatFunctions.answer("repeat_any", new String[]{"children", "vacc", "4"}, REPEATS));
    }

    @Test
    public void withoutValuesAnyFilledCellCountsAndWithoutAColumnEveryRow() {
        // A blank value means no values, so each filled cell counts: "1, 3" and "2" give 2, the "
        // " cell being blank.
        assertEquals("2", RepeatFunctions.answer("repeat_count", new String[]{"children", "vacc", " "}, REPEATS));
        // Without a column every row counts.
        assertEquals("4", RepeatFunctions.answer("repeat_count", new String[]{"children"}, REPEATS));
        // Called directly with the blank value list, count matches nothing, unlike answer above.
        assertEquals(0, RepeatFunctions.count(CHILDREN, "vacc", Collections.singletonList(" ")));
    }

    @Test
    public void anUnknownGroupHasNoRowsAndOtherFunctionsAreNotAnswered() {
        assertEquals("0", RepeatFunctions.answer("repeat_count", new String[]{"adults", "sex"}, REPEATS));
        assertEquals("false", RepeatFunctions.answer("repeat_any", null, REPEATS));
        assertEquals("0", RepeatFunctions.answer("repeat_count", new String[]{"children"}, null));
        assertNull(RepeatFunctions.answer("count", new String[]{"children"}, REPEATS));
        assertTrue(RepeatFunctions.answers("repeat_any(a, b)"));
        // Trailing zeros after the point matched before, but a bare trailing point or an exponent
        // form does not match.
        assertFalse(RepeatFunctions.matches("1.", Collections.singletonList("1")));
        assertFalse(RepeatFunctions.matches("1e0", Collections.singletonList("1")));
    }
}
