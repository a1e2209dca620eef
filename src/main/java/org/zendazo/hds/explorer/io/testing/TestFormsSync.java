/*
 * Runs one test-form sync for a user. It fetches the form list with an authenticated GET, parses
 * it, and merges it with that user's stored definitions. It then downloads form files into a
 * "test" folder under the forms path, deletes the files of ended forms, and updates the ObjectBox
 * store. The result is the number of kept forms, or -1 when an argument is missing or any step
 * throws; per-form download failures are only logged.
 */
package org.zendazo.hds.explorer.io.testing;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import io.objectbox.Box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.database.Bootstrap;
import org.zendazo.hds.explorer.database.ObjectBoxDatabase;
import org.zendazo.hds.explorer.model.TestFormDefinition;
import org.zendazo.hds.explorer.model.TestFormDefinition_;
import org.zendazo.hds.explorer.update.AndroidDeviceInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class TestFormsSync {

    /**
     * Each form's file URL is the base URL plus this path, then formId, a slash and formVersion.
     */
    public static final String WORKBOOK_PATH = "/api/export/testform/";

    private TestFormsSync() {
    }

    public static int run(Context context, String baseUrl, String username, String password) {
        if (baseUrl == null || username == null || password == null) {
            return -1;
        }
        Box<TestFormDefinition> box =
                ObjectBoxDatabase.get().boxFor(TestFormDefinition.class);
        // These device headers are sent with the list request and with every form download.
        Map<String, String> mobile = AndroidDeviceInfo.read(context).headers();
        try {
            XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
            byte[] response = get(baseUrl + TestForms.LIST_PATH, username, password, mobile);
            xml.setInput(new ByteArrayInputStream(response), "UTF-8");
            List<TestFormDefinition> forms = TestForms.parse(xml, username);

            TestForms.Storage files = storage(context);
            // The query is limited to this username, so other users' forms are never merged or
            // removed.
            TestForms.Merge merged = TestForms.merge(
                    box.query(TestFormDefinition_.username.equal(username))
                            .build().find(), forms);

            // Forms whose download failed are still saved by box.put below, just without a new
            // file.
            List<String> failed = TestForms.download(merged.keep,
                    form -> get(baseUrl + WORKBOOK_PATH + form.formId + "/"
                            + form.formVersion, username, password, mobile), files);
            for (String aWall : failed) {
                Log.e("testforms", "not on this tablet - " + aWall);
            }

            // A null filePath means no file was ever written, so there is nothing to delete.
            for (TestFormDefinition expired : merged.ended) {
                if (expired.filePath != null) {
                    files.delete(expired.filePath);
                }
            }
            // If anything above throws, neither the remove nor the put runs, so the box keeps its
            // earlier contents.
            box.remove(merged.ended);
            box.put(merged.keep);
            return merged.keep.size();
        } catch (Exception e) {
            Log.e("testforms", "the test forms were not read: " + e.getMessage());
            return -1;
        }
    }

    private static TestForms.Storage storage(Context context) {
        final File folder = new File(Bootstrap.getFormsPath(context) + "test");
        return new TestForms.Storage() {
            @Override
            public boolean exists(String path) {
                return path != null && new File(path).exists();
            }

            @Override
            public String write(TestFormDefinition form, byte[] bytes) throws Exception {
                // The folder is created on the first write, and a failed mkdirs makes that form's
                // download fail.
                if (!folder.exists() && !folder.mkdirs()) {
                    throw new IOException("could not make " + folder);
                }
                // Each form is written under its getFileName name, so writing the same name again
                // overwrites the earlier file.
                File target = new File(folder, form.getFileName());
                try (FileOutputStream to = new FileOutputStream(target)) {
                    to.write(bytes);
                }
                return target.getAbsolutePath();
            }

            @Override
            public void delete(String path) {
                // The result of delete is ignored, so a file that cannot be removed stays on disk.
                new File(path).delete();
            }
        };
    }

    /**
     * Sends an HTTP Basic header built from "user:password" in UTF-8. NO_WRAP keeps the Base64
     * text on one line. Headers from the map are set afterwards, so a key with the same name would
     * replace an earlier value. Any status other than 200 throws, and the body is read whole in
     * 8192-byte chunks.
     */
    private static byte[] get(String to, String user, String password,
                              Map<String, String> arrival) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
        c.setRequestMethod("GET");
        c.setReadTimeout(30000);
        c.setConnectTimeout(15000);
        byte[] key = (user + ":" + password).getBytes("UTF-8");
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(key, Base64.NO_WRAP));
        for (Map.Entry<String, String> entry : arrival.entrySet()) {
            c.setRequestProperty(entry.getKey(), entry.getValue());
        }
        try {
            if (c.getResponseCode() != 200) {
                throw new Exception("HTTP " + c.getResponseCode() + " for " + to);
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    all.write(buffer, 0, read);
                }
            }
            return all.toByteArray();
        } finally {
            // disconnect runs on both success and failure.
            c.disconnect();
        }
    }
}
