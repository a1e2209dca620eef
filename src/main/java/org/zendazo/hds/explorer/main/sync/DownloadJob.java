package org.zendazo.hds.explorer.main.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.zendazo.hds.explorer.io.CoreUploadStatus;
import org.zendazo.hds.explorer.model.enums.SyncEntity;

/**
 * What one pull downloads, and how it starts.
 *
 * <p>A job holds the parts to bring down, each once and in the parts' fixed order.
 * When the tablet has anything unsent, the upload comes first.
 */
final class DownloadJob {

    /** What happens once the user asks. */
    enum Start {
        /** Unsent data must be uploaded first. */
        UPLOAD_FIRST,
        /** Let the user choose the forms to download. */
        CHOOSE_FORMS,
        /** Ask whether to download the related parts together. */
        ASK_TOGETHER,
        /** Run immediately. */
        NOW,
    }

    /** What the job brings down, together and in a fixed order. */
    final List<DownloadPart> parts;

    /** Form ids chosen to download, or {@code null} when no forms were chosen. */
    final List<String> formIds;

    /**
     * Passing parts through an EnumSet drops duplicates and orders them by declaration, whatever
     * order the caller used. For example, {AREAS, SETTINGS, AREAS} becomes [SETTINGS, AREAS].
     */
    private DownloadJob(Collection<DownloadPart> parts, List<String> formIds) {
        EnumSet<DownloadPart> all = EnumSet.noneOf(DownloadPart.class);
        all.addAll(parts);
        this.parts = java.util.Collections.unmodifiableList(new ArrayList<>(all));
        // Form ids are copied, so later changes to the caller's list do not reach the job; null
        // marks a job that is not restricted to chosen forms.
        this.formIds = formIds == null ? null
                : java.util.Collections.unmodifiableList(new ArrayList<>(formIds));
    }

    /** A job for the given parts. */
    static DownloadJob of(Collection<DownloadPart> parts) {
        return new DownloadJob(parts, null);
    }

    /** A job for one part. */
    static DownloadJob of(DownloadPart part) {
        return of(java.util.Collections.singletonList(part));
    }

    /** A job for the forms the operator ticked, with the given parts riding along. */
    static DownloadJob ofChosenForms(List<String> chosen, Collection<DownloadPart> riders) {
        List<DownloadPart> parts = new ArrayList<>(riders);
        // FORMS is always added; if riders already hold it, the EnumSet keeps one copy.
        parts.add(DownloadPart.FORMS);
        return new DownloadJob(parts, chosen);
    }

    /** One job per pass of filling the tablet — see {@link DownloadPart#everything}. */
    static List<DownloadJob> everything() {
        List<DownloadJob> jobs = new ArrayList<>();
        for (List<DownloadPart> pass : DownloadPart.everything()) {
            jobs.add(of(pass));
        }
        return jobs;
    }

    /** The legs this job walks, in order. */
    List<SyncEntity> legs() {
        List<SyncEntity> legs = new ArrayList<>();
        for (DownloadPart part : parts) {
            // A chosen-forms job runs only the shorter form legs, leaving out the core form
            // extension legs.
            if (part == DownloadPart.FORMS && formIds != null) {
                legs.addAll(DownloadPart.CHOSEN_FORMS_LEGS);
            } else {
                legs.addAll(part.legs());
            }
        }
        return legs;
    }

    /** Whether the job includes this part. */
    boolean contains(DownloadPart part) {
        return parts.contains(part);
    }

    /**
     * Unsent data overrides everything else. FORMS always asks for forms, even though it has
     * SETTINGS as a related part.
     */
    static Start startOf(DownloadPart part, CoreUploadStatus.UnsentCounts unsent) {
        if (unsent.hasAny()) return Start.UPLOAD_FIRST;
        if (part == DownloadPart.FORMS) return Start.CHOOSE_FORMS;
        return part.related().isEmpty() ? Start.NOW : Start.ASK_TOGETHER;
    }

    /** Downloading everything asks nothing beyond the upload check. */
    static Start startOfEverything(CoreUploadStatus.UnsentCounts unsent) {
        return unsent.hasAny() ? Start.UPLOAD_FIRST : Start.NOW;
    }
}
