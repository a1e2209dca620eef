/*
 * Checks two parts of the member correction logic directly, without forms or screens. The first
 * test stores a mother, a child carrying her code and name, and a household headed by her, then
 * applies a new last name. It checks that all three records change, restores from the returned
 * Previous after a JSON round trip, and checks that every copy is back. The second builds the
 * registered facts for a parent and expects NOTHING_CHANGED for identical values and
 * SEX_CHANGE_NOT_ALLOWED when only the sex differs.
 */
package org.zendazo.hds.explorer.main.hdsforms.correction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.objectbox.BoxStore;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.Gender;

/** A member correction written through to the store and undone, and a correction the rules refuse. */
@RunWith(RobolectricTestRunner.class)
public class MemberCorrectionCascadeTest {

    @Test
    public void correctionRenamesTheMemberAndItsCopiesAndRestoreUndoesIt() {
        BoxStore store = ObjectBoxDatabase.get();
        Member mother = member("RG01-001-001", "Ana Maria Banda", Gender.FEMALE);
        Member child = member("RG01-001-002", "Rui Banda", Gender.MALE);
        // The child and the household hold copies of the mother's name, and the cascade must
        // rewrite these copies too.
        child.motherCode = mother.code;
        child.motherName = mother.name;
        store.boxFor(Member.class).put(child);
        Household household = new Household();
        household.code = "RG01-001";
        household.headCode = mother.code;
        household.headName = mother.name;
        store.boxFor(Household.class).put(household);

        MemberCorrectionCascade.Correction correction = new MemberCorrectionCascade.Correction();
        correction.firstName = "Ana";
        correction.middleName = "Maria";
        correction.lastName = "Phiri";
        correction.gender = Gender.FEMALE;
        // new Date(0) gives a fixed birth date at the epoch, so no date in the test depends on the
        // clock.
        correction.dob = new Date(0);
        // apply writes the correction and returns the values it replaced, which restore needs.
        MemberCorrectionCascade.Previous previous = MemberCorrectionCascade.apply(store, mother.id, correction);

        assertEquals("Ana Maria Phiri", store.boxFor(Member.class).get(mother.id).name);
        assertEquals("Ana Maria Phiri", store.boxFor(Member.class).get(child.id).motherName);
        assertEquals("Ana Maria Phiri", store.boxFor(Household.class).get(household.id).headName);

        // The previous values travel as JSON in the correction's saved state.
        MemberCorrectionCascade.restore(store, MemberCorrectionCascade.Previous.fromJson(previous.toJson()));

        Member restored = store.boxFor(Member.class).get(mother.id);
        assertEquals("Ana Maria Banda", restored.name);
        // The mother's last name was never set, so restoring returns it to null instead of keeping
        // Phiri.
        assertNull(restored.lastName);
        assertEquals("Ana Maria Banda", store.boxFor(Member.class).get(child.id).motherName);
        assertEquals("Ana Maria Banda", store.boxFor(Household.class).get(household.id).headName);
    }

    @Test
    public void unchangedValuesAndSexChangeOfAParentAreRefused() {
        // of splits the full name, and the NOTHING_CHANGED result below shows the parts come out
        // as Ana, Maria and Banda.
        MemberNameParts parts = MemberNameParts.of(null, null, null, "Ana Maria Banda");
        MemberCorrectionRules.Facts facts = new MemberCorrectionRules.Facts();
        facts.personCode = "RG01-001-001";
        facts.registered = new MemberCorrectionRules.Values(parts.firstName, parts.middleName, parts.lastName,
                "F", new Date(0), "UNK", "UNK");
        // Marking the person as a parent or pregnant is what makes the M answer below fail with
        // SEX_CHANGE_NOT_ALLOWED.
        facts.parentOrPregnant = true;
        facts.today = new Date();

        MemberCorrectionRules.Values same = new MemberCorrectionRules.Values("Ana", "Maria", "Banda",
                "F", new Date(0), "UNK", "UNK");
        assertEquals(MemberCorrectionRules.Problem.NOTHING_CHANGED, MemberCorrectionRules.check(same, facts));

        MemberCorrectionRules.Values male = new MemberCorrectionRules.Values("Ana", "Maria", "Banda",
                "M", new Date(0), "UNK", "UNK");
        assertEquals(MemberCorrectionRules.Problem.SEX_CHANGE_NOT_ALLOWED, MemberCorrectionRules.check(male, facts));
    }

    /**
     * put assigns the id, which the first test later uses to read each record back.
     */
    private static Member member(String code, String name, Gender gender) {
        Member member = new Member();
        member.code = code;
        member.name = name;
        member.gender = gender;
        ObjectBoxDatabase.get().boxFor(Member.class).put(member);
        return member;
    }
}
