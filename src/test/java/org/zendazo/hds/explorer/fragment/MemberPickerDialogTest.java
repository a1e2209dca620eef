/*
 * Runs the member picker dialog under Robolectric against members stored in ObjectBox. The first
 * test waits for the list to load off the main thread, lays it out, taps the second row and checks
 * the listener got that member. The second test recreates the host activity and checks that no
 * picker fragment remains.
 */
package org.zendazo.hds.explorer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.adapter.MemberAdapter;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.Household;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.widget.RecyclerListView;

/** The picker lists a household's members and hands the tapped one to its listener. */
@RunWith(RobolectricTestRunner.class)
public class MemberPickerDialogTest {

    @Test
    public void pickingAMemberOfTheHouseholdReturnsIt() throws Exception {
        Household household = new Household();
        household.code = "RG01-001";
        household.name = "Banda";
        // The household is stored before its members, which link to it only by householdCode.
        ObjectBoxDatabase.get().boxFor(Household.class).put(household);
        put("RG01-001-001", "Ana Banda");
        put("RG01-001-002", "Joao Banda");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Member> picked = new ArrayList<>();
        // The loader ignores the typed query and always returns this household's members sorted by
        // code.
        MemberPickerDialog dialog = MemberPickerDialog.newInstance(activity.getSupportFragmentManager(), "Pick",
                query -> householdMembers(household.code),
                new MemberPickerDialog.Listener() {
                    @Override public void onSelectedMember(Member member) { picked.add(member); }
                    @Override public void onCanceled() { }
                });
        dialog.show();
        // Drains work the show posted, so the dialog's views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerListView list = dialog.getDialog().findViewById(R.id.lvPickerMembers);
        // The members load on a background thread and arrive through the main looper.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The wait gives up after 100 rounds of 20 ms, about two seconds, and then the non-null
        // assert fails.
        MemberAdapter adapter = (MemberAdapter) list.getAdapter();
        assertNotNull(adapter);
        // Two members share household RG01-001, so both rows appear.
        assertEquals(2, adapter.getItemCount());

        // A RecyclerView makes no child views until measured and laid out; 600 by 600 is enough
        // for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        // Child 1 is the second row, and sorting by code puts RG01-001-002 there.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one pick is expected, and it is the tapped member.
        assertEquals(1, picked.size());
        assertEquals("RG01-001-002", picked.get(0).code);
    }

    @Test
    public void aPickerTheSystemRecreatesClosesItself() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // Passes a null listener; the test only checks that the dialog closes after recreation.
        MemberPickerDialog.newInstance(host.get().getSupportFragmentManager(), "Pick",
                query -> householdMembers("RG01-001"), null).show();
        shadowOf(Looper.getMainLooper()).idle();

        // Recreation restores the dialog fragment without the loader passed to newInstance.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The check passes only if nothing is left under the tag "member-picker".
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("member-picker"));
    }

    /**
     * Scans every stored member and sorts by code, so row positions are stable across runs.
     */
    private static List<Member> householdMembers(String householdCode) {
        List<Member> found = new ArrayList<>();
        for (Member member : ObjectBoxDatabase.get().boxFor(Member.class).getAll()) {
            if (householdCode.equals(member.householdCode)) found.add(member);
        }
        found.sort((a, b) -> a.code.compareTo(b.code));
        return found;
    }

    private static void put(String code, String name) {
        Member member = new Member();
        member.code = code;
        member.name = name;
        // Every member made here belongs to household RG01-001.
        member.householdCode = "RG01-001";
        ObjectBoxDatabase.get().boxFor(Member.class).put(member);
    }
}
