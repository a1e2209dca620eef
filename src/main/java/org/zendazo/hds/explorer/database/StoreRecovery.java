package org.zendazo.hds.explorer.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Filesystem steps of restoring a backup: writing the store, the collected forms and the backups
 * into one zip copy, and setting the live directories aside rather than deleting them.
 */
public final class StoreRecovery {

    /** Name of the collected forms directory. */
    public static final String INSTANCES_NAME = "instances";

    /** A set-aside copy is named after the file, this marker, and the time. */
    public static final String KEPT = "-kept-";

    /** The store's parent directory and the name of the store inside it. */
    public static final String STORE_PARENT = "objectbox";
    public static final String STORE_NAME   = "objectbox";

    private StoreRecovery() {}

    /** The store directory under the given files directory. */
    public static File storeDir(File androidFilesDir) {
        return new File(new File(androidFilesDir, STORE_PARENT), STORE_NAME);
    }

    /** The collected forms directory, or {@code null} when there is no base directory. */
    public static File instancesDir(File androidFilesDir) {
        return androidFilesDir == null ? null : new File(androidFilesDir, INSTANCES_NAME);
    }

    /** The part of a set-aside name that tells copies of the same store apart. */
    public static String stamp(Date when) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(when);
    }

    // -- putting everything in one copy --------------------------------------------------

    /** What went into one copy. */
    public static final class Copy {
        /** Files of the store itself, including subdirectories. */
        public int storeFiles;
        /** Collected form files. */
        public int formFiles;
    }

    /**
     * Writes one zip covering the store under {@code store/}, the collected forms under
     * {@code instances/} and the backups under {@code backups/}, beside a README.
     * The stream is closed when done.
     */
    public static Copy writeCopy(OutputStream fileStream, File storeDir, File instancesDir,
                                 File backupsDir, String readme) throws IOException {
        Copy counts = new Copy();
        // Closing the zip also closes fileStream, even when an entry fails.
        try (ZipOutputStream zos = new ZipOutputStream(fileStream)) {
            zos.putNextEntry(new ZipEntry("README.txt"));
            // Null README becomes an empty entry, so README.txt is always the first entry.
            zos.write((readme == null ? "" : readme).getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            counts.storeFiles = add(zos, storeDir, "store/", false);
            // Zips among the forms are left out, so earlier copies kept in that directory are not
            // nested inside this one.
            counts.formFiles  = add(zos, instancesDir, "instances/", true);
            // Backups are copied but not counted in the result.
            add(zos, backupsDir, "backups/", false);
        }
        return counts;
    }

    /**
     * Adds the files of {@code dir} recursively and returns how many were written.
     *
     * @param exceptZips skip files ending in .zip
     */
    private static int add(ZipOutputStream zos, File dir,
                           String prefix, boolean exceptZips) throws IOException {
        // Null, missing or unreadable directories all count as empty and add no entries.
        File[] kids = dir == null ? null : dir.listFiles();
        if (kids == null) return 0;

        byte[] buf = new byte[64 * 1024];
        int count = 0;
        for (File kid : kids) {
            if (kid.isDirectory()) {
                // Subdirectories keep their relative path inside the prefix, and their files add
                // to the count.
                count += add(zos, kid, prefix + kid.getName() + "/", exceptZips);
            } else if (exceptZips && kid.getName().toLowerCase(Locale.US).endsWith(".zip")) {
                continue;
            } else {
                zos.putNextEntry(new ZipEntry(prefix + kid.getName()));
                try (InputStream in = new FileInputStream(kid)) {
                    int n;
                    while ((n = in.read(buf)) > 0) zos.write(buf, 0, n);
                }
                zos.closeEntry();
                count++;
            }
        }
        return count;
    }

    // -- setting the live one aside -------------------------------------------------------

    /** What was set aside, or null where there was nothing there to set aside. */
    public static final class Kept {
        public File store;
        public File instances;
    }

    /**
     * Sets the live store and the live forms directory aside. If the store cannot be moved,
     * the forms are moved back, so both or neither are set aside.
     */
    public static Kept setAside(File storeDir, File instancesDir, Date when) throws IOException {
        Kept kept = new Kept();
        // The stamp has one-second resolution, for example "-kept-20240131-235959" appended to the
        // directory name.
        String suffix = KEPT + stamp(when);

        // Forms move first; a failure here throws before the store is touched, so neither is set
        // aside.
        kept.instances = rename(instancesDir, suffix);
        try {
            kept.store = rename(storeDir, suffix);
        } catch (IOException ioe) {
            // don't leave the forms alone in the old place; the set-aside means both or neither
            if (kept.instances != null && !kept.instances.renameTo(instancesDir)) {
                // The store could not be moved and the forms could not be moved back, so both
                // failures go into one message and the forms stay at the set-aside name.
                throw new IOException(ioe.getMessage() + "; and " + kept.instances + " could not be moved back", ioe);
            }
            // Forms are back in place, so neither directory is set aside and the original failure
            // is rethrown.
            throw ioe;
        }
        return kept;
    }

    private static File rename(File target, String suffix) throws IOException {
        // Absent directories are skipped and recorded as null in the result, not treated as
        // failures.
        if (target == null || !target.exists()) return null;

        File moved = new File(target.getParentFile(), target.getName() + suffix);
        // Two set-asides within the same second would share a name; this refuses the second rather
        // than overwrite the first.
        if (moved.exists()) {
            // never overwrite an earlier set-aside copy
            throw new IOException(target + " could not be moved to " + moved.getName());
        }
        if (!target.renameTo(moved)) {
            throw new IOException(target + " could not be moved to " + moved.getName());
        }
        return moved;
    }
}
