package org.zendazo.hds.explorer.settings;

import java.io.File;

/**
 * Deletes everything under a storage directory, except the top-level entries named as
 * excluded. Symbolic links are deleted without following them.
 */
public final class StorageEraser {

    private StorageEraser() { }

    /**
     * Deletes the contents of {@code directory}, leaving {@code directory} itself.
     *
     * @param excluded
     *   names of top-level entries which must not be touched; {@code null} excludes nothing
     * @return
     *   {@code false} if the directory could not be listed or at least one entry is left;
     *   {@code true} when {@code directory} is null or not a directory
     */
    public static boolean deleteContents(File directory, java.util.Collection<String> excluded) {
        if (directory == null || !directory.isDirectory()) return true;
        // A null collection and an empty one have the same effect.
        final boolean noneExcluded = excluded == null;

        final File[] entries = directory.listFiles();
        if (entries == null) return false; //the directory could not be read, which is not the same as empty

        boolean clear = true;
        for (File entry : entries) {
            // Exclusions match exact names at the top level only; an entry of the same name deeper
            // down is deleted.
            if (noneExcluded || !excluded.contains(entry.getName())) {
                // &= rather than && keeps deleting the remaining entries after one fails.
                clear &= deleteRecursively(entry);
            }
        }

        return clear;
    }

    /**
     * Deletes {@code entry} and everything below it. Returns whether {@code entry} itself is
     * gone afterwards.
     */
    public static boolean deleteRecursively(File entry) {
        if (entry == null) return true;

        // A link to a directory is removed without entering it, so the files it points to are
        // kept.
        if (entry.isDirectory() && !isSymbolicLink(entry)) {
            final File[] children = entry.listFiles();
            if (children != null) {
                // Child results are ignored here; a child left behind makes the parent's delete
                // fail instead.
                for (File child : children) deleteRecursively(child);
            }
        }

        // delete returns false for an entry that is already gone, so existence is checked too. A
        // dangling link, which exists() reports as absent, still counts as present.
        return entry.delete() || !exists(entry);
    }

    private static boolean exists(File entry) {
        return entry.exists() || isSymbolicLink(entry);
    }

    /** Whether {@code entry} is a symbolic link, judged by its canonical path; {@code false} when that cannot be told. */
    static boolean isSymbolicLink(File entry) {
        try {
            final File directory = entry.getParentFile();
            if (directory == null) return false;

            // The parent is resolved first, so only a link at the last path component makes the
            // paths differ.
            final File link = new File(directory.getCanonicalFile(), entry.getName());
            return !link.getCanonicalFile().equals(link.getAbsoluteFile());
        } catch (java.io.IOException unreadable) {
            // When the path cannot be resolved, the entry is treated as an ordinary file or
            // directory and a directory is entered.
            return false;
        }
    }
}
