package org.zendazo.hds.explorer.main.hdsforms;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.zendazo.hds.explorer.model.CoreCollectedData;

/**
 * Saves a collected core form record together with its answers file.
 *
 * <p>The record is committed with {@code pendingFormFile} pointing at the answers file
 * under its staged name ({@link #STAGED_SUFFIX}). Once the transaction commits, the
 * staged file is renamed to its real name and the flag is cleared. {@link #reconcile}
 * settles anything left between those two steps.
 */
public final class CoreRecordSave {

    /** Staged answer files carry this suffix until they are complete. */
    public static final String STAGED_SUFFIX = ".saving";

    private CoreRecordSave() {}

    /** The name an answers file is staged under before it is made real. */
    public static String stagedFile(String formFilename) {
        return formFilename + STAGED_SUFFIX;
    }

    /** Runs an empty transaction after a failed one. */
    private static void releaseAbortedTransaction(BoxStore store) {
        store.runInTx(() -> {});
    }

    /** Produces the collected-data row for one interview. */
    public interface Writes {
        CoreCollectedData write();
    }

    /**
     * Saves one interview: the row is written in a single transaction with its staged
     * file name recorded in {@code pendingFormFile}, then the staged file is promoted.
     *
     * <p>If the transaction fails, the staged file is deleted and the exception is
     * rethrown.
     */
    public static CoreCollectedData save(BoxStore store, String formFilename, Writes writes) {
        // The row records this staged name, so a crash before promotion leaves a row that
        // reconcile can finish rather than a half-written file under the real name.
        final String staged = stagedFile(formFilename);
        // A one-slot array lets the transaction lambda hand the saved row back out, since captured
        // locals must be effectively final.
        final CoreCollectedData[] saved = new CoreCollectedData[1];
        try {
            store.runInTx(() -> {
                CoreCollectedData record = writes.write();
                // Set after write() so the staged name always wins over whatever the writer put in
                // the field.
                record.pendingFormFile = staged;
                store.boxFor(CoreCollectedData.class).put(record);
                saved[0] = record;
            });
        } catch (RuntimeException e) {
            // An empty transaction runs before the rethrow so the store is left usable after the
            // failure.
            releaseAbortedTransaction(store);
            // The row never committed, so nothing points at the staged file and it is removed here
            // rather than left for reconcile.
            new File(staged).delete();
            throw e;
        }
        // Runs only after commit; if the rename fails here the row keeps pendingFormFile and
        // reconcile retries it later.
        promote(store.boxFor(CoreCollectedData.class), saved[0]);
        return saved[0];
    }

    /**
     * Drops the staging name on a row: renames its staged file to the real name if it
     * exists and clears {@code pendingFormFile}.
     *
     * @return false only when the staged file exists but could not be renamed
     */
    static boolean promote(Box<CoreCollectedData> box, CoreCollectedData record) {
        if (record == null || record.pendingFormFile == null) {
            return true;
        }
        File staged = new File(record.pendingFormFile);
        // A missing staged file is not a failure: the row is still cleared, which covers a rename
        // that already happened before a crash.
        if (staged.exists() && !staged.renameTo(new File(unstaged(record.pendingFormFile)))) {
            return false;
        }
        record.pendingFormFile = null;
        box.put(record);
        return true;
    }

    private static String unstaged(String formFilename) {
        // A name without the suffix is returned unchanged, so promoting such a row renames the
        // file onto itself.
        return formFilename.endsWith(STAGED_SUFFIX)
                ? formFilename.substring(0, formFilename.length() - STAGED_SUFFIX.length())
                : formFilename;
    }

    /**
     * Runs {@code part} in a transaction, collecting the files it wants removed; the
     * files are deleted only after the transaction has committed.
     */
    public static void delete(BoxStore store, Consumer<List<File>> part) {
        List<File> files = new ArrayList<>();
        try {
            store.runInTx(() -> part.accept(files));
        } catch (RuntimeException e) {
            releaseAbortedTransaction(store);
            throw e;
        }
        // Deleting only after commit means a rolled-back transaction never loses files its rows
        // still reference.
        for (File file : files) {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /** True when the form produced answers. */
    public static boolean hasAnswers(CoreCollectedData record) {
        if (record == null || record.formFilename == null) {
            return false;
        }
        File answers = new File(record.formFilename);
        // An empty file counts as no answers, the same as a missing one.
        return answers.isFile() && answers.length() > 0;
    }

    /**
     * True only when the form is finished: promoted out of the staged state and
     * non-empty.
     */
    public static boolean readyToUpload(Box<CoreCollectedData> box, CoreCollectedData record) {
        if (record == null) {
            return false;
        }
        // Promotes first so a row left staged by an interrupted save is finished before its
        // answers are checked; the promote result is ignored because hasAnswers reads the real
        // name either way.
        promote(box, record);
        return hasAnswers(record);
    }

    /** What a single sweep found and set right. */
    public static final class Reconciled {
        /** Rows whose staged file was promoted to its real name. */
        public final List<String> completed = new ArrayList<>();
        /** Staged files with no row behind them, deleted outright. */
        public final List<String> discarded = new ArrayList<>();
        /** Rows not yet uploaded that have no answers file. */
        public final List<CoreCollectedData> missing = new ArrayList<>();

        /** True when the sweep found nothing to settle. */
        public boolean foundNothing() {
            return completed.isEmpty() && discarded.isEmpty() && missing.isEmpty();
        }
    }

    /**
     * Settles every save interrupted between its file and its row.
     *
     * <p>A staged row is promoted; a staged file in {@code enumerationDir} with no row
     * pointing at it is deleted. Rows not yet uploaded with no answers are reported and
     * left in place.
     */
    public static Reconciled reconcile(BoxStore store, File enumerationDir) {
        Reconciled result = new Reconciled();
        Box<CoreCollectedData> box = store.boxFor(CoreCollectedData.class);

        for (CoreCollectedData record : box.getAll()) {
            if (record.pendingFormFile != null) {
                // Checked before promote, which renames the file away; only rows that really had a
                // staged file count as completed.
                boolean staged = new File(record.pendingFormFile).exists();
                if (promote(box, record) && staged) {
                    result.completed.add(record.formFilename);
                }
            }
        }

        // listFiles returns null for a missing or unreadable directory, which skips the orphan
        // sweep.
        File[] orphans = enumerationDir == null ? null : enumerationDir.listFiles();
        if (orphans != null) {
            for (File orphan : orphans) {
                if (orphan.isFile()
                        && orphan.getName().endsWith(STAGED_SUFFIX)
                        && !isPending(box, orphan)
                        && orphan.delete()) {
                    // Recorded only when the delete succeeded; a file that could not be deleted is
                    // left unreported.
                    result.discarded.add(orphan.getPath());
                }
            }
        }

        // Reloads the rows so the check sees the pendingFormFile values cleared by the promote
        // pass.
        for (CoreCollectedData record : box.getAll()) {
            if (!record.uploaded && !hasAnswers(record)) {
                result.missing.add(record);
            }
        }
        return result;
    }

    private static boolean isPending(Box<CoreCollectedData> box, File file) {
        // Scans every row for each staged file, so the sweep costs rows times files.
        for (CoreCollectedData record : box.getAll()) {
            if (record.pendingFormFile != null
                    && new File(record.pendingFormFile).equals(file)) {
                return true;
            }
        }
        return false;
    }
}
