/*
 * Records a member of another household moving into the visited household, either creating a new
 * in-migration or editing the answers of a stored one. In create mode the constructor reloads the
 * member and household from the database. preloadValues fills the form, onFormValidate checks the
 * answers and onBeforeFormFinished adds the collected ids. onModeCreate then saves the
 * in-migration, closes the member's stay in the origin household, moves the member and opens a new
 * residency and head relationship here. Edit mode only rewrites the in-migration's answer fields
 * and restamps the collected record. The listener hears the result once extension collection
 * finishes.
 */
package org.zendazo.hds.explorer.main.hdsforms;

import static org.zendazo.hds.explorer.main.hdsforms.CoreEventRecords.answer;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.objectbox.Box;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.main.hdsforms.migration.MigrationMappers;
import org.zendazo.hds.explorer.main.hdsforms.migration.MoveDates;
import org.zendazo.hds.explorer.model.HeadRelationship;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Inmigration;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HeadRelationshipType;
import org.zendazo.hds.explorer.model.enums.MemberStatus;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipEndType;
import org.zendazo.hds.explorer.model.enums.temporal.HeadRelationshipStartType;
import org.zendazo.hds.explorer.model.enums.temporal.InMigrationType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyStartType;
import org.zendazo.hds.forms.model.CollectedDataMap;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.model.ValidationResult;
import org.zendazo.hds.forms.model.XmlFormResult;

/**
 * The internal in-migration form ("rawInMigration"): a member of another household of the site
 * moves into the visited one. The stay in the household of origin ends the day before the
 * member's stay here starts.
 */
public class InternalInMigrationFormUtil extends FormUtil<Inmigration> {

    /**
     * Answer keys of the form, used both to preload values and to read answers back; interface
     * fields are implicitly static final constants.
     */
    private interface Inputs {
        String visitCode = "visitCode";
        String householdCode = "householdCode";
        String householdName = "householdName";
        String memberCode = "memberCode";
        String memberName = "memberName";
        String originCode = "originCode";
        String migrationType = "migrationType";
        String migrationDate = "migrationDate";
        String migrationReason = "migrationReason";
        String migrationReasonOther = "migrationReasonOther";
        String relationHead = "relationHead";
    }

    private Visit visit;
    /**
     * In create mode this is the stored member read by id; in edit mode it is looked up by the
     * in-migration's member code.
     */
    private Member member;
    private Box<Member> boxMembers;
    private Box<Inmigration> boxInmigrations;
    private Box<Residency> boxResidencies;
    private Box<HeadRelationship> boxHeadRelationships;

    @Override
    protected String definitionFormId() {
        return CoreFormDefinitions.INMIGRATION;
    }

    /** The member, living in another household of the site, moving into the visited household. */
    public InternalInMigrationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                       Member member, FormUtilListener<Inmigration> listener) {
        super(fragment, context, coreForm(CoreFormDefinitions.INMIGRATION), listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        // initBoxes must run first because it sets boxMembers. Reading by id makes the origin
        // household and start date used later the stored ones, not those of the caller's object.
        this.member = boxMembers.get(member.id);
        initialize();
    }

    public InternalInMigrationFormUtil(Fragment fragment, Context context, Visit visit, Household household,
                                       Inmigration inmigration, FormUtilListener<Inmigration> listener) {
        super(fragment, context, CoreEventRecords.formOf(CoreFormDefinitions.INMIGRATION, inmigration.collectedId),
                inmigration, listener);
        this.visit = visit;
        this.household = household;
        initBoxes();
        // The edit path has only the record's member code, so the member is found by code rather
        // than by id.
        member = Queries.getMemberByCode(boxMembers, inmigration.memberCode);
        initialize();
        // The existing collected record is kept so that onModeEdit can stamp its updated date and
        // save it again instead of creating a new one.
        collectedData = CoreEventRecords.recordOf(inmigration.collectedId);
    }

    public static InternalInMigrationFormUtil newInstance(Mode mode, Fragment fragment, Context context, Visit visit,
                                                          Household household, Member member, Inmigration inmigration,
                                                          FormUtilListener<Inmigration> listener) {
        if (mode == Mode.CREATE) return new InternalInMigrationFormUtil(fragment, context, visit, household, member, listener);
        if (mode == Mode.EDIT) return new InternalInMigrationFormUtil(fragment, context, visit, household, inmigration, listener);
        // Any mode other than CREATE or EDIT yields null, so callers must check the result.
        return null;
    }

    @Override
    protected void initBoxes() {
        super.initBoxes();
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxInmigrations = ObjectBoxDatabase.get().boxFor(Inmigration.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxHeadRelationships = ObjectBoxDatabase.get().boxFor(HeadRelationship.class);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Runs after super.initialize and swaps the caller's household for its stored copy; a null
        // household stays null.
        household = household == null ? null : boxHouseholds.get(household.id);
    }

    @Override
    protected void preloadValues() {
        preloadedMap.put(Inputs.visitCode, visit.code);
        preloadedMap.put(Inputs.householdCode, household.code);
        preloadedMap.put(Inputs.householdName, household.name);
        preloadedMap.put(Inputs.memberCode, member.code);
        preloadedMap.put(Inputs.memberName, member.name);
        // A member with no household preloads an empty origin, and onModeCreate then closes no
        // earlier stay.
        preloadedMap.put(Inputs.originCode, member.householdCode == null ? "" : member.householdCode);
        // The migration type is fixed to internal here; readAnswers also falls back to INTERNAL
        // when the answer maps to no type.
        preloadedMap.put(Inputs.migrationType, MigrationMappers.DOC_TYPE_INTERNAL);
        preloadedMap.put("modules", getUserModulesCodes());
    }

    @Override
    protected void preloadUpdatedValues() {
    }

    @Override
    public ValidationResult onFormValidate(HForm form, CollectedDataMap values) {
        // The date is checked against the start of the member's current stay only when creating,
        // since an edit never rewrites migrationDate.
        if (currentMode == Mode.CREATE) {
            ValidationResult dateProblem = CoreEventRecords.eventDateProblem(context, values, Inputs.migrationDate,
                    member.startDate);
            if (dateProblem != null) return dateProblem;
        }
        if (MigrationMappers.reasonNeedsText(answer(values, Inputs.migrationReason))
                && StringUtil.isBlank(answer(values, Inputs.migrationReasonOther))) {
            return new ValidationResult(values.get(Inputs.migrationReasonOther), context.getString(R.string.core_event_specify_lbl));
        }
        // A contradiction with the visit's respondent is reported before the missing-answer check,
        // so it wins when both apply.
        if (MigrationMappers.selfContradictsRespondent(answer(values, Inputs.relationHead), visit.respondentCode, member.code)) {
            return new ValidationResult(values.get(Inputs.relationHead), context.getString(R.string.core_event_not_respondent_lbl));
        }
        // An answer that maps to no head relationship type is treated as missing.
        if (MigrationMappers.toHeadRelationshipType(answer(values, Inputs.relationHead)) == null) {
            return new ValidationResult(values.get(Inputs.relationHead), context.getString(R.string.core_event_required_lbl));
        }
        return ValidationResult.noErrors();
    }

    @Override
    public void onBeforeFormFinished(HForm form, CollectedDataMap values) {
        // Writes the household and member collected ids into the answers before the form is
        // finished, so the saved form carries them.
        CoreEventRecords.setAnswer(values, "collectedHouseholdId", household.collectedId);
        CoreEventRecords.setAnswer(values, "collectedMemberId", member.collectedId);
    }

    /**
     * Shared by create and edit, and sets only the fields an edit may change; origin, date and
     * collected id are set in onModeCreate alone.
     */
    private void readAnswers(CollectedDataMap values, Inmigration inmigration) {
        InMigrationType type = InMigrationType.getFrom(MigrationMappers.toInMigrationType(answer(values, Inputs.migrationType)));
        inmigration.type = type == null ? InMigrationType.INTERNAL : type;
        inmigration.memberCode = member.code;
        inmigration.visitCode = visit.code;
        inmigration.destinationCode = household.code;
        inmigration.migrationReason = MigrationMappers.toMigrationReason(answer(values, Inputs.migrationReason));
        inmigration.migrationReasonOther = answer(values, Inputs.migrationReasonOther);
    }

    @Override
    protected void onModeCreate(CollectedDataMap values, XmlFormResult result) {
        Inmigration inmigration = new Inmigration();
        readAnswers(values, inmigration);
        inmigration.originCode = member.householdCode;
        inmigration.migrationDate = CoreEventRecords.dateAnswer(values, Inputs.migrationDate);
        inmigration.collectedId = answer(values, "id");
        inmigration.recentlyCreated = true;
        inmigration.recentlyCreatedUri = result.getFilename();
        // Saved first so the in-migration has an id by the time newRecord links the collected
        // record to it.
        boxInmigrations.put(inmigration);

        // A stay that started on the move date itself makes the move start a day later.
        List<Date> starts = Collections.singletonList(member.startDate);
        // Both dates derive from the answered move date and the member's current start date, so
        // the stay that is closed and the stay that is opened never overlap.
        Date arrival = MoveDates.firstDay(inmigration.migrationDate, starts);
        Date departure = MoveDates.lastDay(inmigration.migrationDate, starts);
        if (member.householdCode != null) {
            // Ends the member's residency and head relationship in the origin household at the
            // departure date.
            CoreEventRecords.closeStay(boxResidencies, boxHeadRelationships, member.code, member.householdCode,
                    ResidencyEndType.INTERNAL_OUTMIGRATION, HeadRelationshipEndType.INTERNAL_OUTMIGRATION, departure);
        }

        HeadRelationshipType relation = HeadRelationshipType.getFrom(
                MigrationMappers.toHeadRelationshipType(answer(values, Inputs.relationHead)));
        // Read again by id, so the put below overwrites the record as it is stored now rather than
        // as it was when the form opened.
        member = boxMembers.get(member.id);
        member.householdCode = household.code;
        member.householdName = household.name;
        member.startType = ResidencyStartType.INTERNAL_INMIGRATION;
        member.startDate = arrival;
        // NOT_APPLICABLE together with a null end date marks the new stay as open.
        member.endType = ResidencyEndType.NOT_APPLICABLE;
        member.endDate = null;
        member.status = MemberStatus.RESIDENT;
        member.headRelationshipType = relation;
        boxMembers.put(member);
        boxResidencies.put(CoreEventRecords.newResidency(household.code, member.code,
                ResidencyStartType.INTERNAL_INMIGRATION, arrival));
        // The new head relationship points at the destination household's current head and starts
        // on the arrival day.
        boxHeadRelationships.put(CoreEventRecords.newHeadRelationship(household.code, member.code, household.headCode,
                relation, HeadRelationshipStartType.INTERNAL_INMIGRATION, arrival));

        collectedData = CoreEventRecords.newRecord(visit, CoreFormEntity.INMIGRATION, inmigration.id, member.code,
                member.name, inmigration.collectedId, result);
        collectedData.extension.setTarget(getFormExtension(collectedData.formEntity));
        boxCoreCollectedData.put(collectedData);
        // Set last; householdsWhoseResidentsChanged and onFinishedExtensionCollection read entity
        // afterwards.
        entity = inmigration;
    }

    @Override
    protected void onModeEdit(CollectedDataMap values, XmlFormResult result) {
        // An edit leaves the move date, origin, residencies and head relationships as they were
        // created; only the answer fields are updated.
        Inmigration inmigration = boxInmigrations.get(entity.id);
        readAnswers(values, inmigration);
        boxInmigrations.put(inmigration);

        collectedData.updatedDate = new Date();
        boxCoreCollectedData.put(collectedData);
        entity = inmigration;
    }

    /** The household the member came from changed its residents too. */
    @Override
    protected List<String> householdsWhoseResidentsChanged() {
        List<String> codes = super.householdsWhoseResidentsChanged();
        // The null check covers a form that never produced an entity. The origin code is appended
        // to the list returned by the superclass.
        if (entity != null && entity.originCode != null) codes.add(entity.originCode);
        return codes;
    }

    @Override
    protected void onFinishedExtensionCollection() {
        // Without a listener nothing is reported; the data map passed on is always empty.
        if (listener == null) return;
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
        // This form opens no picker; the member is fixed by the constructor, so collection starts
        // at once.
        executeCollectForm();
    }
}
