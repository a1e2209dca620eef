package org.zendazo.hds.explorer.main.hdsforms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zendazo.hds.explorer.io.FormDefinitionDownloads;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;

/**
 * Whether the core forms setup depends on can be DISPLAYED. Same rules as
 * {@link FormVersionChoice} (this just asks the question for all of them).
 *
 * <p>When a form is missing we say WHY:
 * <ul>
 *   <li>never published on the server, or the download did not finish</li>
 *   <li>its definition checksum did not match what the server offered</li>
 *   <li>it could not be written to the device</li>
 *   <li>only publications newer than this app remain</li>
 * </ul>
 *
 * <p>Forms that are in place but NOT the active version are never an error here:
 * they are recorded in {@link Result#usingPrevious}.
 */
public final class CoreFormsReady {

    /** Why one core form could not be used. */
    public enum Why {
        /** Nothing usable and nothing published for it. */
        NOT_PUBLISHED,
        /** The download of this publication did not finish. */
        DOWNLOAD_FAILED,
        /** The definition did not match the checksum the server reported. */
        CHECKSUM_MISMATCH,
        /** The form definition could not be written to the device (storage). */
        WRITE_FAILED,
        /** The only publications left need a newer app. */
        NEEDS_NEWER_APP
    }

    /**
     * One core form that cannot be displayed. Every entry in Result.missing blocks the setup.
     */
    public static final class Missing {
        public final String formId;
        /** The active publication, or null when there is none. */
        public final String formVersion;
        public final Why why;

        Missing(String formId, String formVersion, Why why) {
            this.formId = formId;
            this.formVersion = formVersion;
            this.why = why;
        }
    }

    /**
     * A core form that can be displayed, but not from the active publication or not from a current
     * file.
     */
    public static final class PreviousVersion {
        public final String formId;
        public final String formVersion;

        PreviousVersion(String formId, String formVersion) {
            this.formId = formId;
            this.formVersion = formVersion;
        }
    }

    /**
     * Ready exactly when missing is empty. usingPrevious only adds a warning and never changes
     * isReady.
     */
    public static final class Result {
        /** Forms that cannot be displayed. These block the setup. */
        public final List<Missing> missing = new ArrayList<>();
        /** Forms displayed from an older version. Recorded, never blocking. */
        public final List<PreviousVersion> usingPrevious = new ArrayList<>();

        public boolean isReady() { return missing.isEmpty(); }
        public boolean hasWarning() { return !usingPrevious.isEmpty(); }
    }

    /** What this device remembers from the latest download attempt. */
    private static volatile List<FormDefinitionDownloads.Failure> lastFailures = Collections.emptyList();

    private CoreFormsReady() { }

    /** Save why the last download attempt went wrong. */
    public static void recordFailures(List<FormDefinitionDownloads.Failure> failures) {
        // Stores a copy, so later changes to the caller's list do not change what evaluate sees.
        // Null becomes an empty list, so why() can loop over it without a null check.
        lastFailures = failures == null ? Collections.emptyList() : new ArrayList<>(failures);
    }

    public static List<FormDefinitionDownloads.Failure> lastFailures() {
        return lastFailures;
    }

    /**
     * Evaluate against what is on this device now.
     */
    public static Result evaluate() {
        // Until recordFailures is called, the failure list is empty. A missing form that has an
        // active publication then reports DOWNLOAD_FAILED.
        return evaluate(CoreFormDefinitions.FORM_IDS, CoreFormDefinitions.downloaded(),
                CoreFormDefinitions::canRead, lastFailures);
    }

    /** The pure evaluation. */
    public static Result evaluate(List<String> formIds, CoreFormDefinitions.Store store,
                                  FormVersionChoice.Readable readable,
                                  List<FormDefinitionDownloads.Failure> failures) {
        Result result = new Result();

        for (String formId : formIds) {
            List<AddOnFormDefinition> all = store.definitionsOf(formId);
            AddOnFormDefinition active = FormVersionChoice.active(all);
            AddOnFormDefinition usable = FormVersionChoice.usable(all, readable);

            if (usable == null) {
                // The version comes from active, since usable is null here. It stays null when
                // nothing is active.
                String publication = active == null ? null : active.formVersion;
                result.missing.add(new Missing(formId, publication, why(formId, active, all, failures)));
                // A missing form is never also listed in usingPrevious.
                continue;
            }

            // The usable one is not the active one, or its file is not current.
            // The form is in place but NOT what is on the server, so say so.
            boolean notTheActive = active != null && active != usable;
            // This is a reference comparison, so a distinct object with the same content counts as
            // not the active one. With no active publication, only a stale file puts the form in
            // usingPrevious.
            boolean brokenFile = !usable.fileIsCurrent();
            if (notTheActive || brokenFile) {
                result.usingPrevious.add(new PreviousVersion(formId, usable.formVersion));
            }
        }

        return result;
    }

    /**
     * The reason this form has no usable version.
     *
     * <p>When the active publication is known, a failure recorded for the form under
     * that same version is preferred over other failures for the form.
     */
    private static Why why(String formId, AddOnFormDefinition active,
                           List<AddOnFormDefinition> all,
                           List<FormDefinitionDownloads.Failure> failures) {
        // Only reached when no version is usable.
        if (active == null) {
            // Either nothing was ever published, or every publication asks for an
            // app that is not installed yet.
            if (FormVersionChoice.needsNewerApp(all)) return Why.NEEDS_NEWER_APP;
            return Why.NOT_PUBLISHED;
        }

        FormDefinitionDownloads.Failure relevant = null;
        // The first failure for the form is always taken. A later one replaces it only when its
        // version equals the active one. Example: with active "3" and failures for "2" then "3",
        // "3" wins. With "3" then "2", "3" stays. With "1" then "2", "1" stays.
        for (FormDefinitionDownloads.Failure failure : failures) {
            if (!formId.equals(failure.formId)) continue;
            if (relevant == null) {
                relevant = failure;
                continue;
            }
            // Two failures for the same form. Prefer the one that belongs
            // to this publication.
            if (active.formVersion != null && active.formVersion.equals(failure.formVersion)) {
                relevant = failure;
            }
        }

        if (relevant == null) {
            // No failure recorded for this form; treat it as an unfinished download.
            return Why.DOWNLOAD_FAILED;
        }

        // reason must not be null, because switching on a null enum throws NullPointerException.
        // Any reason not listed maps to DOWNLOAD_FAILED.
        switch (relevant.reason) {
            case CHECKSUM: return Why.CHECKSUM_MISMATCH;
            case WRITE: return Why.WRITE_FAILED;
            case NEEDS_NEWER_APP: return Why.NEEDS_NEWER_APP;
            case NOT_PUBLISHED: return Why.NOT_PUBLISHED;
            default:
                return Why.DOWNLOAD_FAILED;
        }
    }
}
