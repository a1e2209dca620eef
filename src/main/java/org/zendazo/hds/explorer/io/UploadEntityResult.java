/*
 * Holds the outcome of uploading one collected form, with its reports grouped by entity in the
 * order each entity first appears. errorMessage always starts empty.
 */
package org.zendazo.hds.explorer.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zendazo.hds.explorer.model.CoreCollectedData;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

public class UploadEntityResult implements Serializable {

    public String result;
    public String errorMessage;
    public boolean hasErrors;
    public CoreCollectedData collectedData;
    public Map<CoreFormEntity, List<UploadEntityReport>> uploadReportsMap;

    public UploadEntityResult(String result, CoreCollectedData collectedData, List<UploadEntityReport> reports, boolean hasErrors){
        this.result = result;
        this.hasErrors = hasErrors;
        this.errorMessage = "";
        this.collectedData = collectedData;

        buildMap(reports);
    }

    private void buildMap(List<UploadEntityReport> reports) {

        // LinkedHashMap keeps entities in first-seen order, so reports for A, B, A give A with the
        // first and third report, then B with the second.
        uploadReportsMap = new LinkedHashMap<>();

        for (UploadEntityReport report : reports) {
            List<UploadEntityReport> list = uploadReportsMap.get(report.getEntity());

            // The first report for an entity creates its list; later ones append to it.
            if (list == null) {
                list = new ArrayList<>();
                uploadReportsMap.put(report.getEntity(), list);
            }

            list.add(report);

        }

    }
}
