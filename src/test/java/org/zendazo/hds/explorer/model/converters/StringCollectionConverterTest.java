/*
 * Checks the converters that store collections as text. StringCollectionConverter has static
 * methods to join and split code sets. StringListConverter and MapStringConverter are checked by
 * writing a value and reading it back. Join order and map key order are checked directly; the
 * split result is compared as a set.
 */
package org.zendazo.hds.explorer.model.converters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The stored forms of module sets, file lists and column maps. */
public class StringCollectionConverterTest {

    @Test
    public void codesAreJoinedInOrderAndSplitTrimmedWithoutBlanks() {
        // Joining keeps the order it is given, so M2 stays before M1.
        assertEquals("M2,M1", StringCollectionConverter.getStringFrom(Arrays.asList("M2", "M1")));
        // Splitting trims each piece and drops blank and empty pieces, so " M2, ,M1," yields only
        // M2 and M1.
        assertEquals(new LinkedHashSet<>(Arrays.asList("M2", "M1")),
                StringCollectionConverter.getCollectionFrom(" M2, ,M1,"));
        // null reads as an empty collection and is written as an empty string.
        assertTrue(StringCollectionConverter.getCollectionFrom(null).isEmpty());
        assertEquals("", StringCollectionConverter.getStringFrom(null));
    }

    @Test
    public void listsAndMapsReadBackAsStored() {
        StringListConverter lists = new StringListConverter();
        // The first file name holds a comma, so the round trip only gives back two elements if the
        // list is not stored as a plain comma join.
        List<String> files = Arrays.asList("a,b.jpg", "c.wav");
        assertEquals(files, lists.convertToEntityProperty(lists.convertToDatabaseValue(files)));

        MapStringConverter maps = new MapStringConverter();
        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("z", "1");
        mapping.put("a", "2");
        // Key order survives the round trip: z comes before a, so the keys are not sorted.
        assertEquals(Arrays.asList("z", "a"),
                Arrays.asList(maps.convertToEntityProperty(maps.convertToDatabaseValue(mapping)).keySet().toArray()));
    }
}
