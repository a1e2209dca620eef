package org.zendazo.hds.forms.model;

/**
 * Where a filled form was saved: the instance's uuid and the absolute path of its XML file.
 */
public class XmlFormResult {

    private final String formUuid;
    private final String filename;

    public XmlFormResult(String formUuid, String filename) {
        this.formUuid = formUuid;
        // SilentFormSave passes the final name here even when the file was written under the
        // staged name.
        this.filename = filename;
    }

    public String getFormUuid() {
        return formUuid;
    }

    public String getFilename() {
        return filename;
    }
}
