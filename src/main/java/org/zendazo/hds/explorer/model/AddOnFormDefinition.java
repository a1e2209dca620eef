package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

import java.io.Serializable;
import java.util.Date;

/**
 * Add On Form Definition downloaded info about each form to be stored in the database
 */
@Entity
public class AddOnFormDefinition implements Serializable {
    public @Id
    long id;

    public String formId;

    public String formVersion;

    public String checksum;

    public String status;

    public String definitionFormat;

    public Date effectiveFrom;

    public Date effectiveTo;

    public Boolean active;

    public Long publishOrder;

    public Integer minTabletBuild;

    /** Path of the downloaded form file, null or empty until downloaded */
    public String filePath;

    public Date downloadedDate;

    public String fileChecksum;

    public String formMap;

    // --- download helpers ---

    public boolean isDownloaded() {
        // A null or empty path both mean the file has not been downloaded.
        return filePath != null && !filePath.isEmpty();
    }

    /**
     * True unless both checksums are known and the downloaded file's checksum differs from the form's checksum.
     */
    public boolean fileIsCurrent() {
        // An unknown checksum on either side counts as current, so a missing checksum never forces
        // a re-download.
        if (fileChecksum == null || checksum == null) return true;
        // Comparison ignores case so upper and lower hex digests match.
        return fileChecksum.equalsIgnoreCase(checksum);
    }

    // --- status helpers ---

    public boolean isPublished() {
        return "PUBLISHED".equalsIgnoreCase(status);
    }

    // --- misc helpers ---

    public String getFileName() {
        // For example formId "abc" and version "2" give "abc-v2.xlsx"; a null part appears as
        // "null".
        return formId + "-v" + formVersion + ".xlsx";
    }

    @Override
    public String toString() {
        return formId + " v" + formVersion + " (" + status + ")";
    }
}
