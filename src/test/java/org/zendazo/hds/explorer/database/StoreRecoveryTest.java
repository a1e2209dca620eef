/*
 * Checks the recovery copy and the set-aside of the store and form folders. writeCopy streams one
 * zip holding a README.txt entry, then the store, the form instances and the backups under their
 * own folder prefixes, and reports how many store and form files it took. setAside renames both
 * live folders to stamped "kept" names and reports which ones it moved. If the store cannot move,
 * both folders stay where they were. The last test checks that CoreFormBackups.bringIn leaves a
 * backup in place when it cannot be copied.
 */
package org.zendazo.hds.explorer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.zendazo.hds.explorer.io.CoreFormBackups;

/** The recovery copy of the store, forms and backups, and setting the live ones aside. */
public class StoreRecoveryTest {

    /**
     * A fresh root for each test and deleted after it, so stamped set-aside names from one test
     * never meet another's.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theCopyHoldsStoreFormsAndBackupsButNoZipsAmongTheForms() throws IOException {
        File files = tmp.getRoot();
        // Both locations are derived from the files root and are not created here; write makes the
        // parent folders as it goes.
        File store = StoreRecovery.storeDir(files);
        write(new File(store, "data.mdb"), "db");
        // A nested file shows that subfolders are walked: it appears as store/sub/lock.mdb and
        // counts towards storeFiles.
        write(new File(store, "sub/lock.mdb"), "l");
        File instances = StoreRecovery.instancesDir(files);
        write(new File(instances, "f1/form.xml"), "<form/>");
        // The upper-case extension is still left out of the copy, so the zip filter among the
        // forms ignores case.
        write(new File(instances, "old.ZIP"), "z");
        write(new File(files, "backups/backup-core-1.zip"), "b");

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        StoreRecovery.Copy copy = StoreRecovery.writeCopy(zip, store, instances, new File(files, "backups"), null);

        // Two store files, data.mdb and sub/lock.mdb; one form file, because old.ZIP is skipped;
        // the backup counts towards neither number.
        assertEquals(2, copy.storeFiles);
        assertEquals(1, copy.formFiles);
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.add(e.getName());
        }
        // README.txt must come first; the other entries are sorted, so the check does not depend
        // on the order in which folders are walked.
        assertEquals("README.txt", names.get(0));
        names.remove(0);
        Collections.sort(names);
        assertArrayEquals(new String[]{"backups/backup-core-1.zip", "instances/f1/form.xml",
                "store/data.mdb", "store/sub/lock.mdb"}, names.toArray());
    }

    @Test
    public void setAsideMovesBothAndSkipsWhatIsMissing() throws IOException {
        File store = StoreRecovery.storeDir(tmp.getRoot());
        File instances = StoreRecovery.instancesDir(tmp.getRoot());
        write(new File(store, "data.mdb"), "db");
        write(new File(instances, "form.xml"), "x");

        // The date only sets the stamp in the kept folder names: eight digits, a dash, six digits.
        StoreRecovery.Kept kept = StoreRecovery.setAside(store, instances, new Date());

        assertFalse(store.exists());
        assertFalse(instances.exists());
        assertTrue(new File(kept.store, "data.mdb").isFile());
        assertTrue(kept.instances.getName().matches("instances-kept-\\d{8}-\\d{6}"));

        // Both folders are gone now, so a second call throws nothing and reports null for each.
        StoreRecovery.Kept nothing = StoreRecovery.setAside(store, instances, new Date());
        assertNull(nothing.store);
        assertNull(nothing.instances);
    }

    @Test
    public void whenTheStoreCannotMoveTheFormsGoBack() throws IOException {
        File store = StoreRecovery.storeDir(tmp.getRoot());
        File instances = StoreRecovery.instancesDir(tmp.getRoot());
        write(new File(store, "data.mdb"), "db");
        write(new File(instances, "form.xml"), "x");
        // One Date is shared, so the stamp built here equals the one setAside computes for its
        // target name.
        Date when = new Date();
        // an earlier set-aside of the same second is never overwritten
        File earlier = new File(store.getParentFile(), store.getName() + StoreRecovery.KEPT + StoreRecovery.stamp(when));
        // The store's kept name is already taken by a folder, so its rename cannot succeed.
        assertTrue(earlier.mkdirs());

        try {
            StoreRecovery.setAside(store, instances, when);
            fail();
        } catch (IOException expected) {
            assertTrue(new File(instances, "form.xml").isFile());
            assertTrue(new File(store, "data.mdb").isFile());
            // The folder that was already there stays empty: nothing is merged into it.
            assertEquals(0, earlier.list().length);
        }
    }

    @Test
    public void aBackupThatCannotBeCopiedIsKept() throws IOException {
        File archive = tmp.newFolder("instances");
        File backup = new File(archive, "backup-core-1.zip");
        write(backup, "b");
        // A file where the backups folder should be: the folder can't be made, so the copy fails.
        File own = tmp.newFile("backups");

        // bringIn reports 0 backups brought in, and the source file stays where it was.
        assertEquals(0, CoreFormBackups.bringIn(archive, own, CoreFormBackups.KEEP));
        assertTrue(backup.exists());
    }

    private static void write(File file, String text) throws IOException {
        // The mkdirs result is ignored because the parent may already exist; Files.write then
        // creates or truncates the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
