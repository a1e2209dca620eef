/*
 * Runs the generated ObjectBox model against a real store kept in a temporary directory. Each test
 * opens a fresh store, and reopen() closes it and builds a new one on the same directory, so later
 * reads come from the files rather than from objects still held in memory. The tests cover put,
 * update and remove through the enum and date converters, then query conditions and ordering, then
 * to-one relations with their backlink, and finally how unique-index failures and failed
 * transactions leave the box. The helpers member, find and codes build sample members and reduce
 * query results to their codes in result order.
 */
package org.zendazo.hds.explorer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.exception.UniqueViolationException;
import io.objectbox.query.QueryBuilder;
import io.objectbox.query.QueryCondition;
import io.objectbox.query.QueryBuilder.StringOrder;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;

/**
 * The project's model in a store built by MyObjectBox: objects go through the generated cursors,
 * converters and relations, and a store opened again on the same directory still holds them.
 * Only ObjectBox's public API is used, so the native store (x86_64) and the stand-in (Arm) run
 * the same test.
 */
public class ObjectBoxStoreTest {

    /**
     * JUnit deletes the folder after each test, so every test starts from an empty store.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;
    private BoxStore store;

    @Before
    public void open() throws Exception {
        // The directory is kept in a field because reopen() needs it to build a second store on
        // the same files.
        dir = folder.newFolder("objectbox");
        store = MyObjectBox.builder().directory(dir).build();
    }

    @After
    public void close() {
        // Closes whichever store the field holds at the end, including one replaced by reopen().
        store.close();
    }

    /**
     * The field is replaced here, so any Box taken from the old store must be fetched again from
     * the new one, as the tests do after each reopen.
     */
    private void reopen() {
        store.close();
        store = MyObjectBox.builder().directory(dir).build();
    }

    @Test
    public void putUpdateRemoveAndReopen() {
        Residency residency = new Residency();
        residency.memberCode = "M1";
        residency.startType = ResidencyStartType.BIRTH;
        residency.startDate = new Date(1000);
        // put writes the newly assigned id back into the object's id field and also returns it.
        long id = store.boxFor(Residency.class).put(residency);
        assertEquals(id, residency.id);

        residency.endType = ResidencyEndType.DEATH;
        residency.endDate = new Date(5000);
        // A second put, with the id now set, updates the same object instead of adding another, so
        // it returns the same id.
        assertEquals(id, store.boxFor(Residency.class).put(residency));
        reopen();

        Residency read = store.boxFor(Residency.class).get(id);
        assertEquals("M1", read.memberCode);
        assertEquals(ResidencyStartType.BIRTH, read.startType);
        assertEquals(ResidencyEndType.DEATH, read.endType);
        assertEquals(new Date(5000), read.endDate);
        // householdCode was never set, so it reads back as null.
        assertNull(read.householdCode);

        store.boxFor(Residency.class).remove(id);
        reopen();
        Box<Residency> box = store.boxFor(Residency.class);
        assertTrue(box.getAll().isEmpty());
        // A store opened again gives out ids from the highest one still stored.
        assertEquals(id, box.put(new Residency()));
    }

    @Test
    public void conditionsAndOrders() {
        Box<Member> box = store.boxFor(Member.class);
        // Ages come from the code number times 15 (M1 is 15, M2 is 30, M3 is 45). M2 alone holds
        // only MOD2 in its modules.
        box.put(Arrays.asList(member("M1", "alice", "HH1"), member("M2", "Bob", "HH1"),
                member("M3", "carol", null)));

        assertEquals(List.of("M2"), find(box, Member_.name.equal("Bob")));
        // An object without a value matches neither equal nor notEqual.
        assertEquals(List.of("M2"), find(box, Member_.householdCode.notEqual("HH9")
                .and(Member_.name.notEqual("alice"))));
        assertEquals(List.of("M1", "M3"),
                find(box, Member_.code.oneOf(new String[]{"M1", "M3"}, StringOrder.CASE_SENSITIVE)));
        // The same search matches Bob only when case is ignored. With CASE_SENSITIVE it finds
        // nothing, so the count is zero.
        assertEquals(List.of("M2"), find(box, Member_.name.contains("OB", StringOrder.CASE_INSENSITIVE)));
        assertEquals(0, box.query(Member_.name.contains("OB", StringOrder.CASE_SENSITIVE))
                .build().count());
        assertEquals(List.of("M3"), find(box, Member_.householdCode.isNull()));
        // M1 and M3 hold MOD1, while M2 holds only MOD2.
        assertEquals(List.of("M1", "M3"), find(box, Member_.modules.contains("MOD1")));
        assertEquals(List.of("M2"),
                find(box, Member_.age.greaterOrEqual(30).and(Member_.age.lessOrEqual(40))));

        // Conditions one after the other all hold, unless or() joins two of them.
        QueryBuilder<Member> either = box.query(Member_.householdCode.notNull())
                .equal(Member_.code, "M1", StringOrder.CASE_SENSITIVE).or()
                .equal(Member_.code, "M2", StringOrder.CASE_SENSITIVE);
        // M3 has no household and is neither M1 nor M2, so only two ids remain.
        assertEquals(2, either.build().findIds().length);

        // Strings are ordered without regard to case.
        assertEquals(List.of("M1", "M2", "M3"), codes(box.query().order(Member_.name).build().find()));
        // Descending order reverses it to carol, Bob, alice.
        assertEquals(List.of("M3", "M2", "M1"), codes(box.query().orderDesc(Member_.name).build().find()));
        // distinct collapses the two HH1 values into one, and M3's missing household adds nothing,
        // so a single string remains.
        assertArrayEquals(new String[]{"HH1"},
                box.query().build().property(Member_.householdCode).distinct().findStrings());

        // remove on a query deletes the matches and returns how many it deleted: here M1 and M2.
        assertEquals(2, box.query(Member_.householdCode.equal("HH1")).build().remove());
        assertEquals(List.of("M3"), codes(box.getAll()));
    }

    @Test
    public void toOneTargetIsPutFirstAndBacklinked() {
        // The outcome is never put by itself. Putting the child also puts the target of its to-one
        // relation, which is what gives outcome a non-zero id.
        PregnancyOutcome outcome = new PregnancyOutcome();
        outcome.code = "PO1";
        PregnancyChild child = new PregnancyChild();
        child.childCode = "C1";
        child.outcomeType = PregnancyOutcomeType.LIVEBIRTH;
        child.outcome.setTarget(outcome);
        store.boxFor(PregnancyChild.class).put(child);
        assertNotEquals(0, outcome.id);
        reopen();

        PregnancyChild read = store.boxFor(PregnancyChild.class).get(child.id);
        assertEquals(PregnancyOutcomeType.LIVEBIRTH, read.outcomeType);
        assertEquals(outcome.id, read.outcome.getTargetId());
        // A to-one relation that was never set stores target id 0.
        assertEquals(0, read.childHeadRelationship.getTargetId());
        PregnancyOutcome readOutcome = store.boxFor(PregnancyOutcome.class).get(outcome.id);
        // childs was never filled in this code. It is resolved from the child's outcome relation,
        // so it lists C1.
        assertEquals(1, readOutcome.childs.size());
        assertEquals("C1", readOutcome.childs.get(0).childCode);
    }

    @Test
    public void failedPutsAndTransactionsLeaveNothing() throws Exception {
        Box<Member> box = store.boxFor(Member.class);
        // M1 is stored first so that the batch below runs into its unique code.
        box.put(member("M1", "alice", "HH1"));

        // The message names Entity.property, which ConflictTolerantPut reads.
        UniqueViolationException e = assertThrows(UniqueViolationException.class,
                () -> box.put(Arrays.asList(member("M2", "Bob", "HH1"), member("M1", "again", "HH1"))));
        assertTrue(e.getMessage(), e.getMessage().contains("Member.code"));
        // The batch is all or nothing: M2 came before the duplicate in the list and is still not
        // stored.
        assertEquals(1, box.getAll().size());

        // runInTx rethrows the exception thrown inside it after aborting the work, so M3 is not
        // stored.
        assertThrows(IllegalStateException.class, () -> store.runInTx(() -> {
            box.put(member("M3", "carol", "HH1"));
            throw new IllegalStateException("stop");
        }));
        // As CoreRecordSave does: a transaction that ends well releases the one that threw.
        store.runInTx(() -> { });
        assertEquals(1, box.getAll().size());

        // callInTx hands back the lambda's result, here the id returned by put.
        long id = store.callInTx(() -> box.put(member("M4", "dan", "HH1")));
        assertEquals("dan", box.get(id).name);

        // An id above every one given out is refused; new objects take id 0.
        Member unknown = member("M5", "eve", "HH1");
        unknown.id = id + 100;
        assertThrows(IllegalArgumentException.class, () -> box.put(unknown));
    }

    /**
     * Builds a sample member whose age is its code number times 15 and whose modules are MOD1 and
     * MOD2, except for M2, which has only MOD2. The code must be one character followed by digits,
     * or parseInt throws.
     */
    private static Member member(String code, String name, String householdCode) {
        Member member = new Member();
        member.code = code;
        member.name = name;
        member.householdCode = householdCode;
        member.age = Integer.parseInt(code.substring(1)) * 15;
        member.modules = new LinkedHashSet<>(
                code.equals("M2") ? List.of("MOD2") : List.of("MOD1", "MOD2"));
        return member;
    }

    /**
     * Runs a single condition and returns the codes of the matches, in the order the query gives
     * them.
     */
    private static List<String> find(Box<Member> box, QueryCondition<Member> condition) {
        return codes(box.query(condition).build().find());
    }

    private static List<String> codes(List<Member> members) {
        return members.stream().map(m -> m.code).collect(Collectors.toList());
    }
}
