/*
 * Runs the out-migration form for one resident of the visited household. The create constructor
 * reloads the member by id, the edit constructor finds the member by the out-migration's
 * memberCode; both must load boxes first. Answers are validated, then onModeCreate stores an
 * Outmigration, marks the member as out-migrated and closes the open residency and head
 * relationship on the migration date, while onModeEdit rewrites the same fields and moves those
 * end dates. Each path writes or updates the collected-data record and ends by setting entity,
 * which onFinishedExtensionCollection hands to the listener.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.hdsforms.migration.MigrationMappers;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Outmigration;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.OutMigrationType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The out-migration form ("rawOutMigration"): a resident leaves the site; the member's residency
 * and head relationship end on the move date. A move within the site is recorded where the
 * member arrives, by the internal in-migration.
 */
public class OutmigrationFormUtil extends FormUtil<Outmigration> {

    /**
     * Keys for preloaded and collected answers; each must equal a column name of the out-migration
     * form definition.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String memberCode = "memberCode";
        String memberName = "memberName";
        String memberAge = "memberAge";
        String migrationDate = "migrationDate";
        String migrationReason = "migrationReason";
        String migrationReasonOther = "migrationReasonOther";
        String durationYears = "durationYears";
        String destination = "destination";
    }

    /**
     * The member who leaves; reloaded from the store whenever it is ended, so it reflects the
     * latest stored state.
     */
    private Visit visit;
    private Member member;
    private Box<Member> boxMembers;
    private Box<Outmigration> boxOutmigrations;
    private Box<Residency> boxResidencies;
    private Box<HeadRelationship> boxHeadRelationships;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.OUTMIGRATION;
    }

    /** A resident of the visited household leaving the site. */
    public OutmigrationFormUtil(Fragment fragment, Context context, Visit visit, Household household, Member member,
                                FormUtilListener<Outmigration> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.OUTMIGRATION), listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        // Reloaded by id after initBoxes so the form works on the stored member, not the caller's
        // copy.
        this.member = boxMembers.get(member.id);
        initialize();
    }

    public OutmigrationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                Outmigration outmigration, FormUtilListener<Outmigration> listener) {
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.OUTMIGRATION, outmigration.collectedId),
                outmigration, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        // Looked up by code because an out-migration stores only the member's code; initBoxes must
        // already have run.
        member = Queries.getMemberByCode(boxMembers, outmigration.memberCode);
        initialize();
        // The record onModeEdit updates, found through the out-migration's collectedId.
        collectedData = CoreEventRecords.recordOf(outmigration.collectedId);
    }

    public static OutmigrationFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                   Household household, Member member, Outmigration outmigration,
                                                   FormUtilListener<Outmigration> listener) {
        // member is used only in CREATE and outmigration only in EDIT; any other mode yields null.
        if (mode == Mode.CREATE) return new OutmigrationFormUtil(fragment, context, visit, household, member, listener);
        if (mode == Mode.EDIT) return new OutmigrationFormUtil(fragment, context, visit, household, outmigration, listener);
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxOutmigrations = ObjectBoxDatabase.get().boxFor(Outmigration.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxHeadRelationships = ObjectBoxDatabase.get().boxFor(HeadRelationship.class);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.householdName, household.name);
        preloadedMap.put(Inputs.memberCode, member.code);
        preloadedMap.put(Inputs.memberName, member.name);
        // The age is preloaded as text so the form, and durationYearsValid, can compare the
        // duration with it.
        preloadedMap.put(Inputs.memberAge, String.valueOf(member.age));
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // The migration date is checked against the member's residency start date before any other
        // rule; the first problem found is returned.
        ValidationResult dateProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.migrationDate, member.startDate);
        if (dateProblem != null) return dateProblem;
        // When the chosen reason needs a text, the "other" answer becomes required.
        if (MigrationMappers.reasonNeedsText(answer(values, Inputs.migrationReason))
                && StringUtil.isBlank(answer(values, Inputs.migrationReasonOther))) {
            return new ValidationResult(values.get(Inputs.migrationReasonOther), context.getString(R.string.core_event_specify_lbl));
        }
        // The years of absence are checked against the member's age and DURATION_YEARS_MAX; the
        // message carries that maximum.
        if (!MigrationMappers.durationYearsValid(answer(values, Inputs.durationYears), answer(values, Inputs.memberAge))) {
            return new ValidationResult(values.get(Inputs.durationYears), context.getString(R.string.core_event_duration_years_lbl,
                    MigrationMappers.DURATION_YEARS_MAX));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // Links the saved form to the household's and the member's collected records.
        CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
        CoreEventRecords.setAnswer(values, "collectedMemberId", member.collectedId);
    }

    private void readAnswers(CollectedDataMap values, Outmigration outmigration) {
        outmigration.memberCode = member.code;
        outmigration.visitCode = visit.code;
        // Always EXTERNAL with the visited household as origin; a move within the site is not
        // recorded here.
        outmigration.migrationType = OutMigrationType.EXTERNAL;
        outmigration.originCode = household.code;
        outmigration.destinationCode = answer(values, Inputs.destination);
        outmigration.migrationDate = CoreEventRecords.dateAnswer(values, Inputs.migrationDate);
        outmigration.migrationReason = MigrationMappers.toMigrationReason(answer(values, Inputs.migrationReason));
        outmigration.migrationReasonOther = answer(values, Inputs.migrationReasonOther);
    }

    /**
     * Reloads before writing so fields stored since are kept, and sets end type, end date and
     * status together.
     */
    private void endMember(Date date) {
        member = boxMembers.get(member.id);
        member.endType = ResidencyEndType.EXTERNAL_OUTMIGRATION;
        member.endDate = date;
        member.status = MemberStatus.OUTMIGRATED;
        boxMembers.put(member);
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        // The out-migration is stored first so its id exists for newRecord; the member and the
        // stay are ended afterwards on the same migration date.
        Outmigration outmigration = new Outmigration();
        readAnswers(values, outmigration);
        outmigration.collectedId = answer(values, "id");
        outmigration.recentlyCreated = true;
        outmigration.recentlyCreatedUri = result.getFilename();
        boxOutmigrations.put(outmigration);

        endMember(outmigration.migrationDate);
        // Closes the residency and head relationship of this member in this household, with end
        // types matching the member's.
        CoreEventRecords.closeStay(boxResidencies, boxHeadRelationships, member.code, household.code,
                ResidencyEndType.EXTERNAL_OUTMIGRATION, HeadRelationshipEndType.EXTERNAL_OUTMIGRATION,
                outmigration.migrationDate);

        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.OUTMIGRATION, outmigration.id, member.code,
                member.name, outmigration.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        entity = outmigration;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // Edit reapplies every answer and calls endMember again, so a changed migration date also
        // moves the member's end date.
        Outmigration outmigration = boxOutmigrations.get(entity.id);
        readAnswers(values, outmigration);
        boxOutmigrations.put(outmigration);
        endMember(outmigration.migrationDate);
        // moveStayEnd, not closeStay, because the stay was already closed when the out-migration
        // was created; only its end date changes.
        CoreEventRecords.moveStayEnd(boxResidencies, boxHeadRelationships, member.code, household.code,
                ResidencyEndType.EXTERNAL_OUTMIGRATION, HeadRelationshipEndType.EXTERNAL_OUTMIGRATION,
                outmigration.migrationDate);

        // Only the update time changes on the record; the member's name is not taken from the
        // form.
        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = outmigration;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        if (listener == null) return;
        // The map passed to the listener is always empty; the mode decides which callback runs.
        Map<String, Object> data = new HashMap<>();
        if (currentMode == Mode.CREATE) {
            listener.onNewEntityCreated(entity, data);
        } else {
            listener.onEntityEdited(entity, data);
        }
    }

    @Override
    public void onFormCancelled() {
        if (listener != null) listener.onFormCancelled();
    }

    @Override
    protected void collectForm() {
        executeCollectForm();
    }
}
