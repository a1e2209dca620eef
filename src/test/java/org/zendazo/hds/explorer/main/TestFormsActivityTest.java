/*
 * Drives one path end to end under Robolectric against a StandInServer running on a temporary copy
 * of the sample data. It runs a settings download from SyncActivity, opens TestFormsActivity from
 * HomeActivity's test-forms button, and picks a member for a draft. It then fills and saves the
 * form and presses send. The test seeds ObjectBox, UserSession and Bootstrap's current user
 * directly, which is why the @After method clears the last two. Each step reads the previous
 * screen's recorded Intent or a fragment found by tag, so the steps must run in this order.
 */
package org.zendazo.hds.explorer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.idle;
import static org.zendazo.hds.explorer.main.ScreenTestSupport.waitFor;
import static org.zendazo.hds.explorer.main.hdsforms.FormOnScreen.of;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.main.sync.SyncActivity;
import org.zendazo.hds.explorer.model.ApplicationParam;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.TestCollectedData;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.widget.RecyclerListView;

import standin.server.StandInServer;

/**
 * A tester's form comes with the settings download, home then offers the test forms screen, and
 * a record collected there is sent to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TestFormsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        // Both are reached through static calls, so they are reset here so this test's user does
        // not carry over into other tests in the same run.
        UserSession.clear();
        Bootstrap.setCurrentUser(null);
    }

    @Test
    public void aTestRecordIsCollectedAndSentFromTheScreenHomeOpens() throws Exception {
        File data = folder.newFolder("data");
        // The server works on the copy under data, which is where the received record file is
        // looked for at the end.
        server = StandInServer.startOnCopy(new File("stubs/server/data"), data);
        // The app-url param is stored before any screen is built, so the sync below reaches the
        // server's local address.
        ObjectBoxDatabase.get().boxFor(ApplicationParam.class).put(new ApplicationParam("app-url", "string", server.url()));
        UserSession.start("fw1", "fieldworker1");
        User user = new User();
        user.username = "fw1";
        Bootstrap.setCurrentUser(user);
        Member member = new Member();
        member.code = "RG01-001-001-001";
        member.name = "Ana Banda";
        // This is the one member the picker should list for the search text typed below; its code
        // is asserted on the saved record.
        ObjectBoxDatabase.get().boxFor(Member.class).put(member);

        // The settings download brings the user's test forms.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // The first child of syncParts is taken as the settings part, and its second child is the
        // control that starts the download. The dialog this raises is answered with its negative
        // button.
        ViewGroup settings = (ViewGroup) ((ViewGroup) sync.findViewById(R.id.syncParts)).getChildAt(0);
        settings.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // This is the part's status text. The download completes asynchronously, so waitFor polls
        // until the text starts with "Downloaded on".
        TextView state = (TextView) ((ViewGroup) settings.getChildAt(0)).getChildAt(1);
        waitFor(() -> state.getText().toString().startsWith("Downloaded on"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View entry = home.findViewById(R.id.btHomeTestForms);
        // The button's visibility is asserted before the click, because its presence is part of
        // what the test checks.
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        // Under Robolectric the click only records the Intent, so the next screen is built by hand
        // from that Intent to keep its extras.
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        TestFormsActivity screen = Robolectric.buildActivity(TestFormsActivity.class, opened).setup().get();

        // The draft asks who the record is about, then opens the form.
        ((LinearLayout) screen.findViewById(R.id.testFormsList)).getChildAt(0).performClick();
        // Runs queued main-looper work so the member-picker dialog fragment is attached and can be
        // found by its tag.
        idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("member-picker");
        ((EditText) picker.getDialog().findViewById(R.id.txtPickerSearch)).setText("Ana");
        // Advancing the looper clock by 300 ms lets delayed work after the text change run;
        // waitFor then polls until exactly one match is listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerListView list = picker.getDialog().findViewById(R.id.lvPickerMembers);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The list has no window size here, so it is measured and laid out to 600 by 600 px by
        // hand; without this, getChildAt(0) would have no row to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        list.getChildAt(0).performClick();
        idle();

        // Choosing the member opens the form as a fragment tagged FormFragment.
        DialogFragment form = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FormFragment");
        assertNotNull(form);
        // Picks the second radio option on the first page and moves on. The first EditText on the
        // next page gets 12, and the toolbar's save item stores the record.
        of(form.requireView(), RadioButton.class).get(1).performClick();
        form.requireView().findViewById(R.id.btFormNext).performClick();
        idle();
        of(form.requireView(), EditText.class).get(0).setText("12");
        ((Toolbar) form.requireView().findViewById(R.id.tbForm)).getMenu().performIdentifierAction(R.id.menuFormSave, 0);
        idle();

        // Sending completes asynchronously, so the stored record is read now and a fresh copy is
        // fetched from the box by id until sentDate is set.
        screen.findViewById(R.id.btSendTestRecords).performClick();
        TestCollectedData record = ObjectBoxDatabase.get().boxFor(TestCollectedData.class).getAll().get(0);
        waitFor(() -> ObjectBoxDatabase.get().boxFor(TestCollectedData.class).get(record.id).sentDate != null);

        // The record was loaded before the send finished, so its status and memberCode are the
        // values from the save.
        assertEquals("COMPLETED", record.status);
        assertEquals(member.code, record.memberCode);
        // Each received record is expected as <uuid>.properties under received/testrecords in the
        // server's data copy.
        assertTrue(new File(data, "received/testrecords/" + record.uuid + ".properties").isFile());
        View row = ((LinearLayout) screen.findViewById(R.id.testRecordsList)).getChildAt(0);
        // The second child of the first row holds the record's state text.
        assertEquals("Sent", ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());
    }
}
