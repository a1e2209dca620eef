package org.zendazo.hds.explorer.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names, lists, prunes and moves the core-forms backup files.
 *
 * <p>The names sort as their stamps do, and the newest are the ones kept.
 */
public final class CoreFormBackups {

    public static final String PREFIX = "backup-core-";

    public static final String SUFFIX = ".zip";

    /** How many backups are kept. */
    public static final int KEEP = 3;

    /** The total size the kept backups may reach. */
    public static final long MAX_BYTES = 50L * 1024 * 1024;

    /**
     * The backups folder inside the given directory.
     */
    public static File folder(File filesDir) {
        return new File(filesDir, FOLDER);
    }

    public static final String FOLDER = "backups";

    /**
     * The backup file for the given stamp.
     */
    public static File newFile(File folder, String stamp) {
        return new File(folder, PREFIX + stamp + SUFFIX);
    }

    /**
     * The backup files in the folder, newest first.
     *
     * <p>Only files with the backup prefix and suffix are listed.
     *
     * @return newest first, never null
     */
    public static List<File> list(File folder) {
        File[] files = folder == null ? null : folder.listFiles(
                (dir, name) -> name.startsWith(PREFIX) && name.endsWith(SUFFIX));

        if (files == null) {
            // A missing folder, or a listing that fails, gives an empty list.
            return new ArrayList<>(); //a folder that does not exist holds nothing
        }

        List<File> backups = new ArrayList<>(Arrays.asList(files));

        //descending by name, so the newest stamp comes first
        Collections.sort(backups, (a, b) -> b.getName().compareTo(a.getName()));

        return backups;
    }

    /**
     * Removes every backup past the count or size limit.
     *
     * <p>The newest backup is always kept.
     *
     * @return the files that were removed
     */
    public static List<File> prune(File folder, int keep, long maxBytes) {
        List<File> taken = new ArrayList<>();

        int kept = 0;
        long bytes = 0;

        for (File backup : list(folder)) {
            final long size = backup.length();

            // The first (newest) backup is kept even if it is bigger than maxBytes. E.g. with
            // keep=3 and sizes 30, 30, 10 MB under a 50 MB limit, the second is deleted and the
            // third is kept, for a total of 40 MB.
            if (kept != 0 && (kept >= keep || bytes + size > maxBytes)) {
                // A file that cannot be deleted is left in place and is not counted as kept.
                if (backup.delete()) {
                    taken.add(backup);
                }
                continue;
            }

            kept += 1;
            bytes += size;
        }

        return taken;
    }

    /**
     * Moves the backups of one folder into another.
     *
     * <p>Only the newest {@code keep} are copied, and only when not already there; every source
     * file is deleted afterwards, except one whose copy failed.
     *
     * @return how many source files were deleted
     */
    public static int bringIn(File from, File into, int keep) {
        List<File> found = list(from);
        if (found.isEmpty()) return 0;

        // The mkdirs result is not checked; if the folder cannot be made, the copy fails and the
        // source is kept.
        into.mkdirs();

        int moved = 0;
        for (int i = 0; i < found.size(); i++) {
            File backup = found.get(i);
            File there = new File(into, backup.getName());

            // Files past the newest keep, or already present in the target, are not copied but are
            // still deleted from the source.
            if (i < keep && !there.exists()) {
                try {
                    copy(backup, there);
                } catch (IOException e) {
                    //a partial copy is not kept
                    there.delete();
                    continue;
                }
            }

            // A source whose copy failed was skipped above, so such a backup is kept.
            if (backup.delete()) {
                moved++;
            }
        }

        return moved;
    }

    private static void copy(File from, File to) throws IOException {
        // Copies in 64 KiB chunks; both streams are closed even if reading or writing fails.
        byte[] buffer = new byte[64 * 1024];

        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {

            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
