/*
 * Declares a stored ObjectBox entity keyed by a unique SyncEntity value. It holds the date, status
 * and text of one download result.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Unique;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.SyncEntityConverter;
import org.zendazo.hds.explorer.model.converters.SyncStatusConverter;
import org.zendazo.hds.explorer.model.enums.SyncEntity;
import org.zendazo.hds.explorer.model.enums.SyncStatus;

/**
 * When and how the last download of one leg ended; one row per leg.
 */
@Entity
public class SyncReport {

    @Id
    public long id;

    /**
     * Unique and stored as an Integer via SyncEntityConverter, so a second row for the same leg
     * cannot be put.
     */
    @Unique
    @Convert(converter = SyncEntityConverter.class, dbType = Integer.class)
    public SyncEntity reportId;

    public Date date;

    @Convert(converter = SyncStatusConverter.class, dbType = Integer.class)
    public SyncStatus status;

    public String description;
}
