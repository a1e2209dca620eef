/*
 * Holds one test form definition record with its download details, and turns it into an
 * AddOnFormDefinition, a file name and a display string.
 */
package org.zendazo.hds.explorer.model;

import java.util.Date;

public class TestFormDefinition {
    public long id;
    public String username;
    public String formId;
    public String formVersion;
    public String formName;
    public String checksum;
    public String formMap;
    public String filePath;
    public String fileChecksum;
    public Date downloadedDate;

    /**
     * True only when filePath is both non-null and non-empty, so an empty path counts as not
     * downloaded.
     */
    public boolean isDownloaded() {
        return filePath != null && !filePath.isEmpty();
    }

    /**
     * Copies the form and file fields into a new AddOnFormDefinition marked DRAFT and inactive;
     * id, username and formName are not carried over.
     */
    public AddOnFormDefinition asDefinition() {
        AddOnFormDefinition def = new AddOnFormDefinition();
        def.formId = formId;
        def.formVersion = formVersion;
        def.checksum = checksum;
        def.status = "DRAFT";
        def.active = Boolean.FALSE;
        def.formMap = formMap;
        def.filePath = filePath;
        def.fileChecksum = fileChecksum;
        def.downloadedDate = downloadedDate;
        return def;
    }

    /**
     * For formId "f1" and formVersion "3" this gives "f1-v3-test.xlsx"; a null part shows up as
     * "null".
     */
    public String getFileName() { return formId + "-v" + formVersion + "-test.xlsx"; }

    @Override public String toString() { return formId + " v" + formVersion + " (test)"; }
}
