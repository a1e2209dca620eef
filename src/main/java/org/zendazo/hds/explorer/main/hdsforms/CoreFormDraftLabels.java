package org.zendazo.hds.explorer.main.hdsforms;

import android.content.Context;

import java.util.List;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.fragment.showcollected.utilities.CoreCollectedDataDeletionUtil;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.CoreFormDraft;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;

/**
 * How a paused core-form session reads in the lists it appears in, and how
 * such a session is discarded.
 */
public final class CoreFormDraftLabels {

    /** The form name, followed by the subject's name (or code) when asked */
    public static String of(Context context, CoreFormDraft draft, boolean includeForm) {
        String form = context.getString(formName(draft.formId));
        String subject = draft.subjectName != null ? draft.subjectName : draft.subjectCode;
        // The subject name wins over the code. With no subject, or when includeForm is false, only
        // the form name is returned.
        return includeForm && subject != null ? form + " · " + subject : form;
    }

    /**
     * The detail line of a draft: the draft label, who started it, and the
     * given suffix. Blank parts are left out without leaving a separator.
     */
    public static String detail(Context context, CoreFormDraft draft, String collectorSuffix) {
        String collectedAt = context.getString(R.string.add_on_collected_draft_lbl);
        String collectedBy = draft.startedBy == null || draft.startedBy.trim().isEmpty()
                ? null : context.getString(R.string.started_by_lbl, draft.startedBy);

        return detail(collectedAt, collectedBy, collectorSuffix);
    }

    /** The join rule, stated without a {@link Context} */
    static String detail(String collectedAt, String collectedBy, String collectorSuffix) {
        StringBuilder line = new StringBuilder();

        for (String part : new String[]{collectedAt, collectedBy, collectorSuffix}) {
            // Null and empty parts are skipped before the separator. For example, "Draft", null
            // and " · x" gives "Draft ·  · x", because the suffix brings its own separator.
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (line.length() > 0) {
                line.append(" · ");
            }
            line.append(part);
        }

        return line.toString();
    }

    /** The label resource of a draftable form */
    static int formName(String formId) {
        if (CoreFormDefinitions.PREGNANCY_REGISTRATION.equals(formId)) {
            return R.string.core_entity_pregnancy_reg_lbl;
        }
        if (CoreFormDefinitions.PREGNANCY_VISIT.equals(formId)) {
            return R.string.core_entity_pregnancy_vis_lbl;
        }
        if (CoreFormDefinitions.PREGNANCY_OUTCOME.equals(formId)) {
            return R.string.core_entity_pregnancy_out_lbl;
        }
        if (CoreFormDefinitions.DEATH.equals(formId)) {
            return R.string.core_entity_death_lbl;
        }
        // the only remaining form
        return R.string.eventType_external_inmigration;
    }

    /**
     * Discards a draft. A pregnancy outcome draft that created a pregnancy
     * registration also has that registration's collected record deleted.
     */
    public static void discard(Context context, CoreFormDraft draft) {

        // The registration code is looked up before discarding, because the lookup may need the
        // draft.
        boolean registrationSaved = CoreFormDefinitions.PREGNANCY_OUTCOME.equals(draft.formId);
        String ownCode = registrationSaved
                ? PregnancyOutcomeFormUtil.registrationCreatedFor(draft) : null;

        // The draft is removed first. Its linked collected record is only deleted when both the
        // registration and its collectedId resolve.
        CoreFormDrafts.discard(draft);

        if (ownCode != null) {
            PregnancyRegistration registration = ObjectBoxDatabase.get()
                    .boxFor(PregnancyRegistration.class)
                    .query(PregnancyRegistration_.code.equal(ownCode)).build().findFirst();

            CoreCollectedData saved = registration == null || registration.collectedId == null ? null
                    : ObjectBoxDatabase.get().boxFor(CoreCollectedData.class)
                    .query(CoreCollectedData_.collectedId.equal(registration.collectedId))
                    .build().findFirst();

            if (saved != null) {
                new CoreCollectedDataDeletionUtil(context).deleteRecord(saved);
            }
        }

    }

    /** Discards every draft of the list */
    public static void discardAll(Context context, List<CoreFormDraft> drafts) {
        for (CoreFormDraft draft : drafts) {
            discard(context, draft);
        }
    }

    /** The names of paused sessions, one per line, for a message that asks about them */
    public static String list(Context context, List<CoreFormDraft> drafts) {
        StringBuilder names = new StringBuilder();

        for (CoreFormDraft draft : drafts) {
            if (names.length() > 0) {
                names.append('\n');
            }
            names.append("• ").append(of(context, draft, true));
        }

        return names.toString();
    }

    private CoreFormDraftLabels() {
    }
}
