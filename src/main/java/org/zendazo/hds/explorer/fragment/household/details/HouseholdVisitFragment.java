/*
 * Runs one household's visit. It registers the household first when given only a location, then
 * opens or reopens the visit for today's round and has a respondent picked. It lists the
 * household, its residents and its former members with the records this visit holds, and offers
 * forms for whichever subject is tapped. Finishing checks several gates in turn, then closes the
 * visit. reload re-reads the household, location, residents and open visit and calls refresh,
 * which rebuilds the panel, the progress and the reminders; most saved forms lead back to reload.
 * Changes to the visit are stored in its box and written into its saved form file when it has one.
 */
package org.zendazo.hds.explorer.fragment.household.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import mz.betainteractive.utilities.StringUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.VisitPanelAdapter;
import org.zendazo.hds.explorer.adapter.VisitRemindersAdapter;
import org.zendazo.hds.explorer.adapter.model.VisitCollectedDataItem;
import org.zendazo.hds.explorer.data.status.FollowUpEntries;
import org.zendazo.hds.explorer.data.status.HouseholdVisitStatus;
import org.zendazo.hds.explorer.data.status.SubjectStatuses;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.database.Queries;
import org.zendazo.hds.explorer.eligibility.CoreTile;
import org.zendazo.hds.explorer.forms.AddOnVisitRequirements;
import org.zendazo.hds.explorer.forms.VisitForms;
import org.zendazo.hds.explorer.forms.VisitReminders;
import org.zendazo.hds.explorer.forms.VisitFormsLoader;
import org.zendazo.hds.explorer.forms.FormerMembers;
import org.zendazo.hds.explorer.forms.followon.FollowOnRow;
import org.zendazo.hds.explorer.forms.followon.FollowOnState;
import org.zendazo.hds.explorer.forms.followon.FollowOnStore;
import org.zendazo.hds.explorer.forms.followon.FollowOns;
import org.zendazo.hds.explorer.forms.list.CoreTiles;
import org.zendazo.hds.explorer.forms.list.FormList;
import org.zendazo.hds.explorer.forms.list.FormListLabels;
import org.zendazo.hds.explorer.forms.list.FormListPanel;
import org.zendazo.hds.explorer.forms.list.FormListRow;
import org.zendazo.hds.explorer.data.status.OpenPregnancies;
import org.zendazo.hds.explorer.fragment.LocationFlows;
import org.zendazo.hds.explorer.fragment.MemberPickerDialog;
import org.zendazo.hds.explorer.fragment.PregnancySurveillanceDialog;
import org.zendazo.hds.explorer.fragment.RespondentSelectorDialog;
import org.zendazo.hds.explorer.fragment.showcollected.utilities.CoreCollectedDataDeletionUtil;
import org.zendazo.hds.explorer.listeners.HouseholdDetailsListener;
import org.zendazo.hds.explorer.main.details.HouseholdHeadRule;
import org.zendazo.hds.explorer.main.details.MemberPageLines;
import org.zendazo.hds.explorer.main.details.MemberResidence;
import org.zendazo.hds.explorer.main.details.MembersNotSeen;
import org.zendazo.hds.explorer.main.details.RespondentRule;
import org.zendazo.hds.explorer.main.details.RoundVisit;
import org.zendazo.hds.explorer.main.details.VisitClosing;
import org.zendazo.hds.explorer.main.details.VisitDrafts;
import org.zendazo.hds.explorer.main.details.VisitGpsCheck;
import org.zendazo.hds.explorer.main.details.VisitRoundCheck;
import org.zendazo.hds.explorer.main.hdsforms.AddOnFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.AddOnObservationViewer;
import org.zendazo.hds.explorer.main.hdsforms.ChangeHeadFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.ChangeProxyHeadFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.ChangeRegionHeadFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormDefinitions;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormDraftLabels;
import org.zendazo.hds.explorer.main.hdsforms.CoreFormDrafts;
import org.zendazo.hds.explorer.main.hdsforms.CoreRecordOpener;
import org.zendazo.hds.explorer.main.hdsforms.DeathFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.ExternalInMigrationFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.FormUtil;
import org.zendazo.hds.explorer.main.hdsforms.FormUtilListener;
import org.zendazo.hds.explorer.main.hdsforms.HouseholdCorrectionFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.HouseholdFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.HouseholdRelocationFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.IncompleteVisitFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.InternalInMigrationFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.MaritalRelationshipFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.MemberCorrectionFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.MemberUpdateFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.MemberEnumerationFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.IncompleteVisitRecords;
import org.zendazo.hds.explorer.main.hdsforms.NotVisitedAtFinish;
import org.zendazo.hds.explorer.main.hdsforms.OutmigrationFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.PregnancyOutcomeFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.PregnancyRegistrationFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.PregnancyVisitFormUtil;
import org.zendazo.hds.explorer.main.hdsforms.VisitFormUtil;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.AddOnCollectedData_;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.CoreFormDraft;
import org.zendazo.hds.explorer.model.Death;
import org.zendazo.hds.explorer.model.Death_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Location;
import org.zendazo.hds.explorer.model.Location_;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyRegistration_;
import org.zendazo.hds.explorer.model.PregnancyVisit;
import org.zendazo.hds.explorer.model.Region;
import org.zendazo.hds.explorer.model.Region_;
import org.zendazo.hds.explorer.model.Residency;
import org.zendazo.hds.explorer.model.Round;
import org.zendazo.hds.explorer.model.Rounds;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.Visit_;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.IncompleteVisitReason;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;
import org.zendazo.hds.explorer.widget.AttentionBanner;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.explorer.widget.ListPickerDialog;
import org.zendazo.hds.explorer.widget.VisitGpsWarningDialog;
import org.zendazo.hds.forms.model.HForm;
import org.zendazo.hds.forms.utilities.XmlDataUpdater;

/**
 * The visit panel of a household: starts or reopens the household's visit, picks its
 * respondent, shows the household and each resident with what this visit collected for them and
 * finishes the visit, recording the members not seen.
 */
public class HouseholdVisitFragment extends Fragment implements VisitPanelAdapter.Listener {

    /**
     * Each newInstance sets only one of these keys. getLong returns 0 for the missing one, and
     * onCreate treats 0 as absent.
     */
    private static final String ARG_HOUSEHOLD = "household";
    private static final String ARG_LOCATION = "location";

    /**
     * Stays null while a new household's form is still open. reload and onStartVisitClicked return
     * early until it is set.
     */
    private Household household;
    private Location location;
    /**
     * The household's open visit, or null. Most actions return early while it is null.
     */
    private Visit visit;
    /**
     * Refilled in place by reload. Its size feeds the head and respondent rules.
     */
    private final List<Member> residents = new ArrayList<>();
    /**
     * Set by refresh. The finish checks read it, so refresh must run before them.
     */
    private VisitProgress progress;

    private Box<Household> boxHouseholds;
    private Box<Location> boxLocations;
    private Box<Member> boxMembers;
    private Box<Residency> boxResidencies;
    private Box<Visit> boxVisits;
    private Box<Round> boxRounds;
    private Box<CoreCollectedData> boxCoreCollectedData;
    private Box<AddOnCollectedData> boxAddOnCollectedData;

    private TextView txtVisitTitle;
    private TextView txtVisitRespondent;
    private AttentionBanner banner;
    private View btVisitStart;
    private View btVisitRespondent;
    private View btVisitFinish;
    private View btVisitLocationCorrection;
    private VisitPanelAdapter panelAdapter;
    private TextView txtVisitFormsFor;
    private View formListView;
    private FormListPanel formList;
    /**
     * The subject whose forms are listed. It is cleared when no visit is open, so a form row
     * cannot start a form outside a visit.
     */
    private VisitPanelAdapter.Subject selected;
    private RecyclerView lvVisitReminders;
    private VisitRemindersAdapter remindersAdapter;
    /** Kept for the visit's life, so reminders dealt with show as done. */
    private final VisitReminders reminders = new VisitReminders();

    public static HouseholdVisitFragment newInstance(Household household) {
        HouseholdVisitFragment fragment = new HouseholdVisitFragment();
        Bundle args = new Bundle();
        // Only the id is passed in the arguments, and onCreate reads the household from the
        // database again.
        args.putLong(ARG_HOUSEHOLD, household.id);
        fragment.setArguments(args);
        return fragment;
    }

    /** A panel that first registers a new household in the location. */
    public static HouseholdVisitFragment newInstance(Location location) {
        HouseholdVisitFragment fragment = new HouseholdVisitFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LOCATION, location.id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boxHouseholds = ObjectBoxDatabase.get().boxFor(Household.class);
        boxLocations = ObjectBoxDatabase.get().boxFor(Location.class);
        boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        boxResidencies = ObjectBoxDatabase.get().boxFor(Residency.class);
        boxVisits = ObjectBoxDatabase.get().boxFor(Visit.class);
        boxRounds = ObjectBoxDatabase.get().boxFor(Round.class);
        boxCoreCollectedData = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class);
        boxAddOnCollectedData = ObjectBoxDatabase.get().boxFor(AddOnCollectedData.class);
        // A missing key gives 0, so the > 0 checks tell the two kinds of construction apart.
        long householdId = getArguments().getLong(ARG_HOUSEHOLD);
        household = householdId > 0 ? boxHouseholds.get(householdId) : null;
        long locationId = getArguments().getLong(ARG_LOCATION);
        // savedInstanceState must be null, so a fragment recreated from saved state does not open
        // the registration form again.
        if (household == null && locationId > 0 && savedInstanceState == null) {
            // Runs from onCreate, before any view exists. The household field is set only when the
            // form's save callback runs.
            registerHousehold(boxLocations.get(locationId));
        }
    }

    public Household getHousehold() {
        return household;
    }

    /** The new household's form opens first; once saved its first visit starts. */
    private void registerHousehold(Location in) {
        // Opens in CREATE mode for the given location, with no existing household passed.
        HouseholdFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), in, null,
                new FormUtilListener<Household>() {
                    @Override
                    public void onNewEntityCreated(Household created, Map<String, Object> formJsonData) {
                        // The saved household becomes this panel's subject. The panel and the
                        // details screen are refreshed, and its first visit starts at once.
                        household = created;
                        reload();
                        notifyDetails();
                        onStartVisitClicked();
                    }

                    @Override
                    public void onEntityEdited(Household edited, Map<String, Object> formJsonData) {
                    }

                    @Override
                    public void onFormCancelled() {
                        // Nothing was registered, so there is no household to show.
                        if (household == null && getActivity() != null) getActivity().finish();
                    }
                }).collect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.household_visit_fragment, container, false);
        txtVisitTitle = view.findViewById(R.id.txtVisitTitle);
        txtVisitRespondent = view.findViewById(R.id.txtVisitRespondent);
        banner = view.findViewById(R.id.visitAttentionBanner);
        btVisitStart = view.findViewById(R.id.btVisitStart);
        btVisitRespondent = view.findViewById(R.id.btVisitRespondent);
        btVisitFinish = view.findViewById(R.id.btVisitFinish);
        btVisitLocationCorrection = view.findViewById(R.id.btVisitLocationCorrection);

        // Taps on subjects and entries come back to this fragment through
        // VisitPanelAdapter.Listener.
        panelAdapter = new VisitPanelAdapter(getContext(), this);
        RecyclerView lvVisitPanel = view.findViewById(R.id.lvVisitPanel);
        lvVisitPanel.setAdapter(panelAdapter);

        remindersAdapter = new VisitRemindersAdapter(getContext());
        lvVisitReminders = view.findViewById(R.id.lvVisitReminders);
        lvVisitReminders.setAdapter(remindersAdapter);

        txtVisitFormsFor = view.findViewById(R.id.txtVisitFormsFor);
        formListView = view.findViewById(R.id.visitFormList);
        // Core form tiles are included, and a tapped row goes to onFormRowClicked.
        formList = new FormListPanel(formListView, this::onFormRowClicked).coreForms(true);

        btVisitStart.setOnClickListener(v -> onStartVisitClicked());
        btVisitRespondent.setOnClickListener(v -> onRespondentClicked());
        btVisitFinish.setOnClickListener(v -> onFinishVisitClicked());
        btVisitLocationCorrection.setOnClickListener(v -> onLocationCorrectionClicked());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is read again on every return to the screen, so forms saved in other activities
        // appear.
        reload();
    }

    /** Reads the household, its location, residents and open visit again, then redraws. */
    public void reload() {
        // There is nothing to read until a household exists, for example while the registration
        // form is still open.
        if (household == null) return;
        Household stored = boxHouseholds.get(household.id);
        // If the stored household is gone, the last copy in memory is kept rather than becoming
        // null.
        if (stored != null) household = stored;
        // Looked up by code, because household.location holds a location code. With no code the
        // location is null and the correction button stays hidden.
        location = household.location == null ? null
                : boxLocations.query(Location_.code.equal(household.location)).build().findFirst();
        residents.clear();
        residents.addAll(Queries.getHouseholdResidents(boxResidencies, boxMembers, household.code));
        // Taken from SubjectStatuses rather than from this field's last value, so a visit closed
        // elsewhere no longer shows here.
        visit = SubjectStatuses.get().openVisit(household.code);
        refresh();
    }

    private void refresh() {
        if (panelAdapter == null) return;
        // A subject with no member stands for the household and receives every record that no
        // listed person owns.
        VisitPanelAdapter.Subject householdSubject = new VisitPanelAdapter.Subject(null);
        List<VisitPanelAdapter.Subject> residentSubjects = new ArrayList<>();
        // Keeps insertion order, so progress codes and resident rows follow the order of the
        // residents.
        Map<String, VisitPanelAdapter.Subject> byCode = new LinkedHashMap<>();
        for (Member member : residents) {
            VisitPanelAdapter.Subject subject = new VisitPanelAdapter.Subject(member);
            residentSubjects.add(subject);
            byCode.put(member.code, subject);
        }
        // Former members are listed apart, with what this visit collected for them, when a form reaches them.
        Map<String, VisitPanelAdapter.Subject> owners = new HashMap<>(byCode);
        List<VisitPanelAdapter.Subject> formerSubjects = new ArrayList<>();
        // formsLoader reads visit.respondentCode, so former members are only looked up while a
        // visit is open.
        for (FormerMembers.Row row : visit == null ? new ArrayList<FormerMembers.Row>() : formsLoader().formerMembers()) {
            VisitPanelAdapter.Subject former = new VisitPanelAdapter.Subject(row.member);
            MemberResidence left = MemberResidence.of(row.member);
            int line = MemberPageLines.endLine(left);
            // Empty when MemberPageLines gives no line (0) or the leaving date is unknown.
            // Otherwise the line shows that date as year, month and day.
            former.formerDetail = line == 0 || left.date == null ? "" : getString(line, Bootstrap.getDateUtil().formatYMD(left.date));
            formerSubjects.add(former);
            // Former members are added to owners, so their records appear under them. They are not
            // added to byCode, so they do not count towards progress.
            owners.put(row.member.code, former);
        }

        Map<String, Long> collectedCounts = new HashMap<>();
        Map<String, Long> notVisitedCounts = new HashMap<>();
        if (visit != null) {
            // Core records are matched to the visit by its id; add-on records below are matched by
            // its code.
            for (CoreCollectedData record : boxCoreCollectedData.query(CoreCollectedData_.visitId.equal(visit.id)).build().find()) {
                // A record about a resident or former member goes under them; every other one is the household's.
                VisitPanelAdapter.Subject owner = owners.get(record.formEntityCode);
                VisitPanelAdapter.Entry entry = new VisitPanelAdapter.Entry(VisitCollectedDataItem.of(record),
                        record.formEntity == null ? "" : getString(record.formEntity.name), record.formEntityName);
                (owner == null ? householdSubject : owner).entries.add(entry);
                // Household records are listed but never counted towards a resident.
                if (owner == null) continue;
                collectedCounts.merge(record.formEntityCode, 1L, Long::sum);
                // A resident's incomplete-visit record adds 1 to both counts and is shown as not
                // collected. For example, a resident whose only record is an incomplete visit has
                // collected 1 and not visited 1.
                if (record.formEntity == CoreFormEntity.INCOMPLETE_VISIT) {
                    entry.notCollected = true;
                    notVisitedCounts.merge(record.formEntityCode, 1L, Long::sum);
                }
            }
            for (AddOnCollectedData record : boxAddOnCollectedData.query(AddOnCollectedData_.visitCode.equal(visit.code)).build().find()) {
                // Uses the same filter as requiredFollowOnsPending, so the panel and the finish
                // check see the same add-on records.
                if (!VisitPanelAddOns.isListed(record)) continue;
                String code = VisitPanelAddOns.residentCodeOf(record);
                VisitPanelAdapter.Subject owner = code == null ? null : owners.get(code);
                VisitPanelAdapter.Entry entry = new VisitPanelAdapter.Entry(VisitCollectedDataItem.of(record), record.formId, record.status);
                entry.notCollected = record.isDraft();
                // A draft, or a record carried over from an earlier visit, is shown but not
                // counted, as the condition below requires.
                entry.fromEarlierVisit = VisitDrafts.isCarriedIntoVisit(record, visit.code, visit.visitDate);
                (owner == null ? householdSubject : owner).entries.add(entry);
                if (owner != null && !entry.notCollected && !entry.fromEarlierVisit) {
                    collectedCounts.merge(code, 1L, Long::sum);
                }
                // Its follow-ons still to collect go under it; a collected one is listed as a record of its own.
                for (FollowOnRow followOn : FollowOnRow.of(record, FollowOnStore.statesOf(record))) {
                    // A follow-on that already has a record appears as its own add-on entry, so
                    // only pending ones are added here.
                    if (followOn.record() != null) continue;
                    VisitPanelAdapter.Entry pending = new VisitPanelAdapter.Entry(VisitCollectedDataItem.of(followOn),
                            getString(R.string.follow_on_row_name_lbl, followOn.formName), FormListLabels.followOnStatus(getContext(), followOn));
                    pending.notCollected = true;
                    (owner == null ? householdSubject : owner).entries.add(pending);
                }
            }
        }

        // Only residents, the keys of byCode, are counted. The visit's nonVisitedMembers codes
        // also feed each resident's status.
        progress = VisitProgress.ofCounts(new ArrayList<>(byCode.keySet()), collectedCounts, notVisitedCounts,
                visit == null ? null : visit.nonVisitedMembers);
        for (Map.Entry<String, VisitPanelAdapter.Subject> resident : byCode.entrySet()) {
            VisitProgress.Status status = progress.statusOf(resident.getKey());
            // Both flags come from the one status, so a resident is never flagged both visited and
            // marked not visited.
            resident.getValue().visited = status == VisitProgress.Status.VISITED;
            resident.getValue().markedNotVisited = status == VisitProgress.Status.MARKED_NOT_VISITED;
        }
        // Residents can be tapped only once a visit is open and its respondent is no longer
        // pending.
        panelAdapter.setResidentsSelectable(visit != null && !RespondentRule.isPending(visit));
        panelAdapter.setFormerMembers(formerSubjects);
        // The last argument tells the adapter that no visit is open.
        panelAdapter.setData(householdSubject, residentSubjects, progress.visited(), progress.total(), visit == null);
        showVisit();
        showReminders();

        HouseholdDetailsListener listener = detailsListener();
        if (listener != null) {
            // The listener gets visited over total, then visited plus marked over the number of
            // residents.
            listener.onVisitProgressChanged(progress.visited(), progress.total(),
                    progress.visited() + progress.markedNotVisited(), residents.size());
        }
    }

    private void showVisit() {
        boolean open = visit != null;
        txtVisitTitle.setText(open ? getString(R.string.household_visit_visit_lbl, visit.code)
                : getString(R.string.household_visit_no_visit_lbl));
        // nameOf gets the visit and the member found by its respondent code, or null when there is
        // no code. An empty name shows the no-respondent label.
        String respondent = open ? RespondentRule.nameOf(visit, visit.respondentCode == null ? null
                : Queries.getMemberByCode(boxMembers, visit.respondentCode)) : "";
        txtVisitRespondent.setText(!open ? "" : respondent.isEmpty()
                ? getString(R.string.household_visit_no_respondent_lbl)
                : getString(R.string.household_visit_respondent_lbl, respondent));
        btVisitStart.setVisibility(open ? View.GONE : View.VISIBLE);
        // Uses the same rule onRespondentClicked checks, for this household and its number of
        // residents.
        btVisitRespondent.setVisibility(open && HouseholdHeadRule.respondentPickerCanOpen(household, residents.size())
                ? View.VISIBLE : View.GONE);
        btVisitFinish.setVisibility(open ? View.VISIBLE : View.GONE);
        // Needs both an open visit and a known location, the same guard
        // onLocationCorrectionClicked applies.
        btVisitLocationCorrection.setVisibility(open && location != null ? View.VISIBLE : View.GONE);
        if (!open) {
            // Forms are started only within a visit.
            selected = null;
            txtVisitFormsFor.setVisibility(View.GONE);
            formListView.setVisibility(View.GONE);
        }
        // The banner only says a possible visit still waits for its respondent.
        if (RespondentRule.isPending(visit)) {
            banner.set(R.drawable.ic_ui_list_22, getString(R.string.household_visit_pick_respondent_first_lbl), null);
        } else {
            banner.hide();
        }
    }

    /** Verbal autopsies and pregnancy visits this visit should see to. */
    private void showReminders() {
        lvVisitReminders.setVisibility(visit == null ? View.GONE : View.VISIBLE);
        // Returning here also avoids formsLoader, which needs a visit.
        if (visit == null) return;
        // One timestamp serves both the due check and the cards, so the two agree.
        Date now = new Date();
        VisitFormsLoader loader = formsLoader();
        List<Member> dueVa = loader.dueVaDeaths(now);
        Map<String, Death> deaths = new HashMap<>();
        for (Member deceased : dueVa) {
            // A deceased member with no stored death is left out of the map, and its card gets the
            // member without a death.
            Death death = deathOf(deceased);
            if (death != null) deaths.put(deceased.code, death);
        }
        List<String> mothers = new ArrayList<>();
        // Every resident's code is passed as a possible mother, and SubjectStatuses returns the
        // pregnancy reminders for them in this visit.
        for (Member member : residents) mothers.add(member.code);
        // reminders is a field, so update carries its state across refreshes within the same
        // visit.
        reminders.update(VisitReminders.cards(dueVa, deaths, residents,
                SubjectStatuses.get().pregnancyReminders(mothers, visit.code), now));
        remindersAdapter.setData(reminders);
    }

    /** The forms this visit offers; a respondent picked opens those that need one. */
    private VisitFormsLoader formsLoader() {
        // Built again on each call and needs a non-null visit. The last flag is true only once a
        // respondent code is set.
        return new VisitFormsLoader(household, visit, Bootstrap.getCurrentUser(), !StringUtil.isBlank(visit.respondentCode));
    }

    private HouseholdDetailsListener detailsListener() {
        // Null when the host activity does not implement the listener. Every caller checks for
        // null.
        return getActivity() instanceof HouseholdDetailsListener ? (HouseholdDetailsListener) getActivity() : null;
    }

    private void notifyDetails() {
        HouseholdDetailsListener listener = detailsListener();
        if (listener != null) listener.updateHouseholdDetails();
    }

    /* Opening the visit */

    private void onStartVisitClicked() {
        if (household == null) return;
        Round round = Rounds.today(boxRounds);
        // Outside its round the visit still opens once the collector confirms.
        if (round == null || VisitRoundCheck.outside(new Date(), round, TimeZone.getDefault())) {
            DialogFactory.createMessageYN(getContext(), getString(R.string.household_visit_new_visit_bt_lbl),
                    getString(R.string.household_visit_outside_round_lbl), new DialogFactory.OnYesNoClickListener() {
                        @Override
                        public void onYesClicked() {
                            openVisit(round);
                        }

                        @Override
                        public void onNoClicked() {
                        }
                    }).show();
            return;
        }
        openVisit(round);
    }

    private void openVisit(Round round) {
        // Without a round there is no round visit to look up.
        Visit roundVisit = round == null ? null : roundVisitOf(round.roundNumber);
        // lastVisitByHousehold, keyed by household code, picks this household's latest visit from
        // all of its visits.
        Visit last = HouseholdVisitStatus.lastVisitByHousehold(
                boxVisits.query(Visit_.householdCode.equal(household.code)).build().find()).get(household.code);

        // A visit made on this tablet and left open is taken up again first.
        if (RoundVisit.onReopenLast(last, roundVisit) == RoundVisit.Reopening.LAST_VISIT && HouseholdVisitStatus.isOpen(last)
                && !RoundVisit.isNotPossible(last)) {
            reopen(last);
            return;
        }
        // The second argument says whether the round visit already has a saved form. RoundVisit
        // then chooses whether to reopen that visit, edit its saved form, start a new form
        // carrying the attempt of a downloaded visit, or start a fresh form.
        switch (RoundVisit.onCreateVisit(roundVisit, RoundVisit.savedFormOf(roundVisit) != null)) {
            case VISIT_SCREEN:
                reopen(roundVisit);
                break;
            case SAVED_FORM:
                collectVisit(FormUtil.Mode.EDIT, roundVisit, null);
                break;
            case FORM_ON_DOWNLOADED_VISIT:
                collectVisit(FormUtil.Mode.CREATE, null, RoundVisit.attemptOf(roundVisit));
                break;
            default:
                collectVisit(FormUtil.Mode.CREATE, null, null);
                break;
        }
    }

    private Visit roundVisitOf(int roundNumber) {
        // Finds this household's first visit in the given round number.
        return boxVisits.query(Visit_.householdCode.equal(household.code).and(Visit_.roundNumber.equal(roundNumber)))
                .build().findFirst();
    }

    /** The visit is open again; finishing it later sends it again. */
    private void reopen(Visit roundVisit) {
        // The visit is stored as unfinished again before it becomes the panel's visit.
        roundVisit.finished = false;
        boxVisits.put(roundVisit);
        visit = roundVisit;
        refresh();
        notifyDetails();
        // A reopened visit that still lacks its respondent goes straight to the picker.
        if (RespondentRule.isPending(visit)) onRespondentClicked();
    }

    private void collectVisit(FormUtil.Mode mode, Visit existing, RoundVisit.Attempt attempt) {
        VisitFormUtil util = VisitFormUtil.newInstance(mode, this, getContext(), household, existing,
                new FormUtilListener<Visit>() {
                    @Override
                    public void onNewEntityCreated(Visit created, Map<String, Object> formJsonData) {
                        // A not-possible attempt of the round is kept on the visit that followed it.
                        if (RoundVisit.keepFirstAttempt(created, attempt, created.visitDate)) {
                            // The created visit is stored again only when keepFirstAttempt changed
                            // it.
                            boxVisits.put(created);
                        }
                        onVisitSaved(created);
                    }

                    @Override
                    public void onEntityEdited(Visit edited, Map<String, Object> formJsonData) {
                        onVisitSaved(edited);
                    }

                    @Override
                    public void onFormCancelled() {
                    }
                });
        util.collect();
    }

    private void onVisitSaved(Visit saved) {
        // reload sets visit to the stored open visit before the checks below read it.
        reload();
        notifyDetails();
        // A not-possible visit skips the GPS and respondent steps, and the activity is told that
        // the visit closed.
        if (RoundVisit.isNotPossible(saved)) {
            HouseholdDetailsListener listener = detailsListener();
            if (listener != null) listener.onVisitClosedNotPossible(saved);
            return;
        }
        // A position far from the household, or a weak fix, is explained before going on.
        VisitGpsCheck.Outcome outcome = VisitGpsCheck.check(location, saved.gpsLatitude, saved.gpsLongitude,
                saved.gpsAccuracy, VisitGpsCheck.DEFAULT_RADIUS_METRES);
        // Asked only once: a visit that already has a distance reason skips the dialog.
        if (outcome.warns() && StringUtil.isBlank(saved.gpsDistanceReason)) {
            VisitGpsWarningDialog.show(getContext(), outcome, saved.gpsAccuracy, VisitGpsCheck.DEFAULT_RADIUS_METRES, reason -> {
                // A null reason stores nothing. The reason reaches the box only if the form file
                // update succeeds.
                if (reason != null && visit != null) {
                    visit.gpsDistanceReason = reason;
                    if (updateVisitFile(Collections.singletonMap("gpsDistanceReason", reason))) boxVisits.put(visit);
                }
                // The respondent picker opens only after the GPS dialog returns, so the two
                // dialogs come one after the other.
                if (RespondentRule.isPending(visit)) onRespondentClicked();
            });
            return;
        }
        if (RespondentRule.isPending(visit)) onRespondentClicked();
    }

    /* The respondent */

    private void onRespondentClicked() {
        if (visit == null) return;
        // When the rule allows no picker, the collector gets a message instead of the dialog.
        if (!HouseholdHeadRule.respondentPickerCanOpen(household, residents.size())) {
            DialogFactory.createMessageInfo(getContext(), getString(R.string.household_visit_respondent_bt_lbl),
                    getString(R.string.household_visit_no_members_for_respondent_lbl)).show();
            return;
        }
        // The picker is limited to members of at least DEFAULT_MINIMUM_AGE.
        RespondentSelectorDialog dialog = RespondentSelectorDialog.newInstance(getParentFragmentManager(), null,
                household, RespondentRule.DEFAULT_MINIMUM_AGE, new RespondentSelectorDialog.Listener() {
                    @Override
                    public void onSelectedMember(Member member) {
                        onRespondentSelected(member);
                    }

                    @Override
                    public void onCanceled() {
                    }
                });
        // A respondent missing from the list can be enumerated first, through registerRespondent.
        dialog.setOnRespondentNotRegistered(v -> registerRespondent());
        // The nobody-answers choice is added only when RespondentRule allows it for this visit.
        if (RespondentRule.canCloseAsNobodyAnswers(visit)) {
            dialog.setOnVisitNotPossible(R.string.household_visit_nobody_answers_bt_lbl, v -> closeAsNobodyAnswers());
        }
        dialog.show();
    }

    private void onRespondentSelected(Member member) {
        boolean resident = false;
        // True only if the chosen member's code matches a current resident; anyone else is
        // recorded as not living in the household.
        for (Member m : residents) resident |= m.code.equals(member.code);
        visit.respondentCode = member.code;
        visit.nameRespondent = member.name;
        visit.residentInhh = resident;
        // The form file is written first. If that fails, nothing is stored and the visit is not
        // marked to be sent again.
        if (!updateVisitFile(RespondentRule.savedColumns(member.code, member.name, resident, null))) return;
        boxVisits.put(visit);
        // Once the visit changes, its accepted record is owed to the server again.
        sendVisitAgain();
        refresh();
    }

    /** A respondent not registered yet is enumerated first, and answers once old enough. */
    private void registerRespondent() {
        MemberEnumerationFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, null,
                new FormUtilListener<Member>() {
                    @Override
                    public void onNewEntityCreated(Member created, Map<String, Object> formJsonData) {
                        reload();
                        notifyDetails();
                        // A newly enumerated member below the minimum age stays registered but is
                        // not made respondent, and the collector is told why.
                        if (RespondentRule.isOldEnough(created, RespondentRule.DEFAULT_MINIMUM_AGE)) {
                            onRespondentSelected(created);
                        } else {
                            DialogFactory.createMessageInfo(getContext(), getString(R.string.household_visit_respondent_bt_lbl),
                                    getString(R.string.household_visit_respondent_too_young_lbl, created.name,
                                            RespondentRule.DEFAULT_MINIMUM_AGE)).show();
                        }
                    }

                    @Override
                    public void onEntityEdited(Member edited, Map<String, Object> formJsonData) {
                    }

                    @Override
                    public void onFormCancelled() {
                    }
                }).collect();
    }

    /** A new household where nobody answers: the visit closes as not possible. */
    private void closeAsNobodyAnswers() {
        // The visit is marked in memory, its file is written, and it is stored. It then closes
        // with no reason and no members not seen.
        RespondentRule.closeAsNobodyAnswers(visit);
        if (!updateVisitFile(RespondentRule.nobodyAnswersColumns())) return;
        boxVisits.put(visit);
        // Kept aside because closeVisit reloads, which can replace or clear the visit field.
        Visit closed = visit;
        // The activity is told only if the close succeeded.
        if (closeVisit(null, Collections.emptyList())) {
            HouseholdDetailsListener listener = detailsListener();
            if (listener != null) listener.onVisitClosedNotPossible(closed);
        }
    }

    /* Finishing the visit */

    private void onFinishVisitClicked() {
        if (visit == null) return;
        // Forms saved since the panel was drawn count towards who was seen.
        refresh();
        List<CoreFormDraft> drafts = CoreFormDrafts.forVisit(visit);
        if (!CoreFormDrafts.allowFinishVisit(drafts)) {
            // The paused forms are named; discarding them lets the visit finish.
            DialogFactory.createMessageYN(getContext(), getString(R.string.household_visit_finish_title_lbl),
                    getString(R.string.household_visit_finish_drafts_lbl, CoreFormDraftLabels.list(getContext(), drafts)),
                    getString(R.string.household_visit_discard_drafts_bt_lbl), getString(android.R.string.cancel),
                    new DialogFactory.OnYesNoClickListener() {
                        @Override
                        public void onYesClicked() {
                            // After discarding, the whole check runs again from the start, so
                            // every later gate still applies.
                            CoreFormDraftLabels.discardAll(getContext(), drafts);
                            onFinishVisitClicked();
                        }

                        @Override
                        public void onNoClicked() {
                        }
                    }).show();
            return;
        }
        // The gates run in a fixed order: paused forms, required follow-ons, required forms, head,
        // respondent, then members not seen. The first one that fails stops the finish with its
        // message.
        List<String> followOns = requiredFollowOnsPending();
        if (!followOns.isEmpty()) {
            // A required follow-on is collected from its parent's row on the panel first.
            message(getString(R.string.household_visit_finish_follow_ons_lbl, String.join(", ", followOns)));
            return;
        }
        List<String> required = requiredFormsOwed();
        if (!required.isEmpty()) {
            message(getString(R.string.household_visit_finish_required_forms_lbl, String.join("\n", required)));
            return;
        }
        HouseholdHeadRule.Missing head = HouseholdHeadRule.atFinish(household, residents.size());
        if (head != HouseholdHeadRule.Missing.NONE) {
            message(getString(head == HouseholdHeadRule.Missing.HEAD ? R.string.household_visit_finish_no_head_lbl
                    : R.string.household_visit_finish_no_proxy_head_lbl));
            return;
        }
        if (RespondentRule.isPending(visit)) {
            message(getString(R.string.household_visit_pick_respondent_first_lbl));
            return;
        }
        // When members not seen are not to be asked about, the visit closes at once with no
        // reason.
        if (!MembersNotSeen.asksAtFinish(MembersNotSeen.isEnabled(getContext()), progress)) {
            closeVisit(null, Collections.emptyList());
            return;
        }
        // The codes of residents still to be recorded as not visited.
        List<String> codes = progress.toRecordNotVisited();
        // Recording them needs downloaded form definitions. If any is unavailable, the visit stays
        // open and the collector is told which.
        CoreFormDefinitions.Availability unavailable = NotVisitedAtFinish.unavailable(codes, CoreFormDefinitions.downloaded());
        if (unavailable != null) {
            message(CoreFormDefinitions.message(getContext(), unavailable));
            return;
        }
        List<Member> notSeen = new ArrayList<>();
        // Keeps the residents' order, so names in the dialog follow the panel.
        for (Member member : residents) if (codes.contains(member.code)) notSeen.add(member);
        askWhyNotSeen(notSeen);
    }

    /** The names of the required follow-ons this visit's module records still wait for. */
    private List<String> requiredFollowOnsPending() {
        List<FollowOnState> states = new ArrayList<>();
        for (AddOnCollectedData record : boxAddOnCollectedData.query(AddOnCollectedData_.visitCode.equal(visit.code)).build().find()) {
            if (VisitPanelAddOns.isListed(record)) states.addAll(FollowOnStore.statesOf(record));
        }
        List<String> names = new ArrayList<>();
        // Only the states FollowOns says block finishing are named.
        for (FollowOnState state : FollowOns.blockingFinishVisit(states)) names.add(state.formName);
        return names;
    }

    /**
     * The forms required on every visit still owed by the household and the residents seen; a
     * resident not seen is recorded as such at the finish instead.
     */
    private List<String> requiredFormsOwed() {
        VisitFormsLoader loader = formsLoader();
        List<Member> seen = new ArrayList<>();
        // Only residents with status VISITED count as seen. Everyone else is handled at the finish
        // as not seen.
        for (Member member : residents) if (progress.statusOf(member.code) == VisitProgress.Status.VISITED) seen.add(member);
        List<String> names = new ArrayList<>();
        for (AddOnVisitRequirements.Outstanding owed : AddOnVisitRequirements.outstanding(loader.forms(), loader.household(), seen)) {
            names.add(owed.describe());
        }
        return names;
    }

    private void askWhyNotSeen(List<Member> notSeen) {
        List<IncompleteVisitReason> reasons = IncompleteVisitRecords.reasonsForAll();
        String[] labels = new String[reasons.size()];
        // Labels are built in the same order as reasons, so the picked index maps straight back to
        // its reason.
        for (int i = 0; i < labels.length; i++) labels[i] = reasonLabel(getContext(), reasons.get(i));
        List<String> names = new ArrayList<>();
        for (Member member : notSeen) names.add(member.name);
        // The picked reason is recorded for every member not seen, and then the visit closes.
        ListPickerDialog.single(requireContext(), R.string.household_visit_not_seen_title_lbl, labels,
                which -> closeVisit(reasons.get(which), notSeen))
                .setMessage(getString(R.string.household_visit_not_seen_msg_lbl, notSeen.size(), String.join(", ", names)))
                .show();
    }

    static String reasonLabel(Context context, IncompleteVisitReason reason) {
        switch (reason) {
            case NOT_AT_HOME: return context.getString(R.string.incomplete_visit_reason_not_at_home_lbl);
            case REFUSED: return context.getString(R.string.incomplete_visit_reason_refused_lbl);
            // A reason with no label here shows its code.
            default: return reason.code;
        }
    }

    /**
     * Records the members not seen (when there is a reason), writes the end of the visit and
     * queues it to be sent.
     */
    private boolean closeVisit(IncompleteVisitReason reason, List<Member> notSeen) {
        // Captured so every step below works on the same visit, even after a reload replaces the
        // field.
        final Visit closing = visit;
        // VisitClosing.save runs the steps below and receives the reason code, or null when there
        // is none.
        boolean closed = VisitClosing.save(new VisitClosing.SavedVisitForm() {
            @Override
            public boolean recordNotVisited() {
                return NotVisitedAtFinish.record(getContext(), closing, household, notSeen, reason);
            }

            @Override
            public boolean markNotVisited(String notVisitedReason) {
                LinkedHashSet<String> codes = new LinkedHashSet<>();
                // Codes already marked come first and new ones follow, and the set drops
                // duplicates. For example, existing {A} with notSeen B and A gives {A, B}, written
                // as "A B".
                if (closing.nonVisitedMembers != null) codes.addAll(closing.nonVisitedMembers);
                for (Member member : notSeen) codes.add(member.code);
                closing.nonVisitedMembers = codes;
                // Stored in the box before the file is written, so the box keeps the marks even if
                // the file write fails.
                boxVisits.put(closing);
                Map<String, String> writes = new HashMap<>();
                writes.put("nonVisitedMembers", String.join(" ", codes));
                writes.put("nonVisitedReason", notVisitedReason);
                return updateVisitFile(writes);
            }

            @Override
            public boolean writeEndTimestamp() {
                // The visit is stored as finished before the end time goes into its file.
                closing.finished = true;
                boxVisits.put(closing);
                // The end time is written as yyyy-MM-dd HH:mm:ss, and the US locale keeps the
                // digits ASCII.
                return updateVisitFile(Collections.singletonMap("end", new java.text.SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new Date())));
            }

            @Override
            public void uploadAgain() {
                sendVisitAgain();
            }
        }, reason == null ? null : reason.code);
        // A failure is reported, but the panel still reloads from whatever was stored.
        if (!closed) {
            message(getString(R.string.household_visit_finish_failed_lbl));
        }
        reload();
        notifyDetails();
        return closed;
    }

    /** An accepted visit record is owed to the server again once the visit changed. */
    private void sendVisitAgain() {
        // The visit's own core record, found by entity type VISIT and the visit's id.
        CoreCollectedData record = boxCoreCollectedData.query(CoreCollectedData_.formEntity.equal(CoreFormEntity.VISIT.code)
                .and(CoreCollectedData_.formEntityId.equal(visit.id))).build().findFirst();
        // Stored only when owedAgain reports that the record must go to the server again.
        if (VisitClosing.owedAgain(record)) boxCoreCollectedData.put(record);
    }

    /** Writes answers into the visit's saved form; a visit without one has nothing to write. */
    private boolean updateVisitFile(Map<String, String> writes) {
        String file = RoundVisit.savedFormOf(visit);
        // A visit with no saved form file has nothing to write, which counts as success.
        if (file == null) return true;
        HForm form = CoreFormDefinitions.open(CoreFormDefinitions.VISIT, CoreFormDefinitions.downloaded());
        // Fails when the visit form definition is not downloaded or the update itself fails.
        return form != null && new XmlDataUpdater(form, file).updateValues(writes);
    }

    /* The location */

    private void onLocationCorrectionClicked() {
        if (location == null || visit == null) return;
        new LocationFlows(this).correctInVisit(location, visit, null, new HouseholdVisitFragment$$ExternalSyntheticLambda17(this));
    }

    /** The location was corrected within this visit: the panel shows the corrected one. */
    void _lambda$onLocationCorrectionClicked$13$org_zendazo_hds_explorer_fragment_household_details_HouseholdVisitFragment(Location corrected) {
        location = corrected;
        reload();
        notifyDetails();
    }

    /* The panel */

    /** The forms offered to the household or the resident picked on the panel. */
    @Override
    public void onSubjectClicked(VisitPanelAdapter.Subject subject) {
        if (visit == null) return;
        selected = subject;
        // The tapped subject is highlighted by its key.
        panelAdapter.setSelectedKey(subject.key());
        VisitFormsLoader loader = formsLoader();
        // The household gets its own forms. A resident gets theirs, including the forms that
        // follow-up lists still ask of them.
        List<VisitForms.Entry> entries = subject.isHousehold() ? loader.formsForHousehold()
                : loader.formsFor(subject.member, FollowUpEntries.askedForms(followUpDues(subject.member)));
        FormListLabels labels = new FormListLabels(getContext(), null);
        txtVisitFormsFor.setText(getString(R.string.household_visit_forms_for_lbl,
                subject.isHousehold() ? household.name : subject.member.name));
        txtVisitFormsFor.setVisibility(View.VISIBLE);
        formListView.setVisibility(View.VISIBLE);
        formList.reset();
        // Tiles with a paused form for this subject are outlined.
        formList.setOutlined(pausedTiles(subject));
        formList.setSource(options -> FormList.rows(entries, options, labels, null));
    }

    /** The tiles whose form was left unfinished in this visit for the subject; tapping one goes on with it. */
    private Set<CoreTile> pausedTiles(VisitPanelAdapter.Subject subject) {
        Set<CoreTile> tiles = new HashSet<>();
        for (CoreFormDraft draft : CoreFormDrafts.forVisit(visit)) {
            CoreTile tile = CoreTiles.of(CoreFormEntity.getFrom(draft.formId));
            // For the household every paused tile is outlined. For a resident, only drafts whose
            // subject code is theirs count.
            if (tile != null && (subject.isHousehold() || subject.member.code.equals(draft.subjectCode))) tiles.add(tile);
        }
        return tiles;
    }

    /** A core tile starts its form for the picked subject; a module form is collected for it. */
    private void onFormRowClicked(FormListRow row) {
        // Forms start only within an open visit and for a tapped subject.
        if (visit == null || selected == null) return;
        Member member = selected.member;
        // A row with no tile is a module form. A row with no form either does nothing.
        if (row.tile() == null) {
            if (row.form() != null) collectModuleForm(row, member);
            return;
        }
        switch (row.tile()) {
            case MEMBER_UPDATE:
                MemberUpdateFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, member, null,
                        refreshAfter()).collect();
                break;
            case MEMBER_CORRECTION:
                MemberCorrectionFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, member, null,
                        refreshAfter()).collect();
                break;
            case HOUSEHOLD_CORRECTION:
                HouseholdCorrectionFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, null,
                        refreshAfter()).collect();
                break;
            case HOUSEHOLD_RELOCATION:
                HouseholdRelocationFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, null,
                        refreshAfter()).collect();
                break;
            case LOCATION_CORRECTION:
                onLocationCorrectionClicked();
                break;
            case MEMBER_ENUMERATION:
                MemberEnumerationFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, null,
                        refreshAfter()).collect();
                break;
            case EXTERNAL_INMIGRATION:
                ExternalInMigrationFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, null,
                        refreshAfter()).collect();
                break;
            case INMIGRATION:
                onInternalInMigrationClicked();
                break;
            case CHANGE_HEAD:
                ChangeHeadFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, null,
                        refreshAfter()).collect();
                break;
            case CHANGE_PROXY_HEAD:
                ChangeProxyHeadFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, null,
                        refreshAfter()).collect();
                break;
            case INCOMPLETE_VISIT:
                IncompleteVisitFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, member, null,
                        refreshAfter()).collect();
                break;
            case PREGNANCY_REGISTRATION:
                PregnancyRegistrationFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, member,
                        null, refreshAfter()).collect();
                break;
            case PREGNANCY_VISIT:
                PregnancyVisitFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, member, null,
                        refreshAfter()).collect();
                break;
            case PREGNANCY_OUTCOME:
                PregnancyOutcomeFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, member, null,
                        refreshAfter()).collect();
                break;
            case OUTMIGRATION:
                OutmigrationFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, member, null,
                        refreshAfter()).collect();
                break;
            case DEATH:
                DeathFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, member, null,
                        refreshAfter()).collect();
                break;
            case MARITAL_RELATIONSHIP:
                MaritalRelationshipFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), visit, household, member,
                        null, refreshAfter()).collect();
                break;
            case CHANGE_REGION_HEAD:
                // Offered only where the household's area is on the tablet (VisitFormsLoader.context).
                ChangeRegionHeadFormUtil.newInstance(FormUtil.Mode.CREATE, this, getContext(), ObjectBoxDatabase.get()
                        .boxFor(Region.class).query(Region_.code.equal(household.region)).build().findFirst(), visit,
                        household, null, refreshAfter()).collect();
                break;
            case SES:
                // SES is collected as a module form about the household, with no member.
                collectModuleForm(row, null);
                break;
            case VERBAL_AUTOPSY:
                // The interview is about the household's newest death still waiting for one.
                List<Member> pending = formsLoader().pendingVaDeaths();
                // With no pending death the form opens without a deceased.
                collectModuleForm(row, member, pending.isEmpty() ? null : pending.get(0));
                break;
            default:
                break;
        }
    }

    /** The member moving in lives in another household of the site, so it is picked first. */
    private void onInternalInMigrationClicked() {
        MemberPickerDialog.forInternalInMigrant(getContext(), getChildFragmentManager(),
                getString(R.string.core_entity_inmigration_lbl), household, new MemberPickerDialog.Listener() {
                    @Override
                    public void onSelectedMember(Member moving) {
                        // Named explicitly, because inside the anonymous listener this refers to
                        // the listener.
                        InternalInMigrationFormUtil.newInstance(FormUtil.Mode.CREATE, HouseholdVisitFragment.this,
                                getContext(), visit, household, moving, null, refreshAfter()).collect();
                    }

                    @Override
                    public void onCanceled() {
                    }
                }).show();
    }

    private void collectModuleForm(FormListRow row, Member member) {
        collectModuleForm(row, member, null);
    }

    /** A module form about the member; a verbal autopsy is also about the deceased. */
    private void collectModuleForm(FormListRow row, Member member, Member deceased) {
        AddOnFormUtil util = new AddOnFormUtil(this, getContext(), row.form(), member, visit, household, Bootstrap.getCurrentUser(),
                new AddOnFormUtil.Listener() {
                    @Override
                    public void onObservationCollected(AddOnCollectedData record) {
                        reload();
                    }

                    @Override
                    public void onObservationCancelled() {
                    }

                    @Override
                    public void onObservationError(String error) {
                        message(error);
                    }
                });
        // The death may be null when no death is stored for the deceased.
        if (deceased != null) util.setDeceased(deceased, deathOf(deceased));
        // A form a follow-up list asks of the member is filed under the list's row, so the list counts it.
        FollowUpEntries.Due due = member == null ? null : FollowUpEntries.asking(followUpDues(member), row.form().formId);
        if (due != null) util.setTrackingSubject(due.entry);
        util.collect();
    }

    /** The member's rows of the follow-up lists the worker's modules show that still ask for forms. */
    private List<FollowUpEntries.Due> followUpDues(Member member) {
        return SubjectStatuses.get().followUpDues(household.code, member.code,
                Bootstrap.getCurrentUser() == null ? null : Bootstrap.getCurrentUser().getSelectedModules());
    }

    private static Death deathOf(Member deceased) {
        // The first death stored for the member's code, or null.
        return ObjectBoxDatabase.get().boxFor(Death.class).query(Death_.memberCode.equal(deceased.code)).build().findFirst();
    }

    /** A form saved from the panel is shown under its subject at once. */
    private <T> FormUtilListener<T> refreshAfter() {
        return new FormUtilListener<T>() {
            @Override
            public void onNewEntityCreated(T entity, Map<String, Object> formJsonData) {
                reload();
                notifyDetails();
            }

            @Override
            public void onEntityEdited(T entity, Map<String, Object> formJsonData) {
                reload();
                notifyDetails();
            }

            @Override
            public void onFormCancelled() {
            }
        };
    }

    /** A long press on a mother opens her latest pregnancy's panel. */
    @Override
    public void onSubjectLongClicked(VisitPanelAdapter.Subject subject) {
        // The newest registration is chosen from all of this member's registrations. The household
        // row has no member, so it falls back to a plain click.
        PregnancyRegistration pregnancy = subject.member == null ? null : OpenPregnancies.newestByMother(
                ObjectBoxDatabase.get().boxFor(PregnancyRegistration.class)
                        .query(PregnancyRegistration_.motherCode.equal(subject.member.code)).build().find())
                .get(subject.member.code);
        if (pregnancy == null) {
            onSubjectClicked(subject);
            return;
        }
        Member mother = subject.member;
        // A one-element array lets the listener, built before the panel exists, reach the panel
        // once it is assigned.
        PregnancySurveillanceDialog[] panel = new PregnancySurveillanceDialog[1];
        panel[0] = PregnancySurveillanceDialog.newInstance(getChildFragmentManager(), mother, household, visit, pregnancy,
                new PregnancySurveillanceDialog.Listener() {
                    @Override
                    public void onAddPregnancyVisit(PregnancyRegistration registration, PregnancyVisitType visitType) {
                        // Recording from the pregnancy panel needs an open visit.
                        if (noVisitForPanel()) return;
                        PregnancyVisitFormUtil.newInstance(FormUtil.Mode.CREATE, HouseholdVisitFragment.this, getContext(),
                                visit, household, mother, null, afterPanel(panel[0]::afterCreatingPregnancyVisit)).collect();
                    }

                    @Override
                    public void onViewCollectedPregnancyVisit(PregnancyVisit pregnancyVisit) {
                        // The panel opens this only once the visit's record is known on the tablet.
                        CoreRecordOpener.open(HouseholdVisitFragment.this, boxCoreCollectedData.query(CoreCollectedData_.collectedId
                                .equal(pregnancyVisit.collectedId)).build().findFirst(), HouseholdVisitFragment.this::reload);
                    }

                    @Override
                    public void onViewMemberDetails(Member member) {
                        startActivity(new android.content.Intent(getContext(), org.zendazo.hds.explorer.main.MemberDetailsActivity.class)
                                .putExtra(org.zendazo.hds.explorer.main.MemberDetailsActivity.EXTRA_MEMBER, member.id));
                    }

                    @Override
                    public void onAddBirthRegistration(PregnancyRegistration registration) {
                        if (noVisitForPanel()) return;
                        PregnancyOutcomeFormUtil.newInstance(FormUtil.Mode.CREATE, HouseholdVisitFragment.this, getContext(),
                                visit, household, mother, null, afterPanel(panel[0]::afterCreatingBirthRegistration)).collect();
                    }

                    @Override
                    public void onCanceled() {
                    }
                });
        panel[0].show();
    }

    /** The pregnancy panel records only within an open visit; without one the worker is told so. */
    private boolean noVisitForPanel() {
        if (visit != null) return false;
        DialogFactory.createMessageInfo(getContext(), R.string.pregnancy_panel_title, R.string.pregnancy_panel_no_visit_lbl).show();
        return true;
    }

    /** A form saved from the pregnancy panel redraws the panel and the visit. */
    private <T> FormUtilListener<T> afterPanel(Runnable redrawPanel) {
        return new FormUtilListener<T>() {
            @Override
            public void onNewEntityCreated(T entity, Map<String, Object> formJsonData) {
                // The pregnancy panel is redrawn first, then the visit panel reloads.
                redrawPanel.run();
                reload();
            }

            @Override
            public void onEntityEdited(T entity, Map<String, Object> formJsonData) {
                redrawPanel.run();
                reload();
            }

            @Override
            public void onFormCancelled() {
            }
        };
    }

    @Override
    public void onItemClicked(VisitPanelAdapter.Entry entry) {
        VisitCollectedDataItem item = entry.item;
        // A saved record reopens for review; the panel is redrawn once it closes.
        if (item.core != null) {
            // Each kind of row opens its own way, and the panel reloads when the viewer closes.
            CoreRecordOpener.open(this, item.core, this::reload);
        } else if (item.addOn != null) {
            AddOnObservationViewer.open(this, item.addOn, this::reload);
        } else if (item.followOn != null && item.followOn.parent != null) {
            AddOnObservationViewer.collectFollowOn(this, item.followOn.parent, item.followOn.formId, this::reload);
        }
    }

    @Override
    public void onItemLongClicked(VisitPanelAdapter.Entry entry) {
        // A core record not sent yet can be deleted, which undoes what it changed; other rows open.
        CoreCollectedData core = entry.item.core;
        // Only a core record is offered for deletion. When confirmDelete returns false the row
        // opens as on a tap, and after a deletion the panel and details reload.
        if (core == null || !new CoreCollectedDataDeletionUtil(getContext()).confirmDelete(core, () -> {
            reload();
            notifyDetails();
        })) {
            onItemClicked(entry);
        }
    }

    private void message(String text) {
        // Every message from this panel uses the finish title.
        DialogFactory.createMessageInfo(getContext(), getString(R.string.household_visit_finish_title_lbl), text).show();
    }
}
