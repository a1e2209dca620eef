/*
 * Holds one extension link from a core form to another form, with flags that default to false and
 * an insertion-ordered column mapping.
 */
package org.zendazo.hds.explorer.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

public class CoreFormExtension {
    public long id;

    public String formName;
    public String formId;
    public CoreFormEntity formEntity;
    public String extFormId;
    public String extFormFilePath;
    public boolean required = false;
    public boolean enabled = false;
    public Map<String, String> columnsMapping = new LinkedHashMap<>();
}
