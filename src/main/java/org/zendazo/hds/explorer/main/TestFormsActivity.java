/*
 * Lists the signed-in user's test form drafts and the test records collected with them, lets the
 * user start a record for any member, reopen, view or delete a record, and upload pending records.
 * Each time the activity starts, load() rebuilds both lists from ObjectBox and sets the send
 * button. Saves, cancels, deletes and uploads all end by calling load() again, so the rows follow
 * the store. A record is matched to a draft by form id and version, and only records with a
 * matching loaded draft can be opened or sent. The upload is handed to Background.run, with post()
 * as its transport, and the sending flag keeps the button disabled until the result callback runs.
 */
package org.zendazo.hds.explorer.main;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.objectbox.Box;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mz.betainteractive.io.readers.FileIO;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;

import org.zendazo.hds.explorer.R;
import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.fragment.MemberPickerDialog;
import org.zendazo.hds.explorer.fragment.search.Background;
import org.zendazo.hds.explorer.init.UserSession;
import org.zendazo.hds.explorer.io.SyncRefusal;
import org.zendazo.hds.explorer.io.SyncRefusalText;
import org.zendazo.hds.explorer.io.UploadHttpClient;
import org.zendazo.hds.explorer.io.addon.AddOnMediaUpload;
import org.zendazo.hds.explorer.io.testing.TestForms;
import org.zendazo.hds.explorer.io.testing.TestRecordsUpload;
import org.zendazo.hds.explorer.main.hdsforms.TestFormUtil;
import org.zendazo.hds.explorer.model.Member;
import org.zendazo.hds.explorer.model.Member_;
import org.zendazo.hds.explorer.model.TestCollectedData;
import org.zendazo.hds.explorer.model.TestCollectedData_;
import org.zendazo.hds.explorer.model.TestFormDefinition;
import org.zendazo.hds.explorer.model.TestFormDefinition_;
import org.zendazo.hds.explorer.model.User;
import org.zendazo.hds.explorer.settings.TabletSetup;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;
import org.zendazo.hds.explorer.widget.DialogFactory;
import org.zendazo.hds.forms.texts.TextsAppCompatActivity;
import org.zendazo.hds.forms.utilities.DeviceIdentity;
import org.xmlpull.v1.XmlPullParser;

public class TestFormsActivity extends TextsAppCompatActivity {

    /**
     * Read once when the activity object is built and may be null; username() then gives null, and
     * the queries below substitute an empty username.
     */
    private final User loggedUser = Bootstrap.getCurrentUser();

    private LinearLayout testFormsList;
    private LinearLayout testRecordsList;
    private Button btSend;
    /**
     * True from the start of an upload until its result callback runs; load() keeps btSend
     * disabled while it is set, even if it is called in between.
     */
    private boolean sending;

    private Box<TestFormDefinition> boxDrafts;
    private Box<TestCollectedData> boxRecords;

    /**
     * Returns true if the user owns at least one draft, or else at least one record with no
     * sentDate. The draft count is checked first, so the record query runs only when there are no
     * drafts. A null user or username returns false before any query.
     */
    public static boolean hasTestForms(User user) {
        if (user == null || user.username == null) return false;

        Box<TestFormDefinition> boxDrafts = ObjectBoxDatabase.get().boxFor(TestFormDefinition.class);
        if (boxDrafts.query(TestFormDefinition_.username.equal(user.username)).build().count() > 0) {
            return true;
        }

        Box<TestCollectedData> boxRecords = ObjectBoxDatabase.get().boxFor(TestCollectedData.class);
        return boxRecords.query(TestCollectedData_.username.equal(user.username)
                .and(TestCollectedData_.sentDate.isNull())).build().count() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_forms);

        AppBar.setup(this, R.string.title_test_forms);

        testFormsList = (LinearLayout) findViewById(R.id.testFormsList);
        testRecordsList = (LinearLayout) findViewById(R.id.testRecordsList);
        btSend = (Button) findViewById(R.id.btSendTestRecords);

        boxDrafts = ObjectBoxDatabase.get().boxFor(TestFormDefinition.class);
        boxRecords = ObjectBoxDatabase.get().boxFor(TestCollectedData.class);

        // The click only starts sendRecords(); the list of records to send is worked out again
        // there.
        btSend.setOnClickListener(v -> sendRecords());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading in onStart rather than onCreate refreshes both lists whenever the activity
        // comes back to the foreground.
        load();
    }

    private String username() {
        return loggedUser == null ? null : loggedUser.username;
    }

    /**
     * Drafts come back sorted by form id; the same list is later passed around to match records
     * and versions.
     */
    private List<TestFormDefinition> drafts() {
        return boxDrafts.query(TestFormDefinition_.username.equal(username() == null ? "" : username()))
                .order(TestFormDefinition_.formId).build().find();
    }

    /**
     * Records are listed newest first by creation date.
     */
    private List<TestCollectedData> records() {
        return boxRecords.query(TestCollectedData_.username.equal(username() == null ? "" : username()))
                .orderDesc(TestCollectedData_.createdDate).build().find();
    }

    private void load() {
        List<TestFormDefinition> drafts = drafts();
        List<TestCollectedData> records = records();

        // Both containers are emptied before refilling, so repeated calls to load() never
        // duplicate rows.
        testFormsList.removeAllViews();
        for (TestFormDefinition draft : drafts) {
            addRow(testFormsList,
                    draft.formName,
                    getString(R.string.test_forms_draft_row, draft.formId, draft.formVersion),
                    v -> pickMember(draft));
        }
        if (drafts.isEmpty()) {
            // A placeholder row with no detail and no listener, so it shows text but is not
            // clickable.
            addRow(testFormsList, getString(R.string.test_forms_none_drafts), null, null);
        }

        testRecordsList.removeAllViews();
        for (TestCollectedData record : records) {
            // Looks up the exact form id and version in the drafts already loaded; null when that
            // version is no longer on the tablet, which changes both the state text and the
            // actions offered.
            TestFormDefinition draft = draftOf(drafts, record);
            addRow(testRecordsList,
                    record.formName + " · " + (record.memberCode == null ? "" : record.memberCode),
                    stateOf(record, draft, drafts),
                    v -> recordActions(record, draft, drafts));
        }
        if (records.isEmpty()) {
            addRow(testRecordsList, getString(R.string.test_forms_none_records), null, null);
        }

        // Enabled only when no upload is running and at least one record passes toSend(), using
        // the lists just loaded.
        btSend.setEnabled(!sending && !toSend(records, drafts).isEmpty());
    }

    // The records the upload would take, limited to those whose draft version is loaded.
    private List<TestCollectedData> toSend(List<TestCollectedData> records, List<TestFormDefinition> drafts) {
        // TestRecordsUpload.toSend first picks candidates for this username, then any record
        // without a loaded draft of the same version is dropped.
        List<TestCollectedData> sendable = new ArrayList<>();
        for (TestCollectedData record : TestRecordsUpload.toSend(records, username())) {
            if (draftOf(drafts, record) != null) sendable.add(record);
        }
        return sendable;
    }

    // The version of the loaded draft with the same form id, if any.
    private static String otherVersion(List<TestFormDefinition> drafts, TestCollectedData record) {
        // Matches on form id only, so the first draft found is returned whatever its version.
        // Example: drafts hold form A version 2 and a record is A version 1, so draftOf gives null
        // and this gives "2", which the NEW_VERSION text shows.
        for (TestFormDefinition draft : drafts) {
            if (draft.formId.equals(record.formId)) return draft.formVersion;
        }
        return null;
    }

    private static TestFormDefinition draftOf(List<TestFormDefinition> drafts, TestCollectedData record) {
        for (TestFormDefinition draft : drafts) {
            if (draft.formId.equals(record.formId)
                    && draft.formVersion.equals(record.formVersion)) return draft;
        }
        return null;
    }

    private String stateOf(TestCollectedData record, TestFormDefinition draft, List<TestFormDefinition> drafts) {
        String other = otherVersion(drafts, record);
        // TestForms decides the state from the record, its exact draft and the other version. The
        // default branch shows the record's sendError with any trailing parenthesised lowercase
        // code removed, e.g. "Rejected (bad_form)" becomes "Rejected".
        switch (TestForms.stateOf(record, draft, other)) {
            case NOT_FINISHED:   return getString(R.string.test_forms_record_draft);
            case TO_SEND:        return getString(R.string.test_forms_record_to_send);
            case SENT:           return getString(R.string.test_forms_record_sent);
            case REFUSED_VERSION: return getString(R.string.test_forms_record_refused_version);
            case REFUSED_TESTER:  return getString(R.string.test_forms_record_refused_tester);
            case NEW_VERSION:     return getString(R.string.test_forms_record_new_version, other);
            case ENDED_NOT_SENT:  return getString(R.string.test_forms_record_ended_not_sent);
            case ENDED_SENT:      return getString(R.string.test_forms_record_ended_sent);
            default:              return getString(R.string.test_forms_record_refused,
                    record.sendError.replaceAll("\\s*\\([a-z_]+\\)$", ""));
        }
    }

    // Label plus an optional detail line; the row is clickable when a listener is given.
    private void addRow(LinearLayout container, String label, String detail, View.OnClickListener onClick) {
        // Sizes are given in dp and converted with the screen density, e.g. 16dp at density 2.0
        // rounds to 32 px of horizontal padding.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        int padH = Math.round(16 * density);
        int padV = Math.round(12 * density);
        row.setPadding(padH, padV, padH, padV);

        TextView labelView = new TextView(this);
        labelView.setText(label);
        labelView.setTextColor(ContextCompat.getColor(this, R.color.ui_text));
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(labelView);

        if (detail != null) {
            TextView detailView = new TextView(this);
            detailView.setText(detail);
            detailView.setTextColor(ContextCompat.getColor(this, R.color.ui_text_muted));
            detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.addView(detailView);
        }

        // Only clickable rows get the theme's selectable background, so placeholder rows show no
        // touch feedback.
        if (onClick != null) {
            TypedValue ripple = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
            row.setBackgroundResource(ripple.resourceId);
            row.setClickable(true);
            row.setOnClickListener(onClick);
        }

        container.addView(row);
    }

    // A test form may be about any member on the tablet, so the picker searches the whole site.
    private void pickMember(TestFormDefinition draft) {
        // The picker calls findMembers with the typed text, and choosing a member starts a new
        // record for this draft through TestFormUtil.collect(); cancelling does nothing.
        MemberPickerDialog.newInstance(getSupportFragmentManager(),
                getString(R.string.test_forms_pick_member, draft.formName),
                search -> findMembers(search),
                new MemberPickerDialog.Listener() {
                    @Override
                    public void onSelectedMember(Member member) {
                        testFormUtil(draft, member).collect();
                    }

                    @Override
                    public void onCanceled() {
                    }
                })
                .listLabel(getString(R.string.su_search_member_whole_site_title))
                .emptyState(getString(R.string.su_search_member_whole_site_title),
                        getString(R.string.su_search_member_whole_site_hint))
                .searchable()
                .show();
    }

    private static List<Member> findMembers(String search) {
        // A null or blank search returns an empty list without querying the store.
        if (search == null || search.trim().isEmpty()) return new ArrayList<>();

        String term = search.trim();
        // Case-insensitive substring match on either name or code, ordered by name; find(0, 100)
        // starts at offset 0 and returns at most 100 members.
        return ObjectBoxDatabase.get().boxFor(Member.class).query(Member_.name.contains(term,
                        QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .or(Member_.code.contains(term,
                        QueryBuilder.StringOrder.CASE_INSENSITIVE)))
                .order(Member_.name).build().find(0, 100);
    }

    private TestFormUtil testFormUtil(TestFormDefinition draft, Member member) {
        // Both saving and cancelling reload the lists so a new or changed record shows at once; an
        // error only shows a message and leaves the lists as they are.
        return new TestFormUtil(getSupportFragmentManager(), this, loggedUser, draft, member,
                new TestFormUtil.Listener() {
                    @Override
                    public void onTestRecordSaved(TestCollectedData record) {
                        load();
                    }

                    @Override
                    public void onTestCancelled() {
                        load();
                    }

                    @Override
                    public void onTestError(String error) {
                        DialogFactory.createMessageInfo(TestFormsActivity.this,
                                getString(R.string.dialog_title_cant_open_questionnaire), error).show();
                    }
                });
    }

    /**
     * Shows a two-button dialog whose text is the record's state. With a draft the first button
     * opens the record; without one it only shows the answers. The second button always asks to
     * delete.
     */
    private void recordActions(TestCollectedData record, TestFormDefinition draft, List<TestFormDefinition> drafts) {
        // Without its draft the record can't be opened, only its answers viewed or the record deleted.
        if (draft == null) {
            DialogFactory.createMessageYN(this, getString(R.string.test_forms_record_actions_title),
                    stateOf(record, null, drafts),
                    getString(R.string.test_forms_bt_answers), getString(R.string.test_forms_bt_delete),
                    new DialogFactory.OnYesNoClickListener() {
                        @Override
                        public void onYesClicked() {
                            showAnswers(record);
                        }

                        @Override
                        public void onNoClicked() {
                            confirmDelete(record);
                        }
                    }).show();
            return;
        }
        DialogFactory.createMessageYN(this, getString(R.string.test_forms_record_actions_title),
                stateOf(record, draft, drafts),
                getString(R.string.test_forms_bt_open), getString(R.string.test_forms_bt_delete),
                new DialogFactory.OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        // The member is found again by code; with no code, or no member with that
                        // code, editing goes ahead with a null member.
                        Member member = record.memberCode == null ? null
                                : ObjectBoxDatabase.get().boxFor(Member.class)
                                .query(Member_.code.equal(record.memberCode)).build().findFirst();
                        testFormUtil(draft, member).edit(record);
                    }

                    @Override
                    public void onNoClicked() {
                        confirmDelete(record);
                    }
                }).show();
    }

    // Read-only view of the saved answers XML, for records that can no longer be opened.
    private void showAnswers(TestCollectedData record) {
        // Three outcomes: no readable file or a parse exception gives the unreadable message, an
        // empty answer list gives the none message, and otherwise each answer is shown on its own
        // line.
        String xml = answersOf(record);
        String text = null;
        if (xml != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(xml));
                List<String> answers = TestForms.answersIn(parser);
                text = answers.isEmpty() ? getString(R.string.test_forms_answers_none)
                        : TextUtils.join("\n", answers);
            } catch (Exception e) {
                text = null;
            }
        }
        if (text == null) text = getString(R.string.test_forms_answers_unreadable);

        DialogFactory.createMessageInfo(this, record.formName, text).show();
    }

    private void confirmDelete(TestCollectedData record) {
        DialogFactory.createMessageYN(this, getString(R.string.test_forms_record_actions_title),
                getString(R.string.test_forms_delete_confirm),
                new DialogFactory.OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        // The answers file on disk is deleted before the entity is removed, then
                        // the lists are rebuilt.
                        if (record.formFilename != null) new File(record.formFilename).delete();
                        boxRecords.remove(record);
                        load();
                    }

                    @Override
                    public void onNoClicked() {
                    }
                }).show();
    }

    private void sendRecords() {
        // Queried again here rather than taken from the rows on screen, so the upload uses the
        // current store contents.
        List<TestCollectedData> toSend = toSend(records(), drafts());
        if (toSend.isEmpty()) {
            Toast.makeText(this, R.string.test_forms_nothing_to_send, Toast.LENGTH_SHORT).show();
            return;
        }

        // Server URL, credentials, device headers and device id are all read here before
        // Background.run, so the upload task only uses these captured values.
        String baseUrl = TabletSetup.getServerUrl();
        String username = UserSession.getUsername();
        String password = UserSession.getPassword();
        Map<String, String> extraHeaders = AndroidDeviceInfo.read(this).headers();
        String deviceId = deviceId();

        // Set before the work starts so that any load() during the upload keeps the button
        // disabled and a second tap cannot start another upload.
        sending = true;
        btSend.setEnabled(false);

        Background.run(
                () -> TestRecordsUpload.send(baseUrl, toSend, TestFormsActivity::answersOf, deviceId,
                        (url, body) -> post(this, url, body, username, password, extraHeaders)),
                (outcome) -> {
                    // Writes the same record objects back, storing whatever fields the upload
                    // changed on them. This runs before the finishing check, so results are kept
                    // even if the activity is closing.
                    boxRecords.put(toSend);
                    sending = false;
                    // The rest of the result is dropped once the activity is going away, so no dialog
                    // is shown on a finished activity.
                    if (isFinishing() || isDestroyed()) return;
                    load();
                    // A transport-level error replaces the counts; otherwise the numbers of
                    // accepted and refused records are reported.
                    String message = outcome.error != null
                            ? getString(R.string.test_forms_send_failed, outcome.error)
                            : getString(R.string.test_forms_send_result, outcome.accepted, outcome.refused);
                    DialogFactory.createMessageInfo(this, getString(R.string.test_forms_bt_send), message).show();
                });
    }

    /**
     * Static so it can be passed as a method reference to the upload task. Returns null when the
     * record has no file name or reading it throws a RuntimeException, which showAnswers reports
     * as unreadable.
     */
    private static String answersOf(TestCollectedData record) {
        try {
            if (record.formFilename == null) return null;
            return new FileIO(record.formFilename).readFile();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Any exception while reading the device identity gives null, and the upload still goes ahead
     * with that null id.
     */
    private String deviceId() {
        try {
            return DeviceIdentity.get(this);
        } catch (Exception e) {
            return null;
        }
    }

    // POSTs a submission with basic auth and the device headers. An HTTP 403 carrying
    // sync refusal headers is turned into its readable message instead of just "HTTP 403".
    private static String post(Context context, String url, String body, String username, String password,
                               Map<String, String> extraHeaders) throws Exception {
        // Basic auth from the session credentials and an XML Accept header are set first.
        Request.Builder request = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(username, password))
                .header("Accept", "application/xml");

        // The body is built by AddOnMediaUpload.body with no second argument.
        request.post(AddOnMediaUpload.body(body, null));
        // Device headers are added after the fixed ones, and header() replaces an existing value,
        // so a device header with the same name would override Authorization or Accept.
        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }

        // try-with-resources closes the response on every path, including the thrown exceptions
        // below.
        try (Response response = UploadHttpClient.get().newCall(request.build()).execute()) {
            // The body is read in full before the status check; a missing body counts as an empty
            // string.
            String responseBody = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                // Only a 403 is checked for refusal headers. If SyncRefusal.of gives null, or the
                // status is different, the message falls back to the code, e.g. a 500 gives "HTTP
                // 500".
                SyncRefusal refusal = response.code() == 403
                        ? SyncRefusal.of(response.header("X-HDS-Sync-Refused"),
                        response.header("X-HDS-Min-Version-Code"))
                        : null;
                throw new Exception(refusal != null
                        ? SyncRefusalText.message(context, refusal)
                        : "HTTP " + response.code());
            }
            // On success the raw response text goes back to TestRecordsUpload.
            return responseBody;
        }
    }
}
