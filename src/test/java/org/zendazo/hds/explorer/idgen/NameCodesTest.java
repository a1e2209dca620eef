package org.zendazo.hds.explorer.idgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Region and worker codes drawn from names: the first combination not taken. */
public class NameCodesTest {

    @Test
    public void areaCodeTakesTheNameThenTurnsTheLastPosition() {
        // The first letters of the name, upper-cased; the empty prefix adds nothing.
        assertEquals("MAP", NameCodes.areaCode("", "Maputo", 3, null));
        // The prefix comes first. With XMAP taken, the last position moves on to the name's next
        // letter, U.
        assertEquals("XMAU", NameCodes.areaCode("X", "Maputo", 3, Arrays.asList("XMAP")));
        // accents are stripped, other marks and spaces dropped
        assertEquals("EVO", NameCodes.areaCode("", " évo-ra", 3, null));
        // past the name's end only the fill is tried, digits first
        assertEquals("B1", NameCodes.areaCode("", "b", 2, null));
        // With B1 taken the fill moves on to 2.
        assertEquals("B2", NameCodes.areaCode("", "b", 2, Collections.singleton("B1")));
    }

    @Test
    public void noCodeWhenTheNameIsUnusableOrEveryCombinationIsTaken() {
        // A name with no letters gives no code at all.
        assertNull(NameCodes.areaCode("", "--", 3, null));
        // At length 1 the only choice is taken, so there is no code.
        assertNull(NameCodes.areaCode("", "A", 1, Collections.singleton("A")));
        // An empty surname leaves no code to build.
        assertNull(NameCodes.userCode("", "ana", "Ana", "", 3, null));
    }

    @Test
    public void userCodeDrawsOnBothNames() {
        // Forename initial, then surname initial, then the first fill character.
        assertEquals("AS1", NameCodes.userCode("", "ana", "Ana", "Silva", 3, null));
        assertEquals("AS2", NameCodes.userCode("", "ana", "Ana", "Silva", 3, Arrays.asList("AS1")));
        // when the forename's first letter is used up with every later choice, the next one is tried
        assertEquals("NS1", NameCodes.userCode("", "ana", "An", "S", 3, fill("AS")));
        // a worker username "FW" + three letters gives those letters, untried against the taken
        assertEquals("UABC", NameCodes.userCode("U", "FWabc", "Ana", "Silva", 3, Arrays.asList("UABC")));
        // With no prefix, the letters after FW are upper-cased as they stand.
        assertEquals("FWA", NameCodes.userCode("", "FWfwa", "Ana", "Silva", 3, null));
    }

    /**
     * Every code of start plus one fill character: 1 to 9, then A to Z, with no 0.
     */
    private static java.util.List<String> fill(String start) {
        java.util.List<String> taken = new java.util.ArrayList<>();
        for (char c : "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray()) taken.add(start + c);
        return taken;
    }
}
