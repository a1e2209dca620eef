/*
 * Shows a full-screen panel for one pregnancy registration of a mother. It reads the registration,
 * its visits, its outcome and the outcome's children from ObjectBox and fills a summary header, a
 * visits tab and an outcomes tab. The constructor opens the boxes and loads the visit limits and
 * schedules from application parameters. `newInstance` then injects the mother, registration and
 * listener before the dialog is shown. `displayData` drives each refresh: it picks labels by
 * pregnancy status, rebuilds both visit sections, the outcome view and the next-visit hint, and
 * toggles the pinned birth action. Any data entry is handed to the `Listener`, and the host calls
 * `reloadData` or the `after…` methods once it has saved something.
 */
package org.zendazo.hds.explorer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import io.objectbox.Box;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mz.betainteractive.utilities.DateUtil;
import mz.betainteractive.utilities.GeneralUtil;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.adapter.PregnancyVisitAdapter;
import org.zendazo.hds.explorer.data.status.PregnancyVisitSections;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.ApplicationParam_;
import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.CoreCollectedData_;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.PregnancyChild;
import org.zendazo.hds.explorer.model.PregnancyChild_;
import org.zendazo.hds.explorer.model.PregnancyOutcome;
import org.zendazo.hds.explorer.model.PregnancyOutcome_;
import org.zendazo.hds.explorer.model.PregnancyRegistration;
import org.zendazo.hds.explorer.model.PregnancyVisit;
import org.zendazo.hds.explorer.model.PregnancyVisit_;
import org.zendazo.hds.explorer.model.Visit;
import org.zendazo.hds.explorer.model.enums.PregnancyOutcomeType;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;
import org.zendazo.hds.explorer.widget.Badges;
import org.zendazo.hds.explorer.widget.RecyclerListView;
import org.zendazo.hds.explorer.widget.SectionHeader;

/**
 * A dialog fragment whose state comes from `newInstance` field assignments rather than arguments,
 * so it only works when built through that factory and shown with `show()`.
 */
public class PregnancySurveillanceDialog extends DialogFragment {


    /**
     * Callbacks through which the panel hands every action back to the host: recording a visit,
     * opening a stored visit, opening a child member and registering a birth. The panel itself
     * never writes data.
     */
    public interface Listener {
        void onAddPregnancyVisit(PregnancyRegistration pregnancyRegistration, PregnancyVisitType visitType);
        void onViewCollectedPregnancyVisit(PregnancyVisit pregnancyVisit);
        void onViewMemberDetails(Member member);
        void onAddBirthRegistration(PregnancyRegistration pregnancyRegistration);
        void onCanceled();
    }

    /**
     * Set only by `newInstance`; `mother` and `pregnancyRegistration` are dereferenced during
     * display, and a null registration makes the dialog dismiss itself.
     */
    private Member mother;
    private Household household;
    private Visit currentVisit;
    private PregnancyRegistration pregnancyRegistration;

    /**
     * Kept so `show()` can display the dialog without the caller passing a manager again.
     */
    private FragmentManager fragmentManager;

    private TextView txtDialogTitle;
    private TextView txtDialogSubtitle;
    private TextView txtMotherName;
    private TextView txtPregnancyCode;
    private TextView txtPregnancyStatus;
    private TextView txtLMPDate;
    private TextView txtGestWeeks;
    private TextView lblGestWeeks;
    private TextView lblEDD;
    private TextView txtEDDDate;
    private TextView txtNextVisit;
    private TextView txtNextVisitBadge;
    private TextView txtComplicationWarning;
    private TabLayout tabLayout;
    private View layoutVisitsTab;
    private View layoutOutcomesTab;
    private LinearLayout layoutVisitSections;
    private View sectionAntepartum;
    private View sectionPostpartum;
    private TextView txtOutcomeDetails;
    private RecyclerListView lvPregnancyChildren;
    private Button btRegisterBirth;
    private Button btDialogClose;
    private Button btPanelBack;

    /**
     * May be null; every callback site checks it before calling.
     */
    private Listener listener;

    private Toolbar appBar;

    private Box<CoreCollectedData> boxCoreCollectedData;
    private Box<PregnancyRegistration> boxPregnancyRegistrations;
    private Box<PregnancyOutcome> boxPregnancyOutcomes;
    private Box<PregnancyChild> boxPregnancyChilds;
    private Box<PregnancyVisit> boxPregnancyVisits;
    private Box<Member> boxMembers;
    private Box<ApplicationParam> boxAppParams;

    private DateUtil dateUtil;

    /**
     * Remembered expanded state of each visit section. Header clicks update these flags, and every
     * reload passes them back to `showVisitSection`, so a rebuild keeps what the user collapsed.
     */
    private boolean antepartumOpen = true;
    private boolean postpartumOpen = true;

    /**
     * Defaults, replaced in `loadParameters` when the matching parameter exists and parses as an
     * integer.
     */
    private int maxAntepartumVisits = 8;
    private int maxPostpartumVisits = 4;

    /**
     * Antepartum entries are gestational weeks counted from the LMP date; postpartum entries are
     * days counted from the outcome date. In both lists the entry at index n is the target for the
     * visit after n recorded visits.
     */
    private List<Integer> antepartumSchedule = new ArrayList<>();
    private List<Integer> postpartumSchedule = new ArrayList<>();

    /**
     * Queries the database during construction, so the ObjectBox store and `Bootstrap` must be
     * ready before any instance is created.
     */
    public PregnancySurveillanceDialog(){
        super();

        initBoxes();
        this.dateUtil = Bootstrap.getDateUtil();

        loadParameters();
    }

    /**
     * Builds the dialog and assigns its state directly; none of it is saved in the fragment
     * arguments.
     */
    public static PregnancySurveillanceDialog newInstance(FragmentManager fm, Member currentMember, Household household, Visit currentVisit, PregnancyRegistration pregnancyRegistration, Listener listener) {
        PregnancySurveillanceDialog fragment = new PregnancySurveillanceDialog();
        fragment.fragmentManager = fm;

        fragment.mother = currentMember;
        fragment.household = household;
        fragment.currentVisit = currentVisit;
        fragment.pregnancyRegistration = pregnancyRegistration;
        fragment.listener = listener;
        return fragment;
    }

    private void initBoxes() {
        this.boxCoreCollectedData = ObjectBoxDatabase.get().boxFor(CoreCollectedData.class);
        this.boxPregnancyRegistrations = ObjectBoxDatabase.get().boxFor(PregnancyRegistration.class);
        this.boxPregnancyVisits = ObjectBoxDatabase.get().boxFor(PregnancyVisit.class);
        this.boxPregnancyOutcomes = ObjectBoxDatabase.get().boxFor(PregnancyOutcome.class);
        this.boxPregnancyChilds = ObjectBoxDatabase.get().boxFor(PregnancyChild.class);
        this.boxMembers = ObjectBoxDatabase.get().boxFor(Member.class);
        this.boxAppParams = ObjectBoxDatabase.get().boxFor(ApplicationParam.class);
    }

    /**
     * A max parameter that is missing or not an integer leaves the field default in place. A
     * schedule parameter that is missing uses the built-in week or day list. One that is present
     * but empty or all non-numeric yields an empty list, which disables the next-visit date and
     * makes postpartum expiry fall back to 42 days.
     */
    private void loadParameters() {
        ApplicationParam maxAnteParam = boxAppParams.query(ApplicationParam_.name.equal("hds.explorer.constraints.pregnancy.antepartum.visits.max")).build().findFirst();
        ApplicationParam maxPostParam = boxAppParams.query(ApplicationParam_.name.equal("hds.explorer.constraints.pregnancy.postpartum.visits.max")).build().findFirst();
        ApplicationParam anteSchedParam = boxAppParams.query(ApplicationParam_.name.equal("hds.explorer.constraints.pregnancy.antepartum.visits.schedule")).build().findFirst();
        ApplicationParam postSchedParam = boxAppParams.query(ApplicationParam_.name.equal("hds.explorer.constraints.pregnancy.postpartum.visits.schedule")).build().findFirst();

        if (maxAnteParam != null) try { maxAntepartumVisits = Integer.parseInt(maxAnteParam.value); } catch (Exception ignored) {}
        if (maxPostParam != null) try { maxPostpartumVisits = Integer.parseInt(maxPostParam.value); } catch (Exception ignored) {}

        String anteSchedStr = anteSchedParam != null ? anteSchedParam.value : "12,20,26,30,34,36,38,40";
        String postSchedStr = postSchedParam != null ? postSchedParam.value : "3,7,21,42";

        antepartumSchedule = parseSchedule(anteSchedStr);
        postpartumSchedule = parseSchedule(postSchedStr);
    }

    /**
     * Strips all whitespace, splits on commas and keeps every entry that parses, in input order,
     * without sorting or removing duplicates. For example " 3, 7,x,21" becomes [3, 7, 21]. A null
     * or empty string gives an empty list.
     */
    private List<Integer> parseSchedule(String schedStr) {
        List<Integer> schedule = new ArrayList<>();
        if (schedStr != null && !schedStr.isEmpty()) {
            String cleanStr = schedStr.replaceAll("\\s+", "");
            for (String week : cleanStr.split(",")) {
                try {
                    schedule.add(Integer.parseInt(week.trim()));
                } catch (Exception ignored) {}
            }
        }
        return schedule;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style with the app theme; together with the `MATCH_PARENT` layout in
        // `onResume`, this makes the dialog fill the screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the content is attached to the window, which is why it is done here
        // rather than in `onViewCreated`.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.pregnancy_surveillance_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The mother, registration and listener are set only by newInstance, so a dialog the
        // system recreates has none of them and closes itself.
        if (pregnancyRegistration == null) {
            dismissAllowingStateLoss();
            return;
        }

        initialize(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window size is set on each resume because the dialog window exists only after the
        // dialog has been created and shown.
        Window window = getDialog().getWindow();
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Binds every view first, then wires listeners, insets and sections, and calls `displayData`
     * last. The inset setup reads `appBar`, and display reads all bound views, so this order
     * matters.
     */
    private void initialize(View view) {
        txtDialogTitle = (TextView) view.findViewById(R.id.txtDialogTitle);
        txtDialogSubtitle = (TextView) view.findViewById(R.id.txtDialogSubtitle);
        txtMotherName = (TextView) view.findViewById(R.id.txtMotherName);
        txtPregnancyCode = (TextView) view.findViewById(R.id.txtPregnancyCode);
        txtPregnancyStatus = (TextView) view.findViewById(R.id.txtPregnancyStatus);
        txtLMPDate = (TextView) view.findViewById(R.id.txtLMPDate);
        txtGestWeeks = (TextView) view.findViewById(R.id.txtGestWeeks);
        lblGestWeeks = (TextView) view.findViewById(R.id.lblGestWeeks);
        lblEDD = (TextView) view.findViewById(R.id.lblEDD);
        txtEDDDate = (TextView) view.findViewById(R.id.txtEDDDate);
        txtNextVisit = (TextView) view.findViewById(R.id.txtNextVisit);
        txtNextVisitBadge = (TextView) view.findViewById(R.id.txtNextVisitBadge);
        txtComplicationWarning = (TextView) view.findViewById(R.id.txtComplicationWarning);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        layoutVisitsTab = (View) view.findViewById(R.id.layoutVisitsTab);
        layoutOutcomesTab = (View) view.findViewById(R.id.layoutOutcomesTab);
        layoutVisitSections = (LinearLayout) view.findViewById(R.id.layoutVisitSections);
        sectionAntepartum = (View) view.findViewById(R.id.sectionAntepartum);
        sectionPostpartum = (View) view.findViewById(R.id.sectionPostpartum);
        txtOutcomeDetails = (TextView) view.findViewById(R.id.txtOutcomeDetails);
        lvPregnancyChildren = (RecyclerListView) view.findViewById(R.id.lvPregnancyChildren);
        btRegisterBirth = view.findViewById(R.id.btRegisterBirth);
        btDialogClose = (Button) view.findViewById(R.id.btDialogClose);
        btPanelBack = (Button) view.findViewById(R.id.btPanelBack);

        // The close button, the toolbar navigation icon and the back button all just dismiss; none
        // of them calls `onCanceled`.
        btDialogClose.setOnClickListener(v -> dismiss());

        appBar = (Toolbar) view.findViewById(R.id.appBar);
        appBar.setTitle(R.string.pregnancy_panel_title);
        appBar.setNavigationContentDescription(R.string.appbar_navigate_up_desc);
        appBar.setNavigationOnClickListener(v -> dismiss());
        appBar.setSubtitleTextColor(getResources().getColor(R.color.ui_on_primary_muted));
        appBar.setTitleMarginTop(0);
        appBar.setTitleMarginBottom(0);
        btPanelBack.setOnClickListener(v -> dismiss());
        btRegisterBirth.setOnClickListener(v -> onRegisterBirthClicked());

        applySystemBarInsets(view);

        //init visit sections
        initVisitSection(sectionAntepartum, PregnancyVisitType.ANTEPARTUM);
        initVisitSection(sectionPostpartum, PregnancyVisitType.POSTPARTUM);

        lvPregnancyChildren.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id) {
                onChildMemberClicked(position);
            }

            @Override
            public void onItemLongClick(View view, int position, long id) {

            }
        });

        setupTabs();
        displayData();
    }

    /**
     * Wires one section once: the header toggles the body, list taps open a stored visit, and the
     * record button starts a new visit of this type. Titles and contents are filled later by
     * `showVisitSection`.
     */
    private void initVisitSection(View sectionView, PregnancyVisitType type) {
        View header = sectionView.findViewById(R.id.sectionHeader);
        View body = sectionView.findViewById(R.id.sectionBody);

        header.setOnClickListener(v -> {
            // The new state is the opposite of the body's current visibility; it is stored in the
            // per-type flag so the next reload keeps it.
            boolean open = body.getVisibility() != View.VISIBLE;
            if (type == PregnancyVisitType.ANTEPARTUM) antepartumOpen = open;
            else postpartumOpen = open;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            SectionHeader.setExpanded(header, open);
        });

        RecyclerListView listView = sectionView.findViewById(R.id.lvSectionVisits);
        listView.addOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, long id) {
                // The adapter is fetched at click time because `showVisitSection` replaces it on
                // every reload.
                PregnancyVisitAdapter adapter = (PregnancyVisitAdapter) listView.getAdapter();
                if (adapter != null) onChildPregnancyVisitClicked(adapter.getItem(position));
            }
            @Override
            public void onItemLongClick(View view, int position, long id) {}
        });

        Button btRecord = sectionView.findViewById(R.id.btSectionRecord);
        btRecord.setText(type == PregnancyVisitType.ANTEPARTUM
                ? R.string.pregnancy_panel_record_antepartum_bt_lbl
                : R.string.pregnancy_panel_record_postpartum_bt_lbl);
        btRecord.setOnClickListener(v -> onAddVisitClicked(type));
    }

    /**
     * The base paddings are captured once, outside the listener, so repeated inset dispatches add
     * the bar sizes to the original values instead of stacking them. With a 48 px bottom bar and
     * the action bar visible, the actions bar gets its base padding plus 48 and the root keeps its
     * base bottom padding. With the action bar hidden, the root takes the 48 instead.
     */
    private void applySystemBarInsets(View rootView) {
        // pad the app bar, the root sides and the pinned bottom actions with the system bar insets
        View bottomActions = rootView.findViewById(R.id.bottomActionsLayout);
        int appBarPaddingTop = appBar.getPaddingTop();
        int bottomActionsPadding = bottomActions.getPaddingBottom();
        int rootPaddingBottom = rootView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            appBar.setPadding(appBar.getPaddingLeft(), appBarPaddingTop + bars.top,
                    appBar.getPaddingRight(), appBar.getPaddingBottom());
            int rootBottomInset = bottomActions.getVisibility() == View.VISIBLE ? 0 : bars.bottom;
            v.setPadding(bars.left, v.getPaddingTop(), bars.right, rootPaddingBottom + rootBottomInset);
            bottomActions.setPadding(bottomActions.getPaddingLeft(), bottomActions.getPaddingTop(),
                    bottomActions.getPaddingRight(), bottomActionsPadding + bars.bottom);
            return insets;
        });
        // Forces a first dispatch so the paddings are applied without waiting for the system.
        ViewCompat.requestApplyInsets(rootView);
    }

    private void setupTabs() {
        // Position 0 shows the visits layout, and any other position shows the outcomes layout.
        // `afterCreatingBirthRegistration` relies on index 1 being the outcomes tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    layoutVisitsTab.setVisibility(View.VISIBLE);
                    layoutOutcomesTab.setVisibility(View.GONE);
                } else {
                    layoutVisitsTab.setVisibility(View.GONE);
                    layoutOutcomesTab.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Fills the header only when a mother is set, and reads the registration without a null check.
     * Statuses other than the three listed hide the status badge.
     */
    private void displayMotherData() {
        if (mother != null) {

            txtDialogSubtitle.setText(getString(R.string.pregnancy_panel_mother_code_subtitle_lbl, mother.code));
            txtMotherName.setText(mother.name);
            appBar.setSubtitle(mother.name + " \u00b7 " + mother.code);
            txtPregnancyCode.setText(pregnancyRegistration.code);

            switch (pregnancyRegistration.status) {
                case PREGNANT:
                    Badges.tint(txtPregnancyStatus, R.string.pregnancy_panel_status_pregnant);
                    break;
                case DELIVERED:
                    Badges.settled(txtPregnancyStatus, R.string.pregnancy_panel_status_delivered);
                    break;
                case LOST_TRACK:
                    Badges.muted(txtPregnancyStatus, R.string.pregnancy_panel_status_lost_track);
                    break;
                default:
                    txtPregnancyStatus.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Re-reads the registration by id so counts and status updated elsewhere are shown, then
     * redraws everything. It needs the views to be bound already.
     */
    public void reloadData() {
        this.pregnancyRegistration = boxPregnancyRegistrations.get(pregnancyRegistration.id);
        displayData();
    }

    /**
     * The header reuses the same two rows for different meanings. While pregnant they show the
     * expected delivery date and gestational weeks. After delivery they show the birth date and
     * days since birth, taken from the outcome whose code equals the registration code.
     */
    private void displayData() {
        displayMotherData();

        if (pregnancyRegistration != null) {
            txtLMPDate.setText(pregnancyRegistration.lmpDate != null ? dateUtil.formatYMD(pregnancyRegistration.lmpDate) : getString(R.string.not_applicable_lbl));

            if (pregnancyRegistration.status == PregnancyStatus.PREGNANT) {
                lblEDD.setText(R.string.pregnancy_panel_edd_lbl);
                lblGestWeeks.setText(R.string.pregnancy_panel_gest_weeks_lbl);
                txtEDDDate.setText(pregnancyRegistration.expectedDeliveryDate != null ? dateUtil.formatYMD(pregnancyRegistration.expectedDeliveryDate) : getString(R.string.not_applicable_lbl));

                if (pregnancyRegistration.lmpDate != null) {
                    // Whole weeks since LMP, using integer division; for example, 100 days gives
                    // 14.
                    long days = GeneralUtil.getAgeInDays(pregnancyRegistration.lmpDate, new Date());
                    txtGestWeeks.setText("" + (days / 7L));
                }
                else if (pregnancyRegistration.weeksGestation != null && pregnancyRegistration.recordedDate != null) {
                    // Without an LMP, the weeks recorded at registration are advanced by whole
                    // weeks since the recording date; for example, 10 weeks recorded 30 days ago
                    // gives 10 + 4 = 14.
                    long days = GeneralUtil.getAgeInDays(pregnancyRegistration.recordedDate, new Date());
                    txtGestWeeks.setText("" + (pregnancyRegistration.weeksGestation + (days/7L)));
                }

            } else if (pregnancyRegistration.status == PregnancyStatus.DELIVERED) {
                lblEDD.setText(R.string.eventType_birth);
                lblGestWeeks.setText(R.string.pregnancy_panel_postpartum_days_lbl);

                PregnancyOutcome outcome = boxPregnancyOutcomes.query(PregnancyOutcome_.code.equal(pregnancyRegistration.code)).build().findFirst();
                txtEDDDate.setText(outcome != null ? dateUtil.formatYMD(outcome.outcomeDate) : getString(R.string.not_applicable_lbl));
                if (outcome != null) {
                    // Shown as a plain day count; the label set above marks it as postpartum days.
                    long days = GeneralUtil.getAgeInDays(outcome.outcomeDate, new Date());
                    txtGestWeeks.setText("" + (days));
                }
            }

            loadVisits();
            loadOutcomes();
            updateNextVisitRecommended();

            // The action stays visible while pregnant, and after delivery only when no outcome row
            // exists yet for this pregnancy code.
            boolean showRegisterBirth = pregnancyRegistration.status == PregnancyStatus.DELIVERED
                    && (boxPregnancyOutcomes.query(PregnancyOutcome_.code.equal(pregnancyRegistration.code)).build().count() == 0);
            boolean showDeliveryAction = pregnancyRegistration.status == PregnancyStatus.PREGNANT || showRegisterBirth;
            btRegisterBirth.setVisibility(showDeliveryAction ? View.VISIBLE : View.GONE);
            // reflow the pinned actions bar and its bottom inset after visibility changes
            View view = getView();
            View bottomActionsLayout = view != null ? view.findViewById(R.id.bottomActionsLayout) : null;
            if (bottomActionsLayout != null && bottomActionsLayout.getVisibility() != btRegisterBirth.getVisibility()) {
                bottomActionsLayout.setVisibility(btRegisterBirth.getVisibility());
                ViewCompat.requestApplyInsets(view);
            }
        }
    }

    /**
     * The container is shown when either the date or the badge ended up visible, so an expired
     * postpartum follow-up still shows its badge without a date.
     */
    private void updateNextVisitRecommended() {
        updateNextVisitValue();
        View layoutNextVisit = getView() != null ? getView().findViewById(R.id.layoutNextVisit) : null;
        boolean show = txtNextVisit.getVisibility() == View.VISIBLE
                || txtNextVisitBadge.getVisibility() == View.VISIBLE;
        if (layoutNextVisit != null) {
            layoutNextVisit.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides both views first, so a previous result never lingers. The recorded visit count, taken
     * from the registration's summary counters rather than the queried visit list, selects the
     * schedule entry. Nothing is shown once that count reaches the maximum or runs past the
     * schedule.
     */
    private void updateNextVisitValue() {
        txtNextVisit.setVisibility(View.GONE);
        txtNextVisitBadge.setVisibility(View.GONE);

        if (pregnancyRegistration.status == PregnancyStatus.PREGNANT) {
            if (pregnancyRegistration.lmpDate != null) {
                int anteSum = pregnancyRegistration.summary_antepartum_count != null ? pregnancyRegistration.summary_antepartum_count : 0;
                if (anteSum < maxAntepartumVisits) {
                    if (anteSum < antepartumSchedule.size()) {
                        int targetWeeks = antepartumSchedule.get(anteSum);
                        // For example, with 2 antepartum visits and the default schedule, entry 26
                        // is used, so the date is LMP plus 182 days.
                        Date nextDate = GeneralUtil.getDateAdd(pregnancyRegistration.lmpDate, targetWeeks * 7);
                        txtNextVisit.setText(dateUtil.formatYMD(nextDate));
                        txtNextVisit.setVisibility(View.VISIBLE);
                        // The overdue day count from `PregnancyVisitSections.overdueDays` decides
                        // what the badge shows.
                        Badges.showOverdue(txtNextVisitBadge,
                                PregnancyVisitSections.overdueDays(nextDate, new Date()));
                    }
                }
            }
        } else if (pregnancyRegistration.status == PregnancyStatus.DELIVERED) {
            PregnancyOutcome outcome = boxPregnancyOutcomes.query(PregnancyOutcome_.code.equal(pregnancyRegistration.code)).build().findFirst();
            if (outcome != null) {
                int postSum = pregnancyRegistration.summary_postpartum_count != null ? pregnancyRegistration.summary_postpartum_count : 0;
                if (postSum < maxPostpartumVisits) {
                    // An expired follow-up shows only the amber badge and no date, even if
                    // schedule entries remain.
                    boolean isExpired = isPostpartumExpired(outcome);
                    if (isExpired) {
                        Badges.amber(txtNextVisitBadge, R.string.pregnancy_panel_followup_expired_lbl);
                    } else if (postSum < postpartumSchedule.size()) {
                        int targetDay = postpartumSchedule.get(postSum);
                        // For example, with 1 postpartum visit and the default schedule, entry 7
                        // gives outcome date plus 7 days.
                        Date nextDate = GeneralUtil.getDateAdd(outcome.outcomeDate, targetDay);
                        txtNextVisit.setText(dateUtil.formatYMD(nextDate));
                        txtNextVisit.setVisibility(View.VISIBLE);
                        Badges.showOverdue(txtNextVisitBadge,
                                PregnancyVisitSections.overdueDays(nextDate, new Date()));
                    }
                }
            }
        }
    }

    /**
     * The follow-up window closes 14 days after the last schedule entry, using the last entry in
     * list order rather than the largest. With the default schedule that is day 42 + 14, or 56
     * days after the outcome; an empty schedule also uses 42. A missing outcome or outcome date
     * never counts as expired.
     */
    private boolean isPostpartumExpired(PregnancyOutcome outcome) {
        if (outcome != null && outcome.outcomeDate != null) {
            int schedDay = postpartumSchedule.isEmpty() ? 42 : postpartumSchedule.get(postpartumSchedule.size() - 1);
            Date expiryDate = GeneralUtil.getDateAdd(outcome.outcomeDate, schedDay + 14);
            return new Date().after(expiryDate);
        }
        return false;
    }

    /**
     * Loads this pregnancy's visits ordered by visit date and splits them by type; anything not
     * antepartum goes to the postpartum list. Only postpartum visits are checked for
     * complications.
     */
    private void loadVisits() {
        List<PregnancyVisit> visits = boxPregnancyVisits.query(
                PregnancyVisit_.motherCode.equal(mother.code)
                        .and(PregnancyVisit_.code.equal(pregnancyRegistration.code))
        ).order(PregnancyVisit_.visitDate).build().find();

        List<PregnancyVisit> anteVisits = new ArrayList<>();
        List<PregnancyVisit> postVisits = new ArrayList<>();
        boolean hasComplications = false;
        for (PregnancyVisit v : visits) {
            if (v.visitType == PregnancyVisitType.ANTEPARTUM) {
                anteVisits.add(v);
            } else {
                postVisits.add(v);
                if (v.postpartumComplications != null && v.postpartumComplications) {
                    hasComplications = true;
                }
            }
        }

        //record buttons are hidden once the max visits is reached or the pregnancy status doesn't allow that visit type
        boolean isFollowPostpartumExpired = isPostpartumExpired(boxPregnancyOutcomes.query(PregnancyOutcome_.code.equal(pregnancyRegistration.code)).build().findFirst());
        // These limits use the visit list sizes counted here, while `updateNextVisitValue` uses
        // the registration's summary counters.
        boolean anteHide = anteVisits.size() >= maxAntepartumVisits || pregnancyRegistration.status != PregnancyStatus.PREGNANT;
        // Postpartum recording also closes once the registration marks follow-up as completed or
        // the follow-up window has expired.
        boolean postHide = postVisits.size() >= maxPostpartumVisits || pregnancyRegistration.status != PregnancyStatus.DELIVERED || (pregnancyRegistration.summary_followup_completed!= null && pregnancyRegistration.summary_followup_completed) || isFollowPostpartumExpired;

        showVisitSection(sectionAntepartum, PregnancyVisitType.ANTEPARTUM, anteVisits, !anteHide, antepartumOpen);
        showVisitSection(sectionPostpartum, PregnancyVisitType.POSTPARTUM, postVisits, !postHide, postpartumOpen);

        // `PregnancyVisitSections.order` decides which section goes on top for the current status.
        // When the sections must swap, their top margins are exchanged first, so the top position
        // keeps its spacing and the separation moves with the other section. The check against
        // child 0 skips the move when the order is already right.
        View firstSection = PregnancyVisitSections.order(pregnancyRegistration.status).get(0)
                == PregnancyVisitType.POSTPARTUM
                ? sectionPostpartum : sectionAntepartum;
        if (layoutVisitSections.getChildAt(0) != firstSection) {
            View oldTop = layoutVisitSections.getChildAt(0);
            ViewGroup.MarginLayoutParams firstParams =
                    (ViewGroup.MarginLayoutParams) firstSection.getLayoutParams();
            ViewGroup.MarginLayoutParams oldParams =
                    (ViewGroup.MarginLayoutParams) oldTop.getLayoutParams();
            int separation = firstParams.topMargin;
            firstParams.topMargin = oldParams.topMargin;
            oldParams.topMargin = separation;
            layoutVisitSections.removeView(firstSection);
            layoutVisitSections.addView(firstSection, 0);
        }

        if (hasComplications) {
            txtComplicationWarning.setText(R.string.pregnancy_panel_complications_warning);
            txtComplicationWarning.setVisibility(View.VISIBLE);
        } else {
            txtComplicationWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds one section from scratch on each call: the header with count and expanded state, a
     * new adapter, the empty-state text, the record button, and the antepartum "closed" note.
     */
    private void showVisitSection(View sectionView, PregnancyVisitType type,
                                  List<PregnancyVisit> visits, boolean showRecord, boolean expanded) {
        boolean antenatal = type == PregnancyVisitType.ANTEPARTUM;
        SectionHeader.bind(sectionView.findViewById(R.id.sectionHeader),
                getString(antenatal
                                ? R.string.pregnancy_panel_antepartum_visits
                                : R.string.pregnancy_panel_postpartum_visits,
                        visits.size()),
                expanded);

        sectionView.findViewById(R.id.sectionBody).setVisibility(expanded ? View.VISIBLE : View.GONE);

        RecyclerListView listView = sectionView.findViewById(R.id.lvSectionVisits);
        listView.setAdapter(new PregnancyVisitAdapter(getContext(), visits));
        listView.setVisibility(visits.isEmpty() ? View.GONE : View.VISIBLE);

        TextView txtEmpty = sectionView.findViewById(R.id.txtSectionEmpty);
        txtEmpty.setText(antenatal
                ? R.string.pregnancy_panel_no_antepartum_visits_lbl
                : R.string.pregnancy_panel_no_postpartum_visits_lbl);
        txtEmpty.setVisibility(visits.isEmpty() ? View.VISIBLE : View.GONE);

        sectionView.findViewById(R.id.btSectionRecord)
                .setVisibility(showRecord ? View.VISIBLE : View.GONE);
        // The closed note applies only to the antepartum section, and only when
        // `PregnancyVisitSections` reports that this status closes antepartum care at delivery.
        boolean closedByOutcome = antenatal
                && PregnancyVisitSections.antepartumClosedAtDelivery(pregnancyRegistration.status);
        sectionView.findViewById(R.id.txtSectionClosed)
                .setVisibility(closedByOutcome ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the outcome by mother and pregnancy code and counts its children by type. Children of
     * any other type are counted in neither total. The stillbirth part of the text appears only
     * when that count is above zero; for example, 2 live births and 0 stillbirths show only the
     * live-birth line.
     */
    private void loadOutcomes() {
        PregnancyOutcome outcome = boxPregnancyOutcomes.query(PregnancyOutcome_.motherCode.equal(mother.code).and(PregnancyOutcome_.code.equal(pregnancyRegistration.code))).build().findFirst();
        if (outcome != null) {
            // Child count message
            List<PregnancyChild> children = boxPregnancyChilds.query(PregnancyChild_.outcomeCode.equal(outcome.code)).build().find();
            int livebirths = 0;
            int stillbirths = 0;

            for (PregnancyChild c : children) {
                if (c.outcomeType == PregnancyOutcomeType.LIVEBIRTH) livebirths++;
                if (c.outcomeType == PregnancyOutcomeType.STILLBIRTH) stillbirths++;
            }

            // `birthPlace.name` is used as a string resource id, like the fallback label.
            String placeName = getString(outcome.birthPlace != null ? outcome.birthPlace.name : R.string.not_applicable_lbl);
            String deliveryDetails = getString(R.string.pregnancy_panel_outcome_date_lbl, dateUtil.formatYMD(outcome.outcomeDate))
                    + "\n" + getString(R.string.pregnancy_panel_outcome_place_lbl, placeName)
                    + "\n" + getString(R.string.pregnancy_panel_outcome_livebirths_lbl, livebirths)
                    + (stillbirths > 0 ? " | " + getString(R.string.pregnancy_panel_outcome_stillbirths_lbl, stillbirths) : "");

            txtOutcomeDetails.setText(deliveryDetails);

            // Live Births / Stillbirths List Layout
            List<Member> members = new ArrayList<>();
            List<String> details = new ArrayList<>();

            // Only children with a matching member row are listed, while the totals above count
            // every child record.
            for (PregnancyChild c : children) {
                Member m = boxMembers.query(Member_.code.equal(c.childCode)).build().findFirst();
                if (m != null) {
                    if(c.outcomeType == PregnancyOutcomeType.STILLBIRTH && (m.name == null || m.name.trim().isEmpty())) {
                        // The placeholder name is set only on the loaded object; nothing here
                        // writes it back to the box.
                        m.name = getString(R.string.pregnancy_panel_child_stillborn_name_lbl, getString(R.string.pregOutcomeType_stillbirth));
                    }

                    members.add(m);

                    // `outcomeType.name` is used as a string resource id for the type label.
                    details.add(getString(R.string.pregnancy_panel_child_item_details_lbl,
                            getString(c.outcomeType.name),
                            getString(R.string.member_details_gender_lbl) + " " + m.gender.code + ", " + getString(R.string.member_details_age_lbl) + " " + m.age));
                }
            }

            MemberAdapter adapter = new MemberAdapter(getContext(), members, details);
            adapter.setShowExtraDetails(true);
            adapter.setShowMemberDetails(false);
            adapter.setWrapRowText(true);
            lvPregnancyChildren.setAdapter(adapter);
            showChildrenSection(!members.isEmpty());
        }
        else {
            txtOutcomeDetails.setText(R.string.pregnancy_panel_no_outcome_lbl);
            showChildrenSection(false);
        }
    }

    /**
     * Hides or shows the children label and list together, and does nothing once the fragment has
     * no view.
     */
    private void showChildrenSection(boolean show) {
        View container = getView();
        if (container == null) return;
        container.findViewById(R.id.lblPregnancyChildren)
                .setVisibility(show ? View.VISIBLE : View.GONE);
        container.findViewById(R.id.layoutPregnancyChildren)
                .setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void onAddVisitClicked(PregnancyVisitType visitType) {
        if (listener != null) {
            listener.onAddPregnancyVisit(pregnancyRegistration, visitType);
        }
    }

    /**
     * A visit opens only when a collected-data record links to it by form entity id and collected
     * id. Otherwise the user gets a toast and the listener is not called.
     */
    private void onChildPregnancyVisitClicked(PregnancyVisit pregnancyVisit) {
        if (pregnancyVisit == null || listener == null) return;

        CoreCollectedData collectedData = boxCoreCollectedData.query(
                CoreCollectedData_.formEntityId.equal(pregnancyVisit.id)
                        .and(CoreCollectedData_.collectedId.equal(pregnancyVisit.collectedId))
        ).build().findFirst();

        if (collectedData == null) {
            Toast.makeText(getContext(), R.string.pregnancy_panel_visit_not_on_tablet_lbl, Toast.LENGTH_LONG).show();
            return;
        }

        listener.onViewCollectedPregnancyVisit(pregnancyVisit);
    }

    /**
     * The position indexes the current adapter, whose list excludes children that had no member
     * row.
     */
    private void onChildMemberClicked(int position) {
        MemberAdapter adapter = (MemberAdapter) lvPregnancyChildren.getAdapter();
        if (adapter != null) {
            Member member = adapter.getItem(position);
            if (listener != null) listener.onViewMemberDetails(member);
        }
    }

    private void onRegisterBirthClicked() {
        if (listener != null) listener.onAddBirthRegistration(pregnancyRegistration);
    }

    /**
     * Needs the manager from `newInstance`; the fixed tag identifies the dialog in that manager.
     */
    public void show() {
        this.show(fragmentManager, "PregnancySurveillanceDialog");
    }

    /**
     * Reopens both sections before redrawing, so the newly recorded visit is in view.
     */
    public void afterCreatingPregnancyVisit() {
        antepartumOpen = true;
        postpartumOpen = true;
        reloadData();
    }

    /**
     * Reloads first so the outcome exists, then selects the second tab; its select listener
     * switches the layouts to the outcomes view.
     */
    public void afterCreatingBirthRegistration() {
        reloadData();
        if (tabLayout != null && tabLayout.getTabCount() > 1) {
            TabLayout.Tab outcomesTab = tabLayout.getTabAt(1);
            if (outcomesTab != null) outcomesTab.select();
        }
    }

}
