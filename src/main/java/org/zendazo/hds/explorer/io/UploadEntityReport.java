package org.zendazo.hds.explorer.io;

import java.io.Serializable;

import org.zendazo.hds.explorer.model.enums.CoreFormEntity;

/** One report line of a form's upload, about one of the entities the form writes. */
public class UploadEntityReport implements Serializable {

    private final CoreFormEntity entity;

    /**
     * The entity is final, so a report stays about the one entity it was made for.
     */
    public UploadEntityReport(CoreFormEntity entity) {
        this.entity = entity;
    }

    public CoreFormEntity getEntity() {
        return entity;
    }
}
