/*
 * Reads a household's forms, members, residencies, collected records, pregnancy registrations and
 * parameters from ObjectBox boxes and turns them into the facts VisitForms uses to decide which
 * forms a visit offers and how far each one has been filled in. forms() assembles a VisitForms
 * from the forms, the user's modules, the verbal autopsy form picked for the household, an
 * on-tablet check and the VisitContext built by context(). formsFor and formsForHousehold then ask
 * it for entries, passing member() and household() facts. The context carries a lookup back into
 * collected(), so the state of a form is queried only when VisitForms asks for it. When the visit
 * is null, collected() always answers NOTHING, and the visit-based facts in household(), member()
 * and formerMembers() come out zero, false or empty.
 */
package org.zendazo.hds.explorer.forms;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zendazo.hds.explorer.data.status.OpenPregnancies;
import org.zendazo.hds.explorer.database.Locations;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.eligibility.FormFacts;
import org.zendazo.hds.explorer.eligibility.HouseholdFacts;
import org.zendazo.hds.explorer.eligibility.MemberFacts;
import org.zendazo.hds.explorer.eligibility.Subject;
import org.zendazo.hds.explorer.eligibility.VisitContext;
import org.zendazo.hds.explorer.io.MemberIdClash;
import org.zendazo.hds.explorer.main.hdsforms.memberupdate.MemberUpdates;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.AddOnFormDefinition;
import org.zendazo.hds.explorer.model.AddOnFormDefinition_;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.ApplicationParam_;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Form_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Residency_;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.HouseholdType;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.temporal.ResidencyEndType;

/**
 * Builds the {@link VisitForms} of a visit to a household from the local database, together with
 * the facts of the household and its members that decide which forms are offered.
 */
public final class VisitFormsLoader {

    /**
     * Each box is opened once per loader from the shared database, and every query below runs
     * through these fields.
     */
    private final Box<Form> boxForms = ObjectBoxDatabase.get().boxFor(Form.class);
    private final Box<Member> boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
    private final Box<Visit> boxVisits = ObjectBoxDatabase.get().boxFor(Visit.class);
    private final Box<Region> boxRegions = ObjectBoxDatabase.get().boxFor(Region.class);
    private final Box<Residency> boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
    private final Box<ApplicationParam> boxAppParams = ObjectBoxDatabase.get().boxFor(ApplicationParam.class);
    private final Box<CoreCollectedData> boxCoreCollectedData = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class);
    private final Box<AddOnCollectedData> boxAddOnCollectedData = ObjectBoxDatabase.get().boxFor(AddOnCollectedData.class);
    private final Box<AddOnFormDefinition> boxDefinitions = ObjectBoxDatabase.get().boxFor(AddOnFormDefinition.class);
    private final Box<PregnancyRegistration> boxPregnancyRegistrations = ObjectBoxDatabase.get().boxFor(PregnancyRegistration.class);
    private final Box<Death> boxDeaths = ObjectBoxDatabase.get().boxFor(Death.class);

    /**
     * Dereferenced by context(), household() and the member queries, so a loader needs a non-null
     * household.
     */
    private final Household household;
    private final Visit visit; //may be null

    /**
     * May be null; forms() then works with an empty set of selected modules.
     */
    private final User user;
    /**
     * Copied unchanged into every HouseholdFacts built by household().
     */
    private final boolean respondentRegistered;

    public VisitFormsLoader(Household household, Visit visit, User user, boolean respondentRegistered) {
        this.household = household;
        this.visit= visit;
        this.user= user;
        this.respondentRegistered=respondentRegistered;
    }

    /**
     * A null filter map is handed on to VisitForms as it is.
     */
    public List<VisitForms.Entry> formsFor(Member member) {
        return formsFor(member,null);
    }

    /**
     * Each call builds a fresh VisitForms and fresh facts, so results reflect the database at that
     * moment; member() gives null when EligibilityFacts.of has no facts for the member, and that
     * null is passed on.
     */
    public List<VisitForms.Entry> formsFor(Member member, Map<String,String> baseFilters) {
        return forms().forMember(member(member), household(), baseFilters);
    }

    public List<VisitForms.Entry> formsForHousehold() {
        return formsForHousehold(null);
    }

    /**
     * Same as formsFor, but for the household subject and without member facts.
     */
    public List<VisitForms.Entry> formsForHousehold(Map<String,String> baseFilters) {
        return forms().forHousehold(household(), baseFilters);
    }

    public VisitForms forms() {
        VisitForms.Definitions definitions= new VisitForms.Definitions() {
            @Override public boolean onTablet(final Form form) {
                // Core observation forms need a published and downloaded definition, other forms only a downloaded one
                if (form.isCoreObservation()) return formOnTablet(form.formId) != null;
                return hasDownloadedDefinition(form.formId);
            }
        };

        // Forms are read in formName order.
        List<Form> listOfForms = boxForms.query().order(Form_.formName).build().find();
        Set<String> modules = user == null ? new HashSet<>() : user.getSelectedModules();

        // The verbal autopsy form and the context are computed here, once per forms() call, before
        // any entry is asked for.
        return new VisitForms(listOfForms, modules, vaFormForHousehold(), definitions, context());
    }

    /** Loaded on first use; keyed by member code. */
    private Map<String,CoreCollectedData> unregistered;

    private Map<String,CoreCollectedData> unregistered() {
        // The first member() call on a recently created member triggers this load, and later calls
        // reuse the map.
        if (unregistered == null) unregistered= MemberIdClash.unregistered(ObjectBoxDatabase.get());
        return unregistered;
    }

    public VisitContext context() {
        // Without a visit, visitDay receives null in place of a date.
        VisitContext context= new VisitContext(EligibilityFacts.visitDay(visit == null ? null : visit.visitDate));
        context.roundNumber= visit == null ? null : visit.roundNumber;
        // Each limit comes from a named application parameter. A value of "15" gives 15, while a
        // missing or unparsable value falls back to the VisitContext default.
        context.minimumMotherAge= minimumAge("hds.explorer.constraints.mother.age.min");
        context.maximumPregnancyAge= age("hds.explorer.constraints.pregnancy.registration.age.max", VisitContext.DEFAULT_MAXIMUM_PREGNANCY_AGE);
        context.minimumSpouseAge= minimumAge("hds.explorer.constraints.spouse.age.min");
        context.minimumHeadAge= age("hds.explorer.constraints.head.age.min", VisitContext.DEFAULT_MINIMUM_HEAD_AGE);
        context.minimumRespondentAge= Queries.getMinimumRespondentAge(boxAppParams);
        // Null when the household has no region code or no region with that code is stored.
        Region region= household.region == null ? null
                : boxRegions.query(Region_.code.equal(household.region)).build().findFirst();
        context.regionHeadSupported= Queries.isRegionHeadSupported(boxAppParams, region);
        // Tells what has been collected for a form and a subject in this visit
        context.collected= new VisitContext.CollectedLookup() {
            // Called by VisitForms for each form and subject it evaluates, so each answer runs its
            // own queries through collected().
            @Override public VisitContext.Collected of(FormFacts facts, Subject subject) {
                return collected(facts, subject);
            }
        };
        return context;
    }

    private int minimumAge(String nameOfParameter) {
        return age(nameOfParameter, VisitContext.DEFAULT_MINIMUM_AGE);
    }

    private int age(String nameOfParameter, int defaultAge) {
        // The name is matched case-sensitively, and the first match is used.
        ApplicationParam param= boxAppParams.query().equal(ApplicationParam_.name, nameOfParameter, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
        if (param != null) {
            try {
                return Integer.parseInt(param.value);
            } catch (Exception e) {
                // Any parse failure, for example "12.5" or "twelve", yields the default instead of
                // an exception.
                return defaultAge;
            }
        }
        return defaultAge;
    }

    public HouseholdFacts household() {
        HouseholdFacts facts= new HouseholdFacts();
        facts.code= household.code;
        // Any type other than INSTITUTIONAL, including null, counts as REGULAR.
        facts.kind= household.type == HouseholdType.INSTITUTIONAL
                ? HouseholdFacts.Kind.INSTITUTIONAL : HouseholdFacts.Kind.REGULAR;
        facts.newlyRegistered= household.recentlyCreated;
        // Counted rather than loaded
        facts.residentCount= (int) boxResidencies.query(Residency_.householdCode.equal(household.code)
                .and(Residency_.endType.equal(ResidencyEndType.NOT_APPLICABLE.code))).build().count();
        facts.respondentRegistered= respondentRegistered;
        facts.residentHead= EligibilityFacts.of(residentHead());
        // pendingVaDeaths needs no visit, but the count is forced to zero without one.
        facts.pendingVaDeaths= visit == null ? 0 : pendingVaDeaths().size();
        Location location= new Locations(ObjectBoxDatabase.get()).of(household);
        // A location counts as on the tablet only if one is found and it is not flagged as no
        // longer existing.
        facts.locationOnTablet= location != null && !location.noLongerExists;
        return facts;
    }

    /** The facts of one member in this visit, including the state of the latest pregnancy registration. */
    public MemberFacts member(Member member) {
        MemberFacts facts= EligibilityFacts.of(member);
        if (facts == null) return null;
        // The visit is checked first because countCollectedForms reads visit.id and visit.code.
        facts.visitedThisVisit= visit != null && countCollectedForms(member) != 0;
        // Only members created on the tablet can be flagged, and only when their code appears
        // among the unregistered entries.
        facts.notUploaded= member.recentlyCreated && unregistered().containsKey(member.code);
        facts.registeredThisVisit= registeredThisVisit(member.code);
        // Every registration of the member as mother is loaded, and OpenPregnancies.newest picks
        // the one that is used.
        PregnancyRegistration latest= OpenPregnancies.newest(boxPregnancyRegistrations.query(PregnancyRegistration_.motherCode. equal(member.code)).build().find());
        if (latest != null && latest.status == PregnancyStatus.PREGNANT) {
            facts.pregnancy= MemberFacts.Pregnancy.PREGNANT;
        } else if (latest != null && latest.status == PregnancyStatus.DELIVERED) {
            facts.pregnancy = latest.summary_followup_completed != null && latest.summary_followup_completed
                    ? MemberFacts.Pregnancy.DELIVERED_FOLLOW_UP_DONE : MemberFacts.Pregnancy.DELIVERED_FOLLOW_UP_OPEN;
        }
        return facts;
    }

    public List<Member> residents() {
        // Selects Member rows of the household with end type NOT_APPLICABLE, unlike the
        // residentCount in household(), which counts Residency rows.
        return boxMembers.query()
                .equal(Member_.householdCode, household.getCode(), QueryBuilder.StringOrder.CASE_SENSITIVE)
                .equal(Member_.endType, ResidencyEndType.NOT_APPLICABLE.code,QueryBuilder.StringOrder.CASE_SENSITIVE)
                        .build().find();
    }

    /** The members whose residency in the household has ended; empty without a visit or when no form offers them. */
    public List<FormerMembers.Row> formerMembers() {
        // A whole VisitForms is built here only to ask whether any form offers former members, so
        // the member query is skipped otherwise.
        if (visit == null || !forms().offersFormerMembers()) return new ArrayList<>();

        return FormerMembers.of(household.getCode(), boxMembers.query()
                .equal(Member_.householdCode, household.getCode(), QueryBuilder.StringOrder.CASE_SENSITIVE)
                .notEqual(Member_.endType, ResidencyEndType.NOT_APPLICABLE.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().find());
    }

    /** The resident whose code the household holds as its head. */
    public Member residentHead() {
        // Scans the current residents, so a head code that points to a member who has left or is
        // missing gives null.
        if (household.headCode == null) return null;
        for (Member member : residents()) {
            if (household.headCode.equals(member.code)) return member;
        }
        return null;
    }

    /** What has been collected of the given form for the given subject in this visit. */
    private VisitContext.Collected collected(FormFacts facts, Subject subject) {
        // The checks run in a fixed order. SES and verbal autopsy are handled before other core
        // tiles, and add-on forms are handled last.
        if (visit == null) return VisitContext.Collected.NOTHING;
        // The SES is looked up across all visits of the household in this round
        if (facts.tile == CoreTile.SES) return sesThisRound();
        if (facts.tile == CoreTile.VERBAL_AUTOPSY) {
            // A subject without a member goes to best(null), which answers NOTHING.
            return best(subject.member == null ? null : vaInterviews(subject.member.code));
        }

        if (facts.tile != null) {
            // Other core tiles can only be COMPLETED or NOTHING, never DRAFT, because they test
            // only whether a record exists.
            return coreEventCollected(facts.tile, subject) ? VisitContext.Collected.COMPLETED : VisitContext.Collected.NOTHING;
        }
        String code = subject.code();
        // Add-on forms need both a subject code and a form id; a tile-less form without an id is
        // treated as never collected.
        if (code == null || facts.formId == null) return VisitContext.Collected.NOTHING;
        if (subject.type == Subject.Type.HOUSEHOLD) {
            // A household subject counts only for forms flagged as household forms.
            return facts.householdForm ? best(householdRecords(facts.formId, code)) : VisitContext.Collected.NOTHING;
        }
        if (subject.type != Subject.Type.MEMBER) return VisitContext.Collected.NOTHING;
        List<AddOnCollectedData> forms = new ArrayList<>();
        // The query narrows by visit and member, and the form id is then compared in memory.
        for (AddOnCollectedData form : boxAddOnCollectedData.query()
                .equal(AddOnCollectedData_.visitCode, visit.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .equal(AddOnCollectedData_.memberCode, code, QueryBuilder.StringOrder.CASE_SENSITIVE).build().find()) {
            if (facts.formId.equals(form.formId)) forms.add(form);
        }
        return best(forms);
    }

    /** The household records of the given form collected in this visit for the given household. */
    private List<AddOnCollectedData> householdRecords(String formId, String code) {
        List<AddOnCollectedData> forms = new ArrayList<>();
        // Besides matching the form id, a record must pass HouseholdRecords.isHouseholds to count
        // as a household record.
        for (AddOnCollectedData form : boxAddOnCollectedData.query()
                .equal(AddOnCollectedData_.visitCode, visit.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .equal(AddOnCollectedData_.householdCode, code, QueryBuilder.StringOrder.CASE_SENSITIVE).build().find()) {
            if (formId.equals(form.formId) && HouseholdRecords.isHouseholds(form)) forms.add(form);
        }
        return forms;
    }

    /** The best state among the records that are not voided. */
    private static VisitContext.Collected best(List<AddOnCollectedData> forms) {
        if (forms == null) return VisitContext.Collected.NOTHING;
        VisitContext.Collected collected= VisitContext.Collected.NOTHING;
        for (AddOnCollectedData form : forms) {
            // A voided record is skipped even if it was completed.
            if ("VOIDED".equalsIgnoreCase(form.status)) continue;
            if (form.isCompleted()) return VisitContext.Collected.COMPLETED;
            collected= VisitContext.Collected.DRAFT;
        }
        return collected;
    }

    /** Whether the member was updated in this round, or a member update was recorded for it in this visit. */
    private boolean memberUpdateDone(String key) {
        if (key == null) return false;
        // The stored member with this code and the visit's round go to MemberUpdates.doneInRound;
        // if it reports true, the visit records are not checked.
        if (MemberUpdates.doneInRound(boxMembers.query(Member_.code.equal(key)).build().findFirst(), visit.roundNumber)) return true;
        return boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id)
                .and(CoreCollectedData_.formEntity.equal(CoreFormEntity.MEMBER_UPDATE.code))
                .and(CoreCollectedData_.formEntityCode.equal(key))).build().findFirst() != null;
    }

    /** Whether a core form collected in this visit registers the member with the given code. */
    private boolean registeredThisVisit(String memberCode) {
        if (visit == null || memberCode == null) return false;
        // Loads every core record of the visit and lets MemberUpdates.registersPerson match the
        // member code against each record's entity code and code list.
        for (CoreCollectedData form : boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id)).build().find()) {
            if (form.formEntity != null && MemberUpdates.registersPerson(form.formEntity.code, form.formEntityCode, form.formEntityCodes, memberCode)) return true;
        }
        return false;
    }

    /** Whether the core event of the given tile has been recorded in this visit. */
    private boolean coreEventCollected(CoreTile type, Subject subject) {
        // Each tile maps to one core form entity, and the first record of that entity in this
        // visit decides the answer.
        switch (type) {
            case CHANGE_HEAD:
                return boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id)
                        .and(CoreCollectedData_.formEntity.equal(CoreFormEntity.CHANGE_HOUSEHOLD_HEAD.code))).build().findFirst() != null;
            case CHANGE_PROXY_HEAD:
                return boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id)
                        .and(CoreCollectedData_.formEntity.equal(CoreFormEntity.CHANGE_PROXY_HEAD.code))).build().findFirst() != null;
            case LOCATION_CORRECTION:
                return boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id)
                        .and(CoreCollectedData_.formEntity.equal(CoreFormEntity.EDITED_LOCATION.code))).build().findFirst() != null;
            case HOUSEHOLD_CORRECTION:
                return boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id)
                        .and(CoreCollectedData_.formEntity.equal(CoreFormEntity.HOUSEHOLD_CORRECTION.code))).build().findFirst() != null;
            case INCOMPLETE_VISIT:
                // Incomplete visits are per member, so the record must also name the subject's
                // member code.
                return subject.member != null && subject.member.code != null
                        && boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id)
                        .and(CoreCollectedData_.formEntity.equal(CoreFormEntity.INCOMPLETE_VISIT.code))
                        .and(CoreCollectedData_.formEntityCode.equal(subject.member.code))).build().findFirst() != null;
            case MEMBER_UPDATE:
                return subject.member != null && memberUpdateDone(subject.member.code);
            default:
                // Any tile not listed here is reported as not collected.
                return false;
        }
    }

    /** The number of forms recorded for the member in this visit, leaving out the visit form itself and the SES. */
    public long countCollectedForms(Member member) {
        // Needs a non-null visit. The core query matches this visit and the member, either as
        // entity code or within the code list, and excludes VISIT records.
        long count = boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id).and(CoreCollectedData_.formEntityCode.equal(member.code)
                        .or(CoreCollectedData_.formEntityCodes.contains(member.code)))
                        .and(CoreCollectedData_.formEntity.notEqual(CoreFormEntity.VISIT.code))).build().count();

        // Add-on records of the member in this visit are added, except those with form id "ses" in
        // any letter case.
        count += boxAddOnCollectedData.query().equal(AddOnCollectedData_.visitCode, visit.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .equal(AddOnCollectedData_.memberCode, member.code, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .notEqual(AddOnCollectedData_.formId, "ses", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().count();

        return count;
    }

    /** The form with the given id, if one of its definitions is published and downloaded; otherwise null. */
    public Form formOnTablet(String formId) {
        // The first Form with this id is returned only if at least one of its definitions is both
        // published and downloaded.
        Form form= boxForms.query(Form_.formId.equal(formId)).build().findFirst();
        if (form == null) return null;

        for (AddOnFormDefinition definition : boxDefinitions.query(AddOnFormDefinition_.formId.equal(formId)).build().find()) {
            if (definition.isPublished() && definition.isDownloaded()) return form;
        }
        return null;
    }

    /** Whether a definition of the form with the given id has been downloaded. */
    private boolean hasDownloadedDefinition(String formId) {
        // Unlike formOnTablet, publication is not required here, and the Form row itself is not
        // looked up.
        for (AddOnFormDefinition definition : boxDefinitions.query(AddOnFormDefinition_.formId.equal(formId)).build().find()) {
            if (definition.isDownloaded()) return true;
        }
        return false;
    }

    /** The SES of the household collected in any visit of the current round. */
    private VisitContext.Collected sesThisRound() {
        // For a visit V2 in round 3, with V1 being another visit to the household in round 3, the
        // set becomes {V1, V2}. With no round number, only V2 is used.
        Set<String> visits= new HashSet<>();
        visits.add(visit.code);
        if (visit.roundNumber != null) {
            for (Visit sibling : boxVisits.query(Visit_.householdCode.equal(household.code)
                    .and(Visit_.roundNumber.equal(visit.roundNumber))).build().find()) {
                visits.add(sibling.code);
            }
        }
        List<AddOnCollectedData> forms= new ArrayList<>();
        // All add-on records of the household are loaded, then kept only when the form id is "ses"
        // in any case and the visit is in the set.
        for (AddOnCollectedData form : boxAddOnCollectedData.query(AddOnCollectedData_.householdCode.equal(household.code)).build().find()) {
            if ("ses".equalsIgnoreCase(form.formId) && visits.contains(form.visitCode)) forms.add(form);
        }
        return best(forms);
    }

    /** The members of the household whose residency ended by death, newest death first. */
    public List<Member> registeredDeaths() {
        // Sorted by end date, newest first, so vaFormForHousehold can take index 0 as the newest
        // death.
        return boxMembers.query(Member_.householdCode.equal(household.code)
                .and(Member_.endType.equal(ResidencyEndType.DEATH.code)))
                .orderDesc(Member_.endDate).build().find();
    }

    /** The verbal autopsy interviews of the household that are not voided. With a {@code deceasedCode},
     *  only those collected in this visit for that member. */
    public List<AddOnCollectedData> vaInterviews(String deceasedCode) {
        List<AddOnCollectedData> interviews= new ArrayList<>();
        for (AddOnCollectedData form : boxAddOnCollectedData.query(AddOnCollectedData_.householdCode.equal(household.code)).build().find()) {
            // The && binds tighter than ||, so a null deceasedCode keeps every non-voided VA
            // record of the household, in any visit, without touching the visit. A non-null code
            // needs a visit.
            if (CoreModuleTiles.isVaFormId(form.formId) && !"VOIDED".equalsIgnoreCase(form.status)
                    && (deceasedCode == null || visit.code.equals(form.visitCode) && deceasedCode.equals(form.memberCode))) {
                interviews.add(form);
            }
        }
        return interviews;
    }

    /** The registered deaths that still await a verbal autopsy interview. */
    public List<Member> pendingVaDeaths() {
        List<Member> deaths= registeredDeaths();
        // Combines the household's deaths, all its saved VA interviews and the deaths closed on
        // the server; VaDeceased.pending decides which of the deaths remain.
        return VaDeceased.pending(deaths, savedVaInterviews(), interviewedOnServer(deaths));
    }

    public List<Member> dueVaDeaths(Date now) {
        // Applies the VA waiting days parameter to the pending deaths, relative to the given time.
        return VaDeceased.due(pendingVaDeaths(), Queries.getVaWaitDays(boxAppParams), now);
    }

    /** The codes of the given deaths whose verbal autopsy is closed on the server. */
    private Set<String> interviewedOnServer(List<Member> deaths) {
        // The member codes are copied into an array in the same order as the deaths list.
        String[] codes= new String[deaths.size()];
        for (int i= 0; i < codes.length; i++) codes[i]= deaths.get(i).code;
        return Queries.vaClosedOnServer(boxDeaths, codes);
    }

    /** {@link #vaInterviews(String)} of the household as {@link VaDeceased} interviews. */
    public List<VaDeceased.Interview> savedVaInterviews() {
        List<VaDeceased.Interview> interviews= new ArrayList<>();
        // Uses the unfiltered list from vaInterviews(null), so no visit is needed. A record
        // without a file name gives a null File.
        for (AddOnCollectedData form : vaInterviews(null)) {
            interviews.add(VaDeceased.interview(form.uuid, form.status, form.formFilename == null ? null : new File(form.formFilename)));
        }
        return interviews;
    }

    /** The verbal autopsy form on the tablet that fits the newest death of the household, or null. */
    public Form vaFormForHousehold() {
        List<String> present= new ArrayList<>();
        // Each candidate id is kept only if formOnTablet finds it with a published and downloaded
        // definition.
        for (String id : new String[] {"va", "va_general", "va_adult", "va_child", "va_neonate"}) {
            if (formOnTablet(id) != null) present.add(id);
        }
        List<Member> deaths= registeredDeaths();
        // Without any registered death, the age group passed on is null. Otherwise it comes from
        // the birth date and end date of the newest death.
        String wizard= CoreModuleTiles.vaFormId(present,
                deaths.isEmpty() ? null : CoreModuleTiles.ageGroupAtDeath(deaths.get(0).dob, deaths.get(0).endDate));
        // The chosen id is looked up again, so the returned Form is null when no id was chosen or
        // the id is not on the tablet.
        return wizard == null ? null : formOnTablet(wizard);
    }
}
