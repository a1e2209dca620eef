/*
 * Appends text to one named file in a folder. When a write would push the file past maxBytes, the
 * file is renamed to name.1, older copies shift up to name.(keptFiles-1), and the copy beyond that
 * is deleted. append is synchronized so rotation and writing do not interleave between threads
 * sharing one instance. files() lists the live file, then .1, .2 and onward, newest first.
 */
package org.zendazo.hds.explorer.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A log file that rotates by size, keeping a fixed number of files.
 */
public final class RotatingLogFile {

    private final File folder;
    private final String name;
    private final long maxBytes;
    private final int keptFiles;

    public RotatingLogFile(File folder, String name, long maxBytes, int keptFiles) {
        this.folder = folder;
        this.name = name;
        // Both limits are raised to at least 1, so a zero or negative setting still gives a
        // working file.
        this.maxBytes = Math.max(1, maxBytes);
        this.keptFiles = Math.max(1, keptFiles);
    }

    public File current() {
        return new File(folder, name);
    }

    /**
     * Newest first. Existing files only.
     */
    public List<File> files() {
        List<File> existing = new ArrayList<>();
        if (current().isFile()) existing.add(current());

        for (int i = 1; i < keptFiles; i++) {
            File rolled = rolled(i);
            if (rolled.isFile()) existing.add(rolled);
        }
        return existing;
    }

    public synchronized boolean append(String text) {
        try {
            if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                return false;
            }

            File current = current();

            // A write into an empty file never rolls, however large it is.
            if (current.length() > 0 && current.length() + text.length() > maxBytes) {
                // Example with maxBytes 100 and a 90-byte file: appending 20 characters rolls
                // first, while appending 10 does not, since 100 is not above the limit.
                roll();
            }

            try (Writer out = new OutputStreamWriter(new FileOutputStream(current, true), StandardCharsets.UTF_8)) {
                out.write(text);
            }
            return true;

        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Shifts .2 to .3, .1 to .2, current to .1 and so drops the oldest.
     */
    private void roll() {
        File oldest = rolled(keptFiles - 1);

        // With only one file kept there is nowhere to roll to, so the current file is deleted and
        // the next write starts it afresh.
        if (keptFiles == 1) {
            current().delete();
            return;
        }

        if (oldest.exists()) oldest.delete();

        // Renames go from the highest rank down, so no file is overwritten before it has moved.
        // With keptFiles 4: .3 is deleted, .2 becomes .3, .1 becomes .2 and the current file
        // becomes .1.
        for (int i = keptFiles - 2; i >= 1; i--) {
            File from = rolled(i);
            if (from.exists()) from.renameTo(rolled(i + 1));
        }

        current().renameTo(rolled(1));
    }

    private File rolled(int rank) {
        return new File(folder, name + "." + rank);
    }
}
