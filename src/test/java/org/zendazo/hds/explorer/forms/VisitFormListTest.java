/*
 * Builds the module forms a member is offered at a visit and shows them through FormListPanel in a
 * Robolectric activity. AddOnVisitRequirements.visitForms judges the catalogue against a visit
 * date, and forMember judges it for one member. FormList.rows turns the entries into rows for the
 * panel's current options. The second test checks that a draft leaves a required form outstanding,
 * and that only a completed record marks the member collected.
 */
package org.zendazo.hds.explorer.forms;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.eligibility.HouseholdFacts;
import org.zendazo.hds.explorer.forms.list.FormList;
import org.zendazo.hds.explorer.forms.list.FormListAdapter;
import org.zendazo.hds.explorer.forms.list.FormListPanel;
import org.zendazo.hds.explorer.forms.list.FormListLabels;
import org.zendazo.hds.explorer.forms.list.FormListRow;
import org.zendazo.hds.explorer.model.AddOnCollectedData;
import org.zendazo.hds.explorer.model.Form;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.enums.Gender;

/** The module forms a member is offered on a visit, as the form list panel shows them. */
@RunWith(RobolectricTestRunner.class)
public class VisitFormListTest {

    @Test
    public void aMemberIsOfferedTheFormsSheQualifiesForAndShownWhyNotTheOthers() {
        Form health = form("HEALTH", "Adult health");
        health.requiredPerVisit = true;
        Form child = form("CHILD", "Under-five check");
        // 5 * 365 = 1825 days, which is shown as 5 years; a woman born 1994 is about 30 at the
        // visit, so she is over the bound.
        child.maxAgeDays = 5 * 365;
        Member woman = member("M1", Gender.FEMALE, date(1994, 3, 1));
        // The catalogue order is child form then health form, with nothing collected, on the visit
        // date 2024-05-01.
        VisitForms forms = AddOnVisitRequirements.visitForms(Arrays.asList(child, health),
                new ArrayList<AddOnCollectedData>(), date(2024, 5, 1));
        List<VisitForms.Entry> entries = forms.forMember(EligibilityFacts.of(woman), new HouseholdFacts());

        // setup() takes the activity through its lifecycle, so the layout can be inflated and
        // shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.form_list_panel);
        View root = activity.findViewById(android.R.id.content);
        List<FormListRow> clicked = new ArrayList<>();
        // Each click the panel reports is added to clicked, so the list records what was opened.
        FormListPanel panel = new FormListPanel(root, clicked::add).coreForms(false);
        FormListLabels labels = new FormListLabels(activity, null);
        // The panel calls the source again whenever its options change, which is how ticking the
        // check box below changes the rows.
        panel.setSource(options -> FormList.rows(entries, options, labels, null));

        RecyclerView list = root.findViewById(R.id.lvFormList);
        // Row 0 is the category header; with no category the forms fall under Other, and the
        // under-five form is hidden by default.
        assertEquals("[# Other, Adult health | Module form | Required]", rows(list).toString());

        ((CheckBox) root.findViewById(R.id.chipFormShowAll)).setChecked(true);
        // Show all adds the ineligible form as a disabled row with its age reason, kept in
        // catalogue order before the health form.
        assertEquals("[# Other, Under-five check | Module form | Only up to 5 years | disabled,"
                + " Adult health | Module form | Required]", rows(list).toString());

        // A RecyclerView binds view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 1 is the disabled under-five row and position 2 is the health row; only the
        // health click reaches the callback.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Arrays.asList(health), Arrays.asList(clicked.get(0).form()));
        assertEquals(1, clicked.size());
    }

    private static List<FormListRow> rows(RecyclerView list) {
        return ((FormListAdapter) list.getAdapter()).getRows();
    }

    @Test
    public void aRequiredFormStaysOwedWhileItIsADraft() {
        Form health = form("HEALTH", "Adult health");
        health.requiredPerVisit = true;
        Member woman = member("M1", Gender.FEMALE, date(1994, 3, 1));
        AddOnCollectedData draft = new AddOnCollectedData();
        draft.formId = "HEALTH";
        draft.memberCode = "M1";
        draft.status = "DRAFT";
        List<Form> catalogue = Arrays.asList(health);
        List<Member> residents = Arrays.asList(woman);

        // A draft does not settle a required form, so one entry stays outstanding, described as
        // "name (code): form name".
        List<AddOnVisitRequirements.Outstanding> owed
                = AddOnVisitRequirements.outstanding(catalogue, residents, Arrays.asList(draft));
        assertEquals(1, owed.size());
        assertEquals("Ana (M1): Adult health", owed.get(0).describe());
        assertEquals(AddOnVisitRequirements.MemberAddOnStatus.DRAFT,
                AddOnVisitRequirements.statusByMember(catalogue, residents, Arrays.asList(draft)).get("M1"));

        // Once the status is COMPLETED, nothing is owed and the member reads as collected.
        draft.status = "COMPLETED";
        assertEquals(0, AddOnVisitRequirements.outstanding(catalogue, residents, Arrays.asList(draft)).size());
        assertEquals(AddOnVisitRequirements.MemberAddOnStatus.COLLECTED,
                AddOnVisitRequirements.statusByMember(catalogue, residents, Arrays.asList(draft)).get("M1"));
    }

    static Form form(String id, String name) {
        // A member add-on form with a maximum age of 120 and no other limit, which the tests
        // narrow as each needs.
        Form form = new Form();
        form.formId = id;
        form.formName = name;
        form.formScope = "ADD_ON";
        form.isMemberForm = true;
        form.maxAge = 120;
        return form;
    }

    static Member member(String code, Gender gender, Date dob) {
        Member member = new Member();
        member.code = code;
        member.name = "Ana";
        member.gender = gender;
        member.dob = dob;
        return member;
    }

    static Date date(int year, int month, int day) {
        // Calendar months start at zero, hence month - 1; clearing first and fixing 12:00 make
        // equal arguments give equal Dates.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0);
        return calendar.getTime();
    }
}
