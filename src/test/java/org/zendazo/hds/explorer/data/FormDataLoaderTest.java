/*
 * Tests that FormDataLoader fills each form variable from the source its mapping names: member
 * fields, a region level's name, an absent visit, and a parent value that lands in a repeat group.
 * A mapping key is the variable name and a format after "->", "None" when the value is copied as
 * it is; the mapping value names the source and its field.
 */
package org.zendazo.hds.explorer.data;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.enums.Gender;
import org.zendazo.hds.forms.model.RepeatObject;

/** The mapping's sources give the form's opening values. */
public class FormDataLoaderTest {

    @Test
    public void eachSourceFillsItsVariable() {
        Map<String, String> mapping = new LinkedHashMap<>();
        mapping.put("memberCode->None", "member.code");
        mapping.put("sex->None", "member.gender");
        // The format after "->" writes the date as day/month/year text, giving "03/05/1990".
        mapping.put("born->dd/MM/yyyy", "member.dob");
        // hierarchy1 matches the village's level, so the village name fills district.
        mapping.put("district->None", "hierarchy.hierarchy1.name");
        mapping.put("visitCode->None", "visit.code");
        mapping.put("people.water->None", "parent.water_source");
        Member member = new Member();
        member.code = "RG01-001-001-001";
        member.gender = Gender.FEMALE;
        // GregorianCalendar months start at 0, so 4 is May: 3 May 1990.
        member.dob = new GregorianCalendar(1990, 4, 3).getTime();
        Region village = new Region();
        village.code = "RG01";
        village.name = "North Village";
        village.level = "hierarchy1";

        FormDataLoader loader = new FormDataLoader(new Form(), mapping);
        // The hierarchy lookup returns null for any code, so only the village itself is known; the
        // null arguments are sources not given.
        loader.loadMappedValues(null, null, member, null, village, RegionHierarchy.of(village, code -> null),
                null, null, names -> Collections.emptyList());
        // The dotted variable people.water puts the parent's water_source into the first row of
        // the people repeat group.
        loader.loadParentValues(Collections.singletonMap("water_source", "2"));

        Map<String, Object> values = loader.getValues();
        assertEquals("RG01-001-001-001", values.get("memberCode"));
        // FEMALE is written as its code "F".
        assertEquals("F", values.get("sex"));
        assertEquals("03/05/1990", values.get("born"));
        assertEquals("North Village", values.get("district"));
        // The visit is absent, so its code is empty.
        assertEquals("", values.get("visitCode"));
        assertEquals("2", ((RepeatObject) values.get("people")).get(0, "water"));
    }
}
