/*
 * Looks up the form, member, household and visit that an add-on observation names by code, then
 * hands them to an AddOnFormUtil that either reopens the observation or collects a new follow-on
 * record linked to it. Both entry points stop with an info dialog when a required record is not
 * found, and both show form errors in the same dialog. The optional Runnable runs only after a
 * record is collected, so callers can refresh what they show; cancelling runs nothing.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import androidx.fragment.app.Fragment;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.forms.HouseholdRecords;
import org.zendazo.hds.explorer.forms.list.CollectedRecords;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Household_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.widget.DialogFactory;

/**
 * Opens collected add-on observations and starts follow-on collections.
 */
public final class AddOnObservationViewer {
    /**
     * Only the static entry points are used; the private constructor keeps the class from being
     * instantiated.
     */
    private AddOnObservationViewer() {
    }

    public static void open(Fragment fragment, AddOnCollectedData observation) {
        // Passes a null callback, so nothing extra runs after a record is collected.
        open(fragment, observation, null);
    }

    public static void open(Fragment fragment, AddOnCollectedData observation, Runnable afterChanged) {
        // Returns without any message when there is no context, since the dialogs and string
        // lookups below need one.
        if (fragment == null || observation == null || fragment.getContext() == null) return;

        // A null code skips the query and leaves the record null; otherwise the first record with
        // a matching code is used.
        Form form = observation.formId == null ? null : ObjectBoxDatabase.get().boxFor(Form.class).query(Form_.formId.equal(observation.formId)).build().findFirst();
        Member member = observation.memberCode == null ? null : ObjectBoxDatabase.get().boxFor(Member.class).query(Member_.code.equal(observation.memberCode)).build().findFirst();
        Household household = observation.householdCode == null ? null : ObjectBoxDatabase.get().boxFor(Household.class).query(Household_.code.equal(observation.householdCode)).build().findFirst();
        Visit visit = observation.visitCode == null ? null : ObjectBoxDatabase.get().boxFor(Visit.class).query(Visit_.code.equal(observation.visitCode)).build().findFirst();

        // Member and household may still be null here, because opening an observation only needs
        // its form and visit.
        if (form == null || visit == null) {
            DialogFactory.createMessageInfo(fragment.getContext(),
                    fragment.getString(R.string.dialog_title_cant_open_questionnaire),
                    fragment.getString(R.string.add_on_collected_no_visit_lbl)).show();
            return;
        }

        AddOnFormUtil util = new AddOnFormUtil(fragment, fragment.getContext(), form, member, visit, household, Bootstrap.getCurrentUser(), new AddOnFormUtil.Listener() {
            @Override
            public void onObservationCollected(AddOnCollectedData collected) {
                if (afterChanged != null) {
                    afterChanged.run();
                }
            }

            @Override
            public void onObservationError(String errorMessage) {
                DialogFactory.createMessageInfo(fragment.getContext(),
                        fragment.getString(R.string.dialog_title_cant_open_questionnaire),
                        errorMessage).show();
            }

            // Cancelling leaves data unchanged, so afterChanged is deliberately not run.
            @Override
            public void onObservationCancelled() {
            }
        });

        // When CollectedRecords allows writing, the observation is opened with edit; otherwise it
        // is opened with view.
        if (CollectedRecords.opensForWriting(observation, true)) {
            util.edit(observation);
        } else {
            util.view(observation);
        }
    }

    /**
     * The form comes from followOnFormId, while member, household and visit come from the parent
     * observation, so the new record shares the parent's subject and visit.
     */
    public static void collectFollowOn(Fragment fragment, AddOnCollectedData parentObservation, String followOnFormId, Runnable afterChanged) {
        if (fragment == null || parentObservation == null || fragment.getContext() == null) return;

        Form form = followOnFormId == null ? null : ObjectBoxDatabase.get().boxFor(Form.class).query(Form_.formId.equal(followOnFormId)).build().findFirst();
        Member member = parentObservation.memberCode == null ? null : ObjectBoxDatabase.get().boxFor(Member.class).query(Member_.code.equal(parentObservation.memberCode)).build().findFirst();
        Household household = parentObservation.householdCode == null ? null : ObjectBoxDatabase.get().boxFor(Household.class).query(Household_.code.equal(parentObservation.householdCode)).build().findFirst();
        Visit visit = parentObservation.visitCode == null ? null : ObjectBoxDatabase.get().boxFor(Visit.class).query(Visit_.code.equal(parentObservation.visitCode)).build().findFirst();

        // A missing member is allowed only for household data: for example, a parent with no
        // member code but a found household, saved as a household record, passes here when the
        // follow-on form is also a household form.
        boolean householdTarget = member == null && household != null && HouseholdRecords.isHouseholds(parentObservation) && HouseholdRecords.isForHousehold(form);

        // Without a member, or an allowed household target, there is nothing to attach the record
        // to. The message names the form id when the form is missing; otherwise, including when
        // only the member is missing, the no-visit message is shown.
        if (form == null || visit == null || (member == null && !householdTarget)) {
            String missingMessage = form == null
                    ? fragment.getString(R.string.follow_on_missing_msg_lbl, followOnFormId)
                    : fragment.getString(R.string.add_on_collected_no_visit_lbl, followOnFormId);
            DialogFactory.createMessageInfo(fragment.getContext(),
                    fragment.getString(R.string.dialog_title_cant_open_questionnaire),
                    missingMessage).show();
            return;
        }

        AddOnFormUtil util = new AddOnFormUtil(fragment, fragment.getContext(), form, member, visit, household, Bootstrap.getCurrentUser(), new AddOnFormUtil.Listener() {
            @Override
            public void onObservationCollected(AddOnCollectedData collected) {
                if (afterChanged != null) {
                    afterChanged.run();
                }
            }

            @Override
            public void onObservationError(String errorMessage) {
                DialogFactory.createMessageInfo(fragment.getContext(),
                        fragment.getString(R.string.dialog_title_cant_open_questionnaire),
                        errorMessage).show();
            }

            @Override
            public void onObservationCancelled() {
            }
        });
        // The parent link must be set before collect() so that the new record is saved as a
        // follow-on of this observation.
        util.setParent(parentObservation, null);
        util.collect();
    }
}
