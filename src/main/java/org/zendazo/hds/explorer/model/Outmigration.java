/*
 * Stored record of a member leaving a household, indexed on member, origin, destination and visit
 * codes. migrationType is kept as its converter's string, migrationReasonOther is a free-text
 * field beside migrationReason, and collectedId is unique among stored records.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.OutMigrationTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.OutMigrationType;

/**
 * The departure of a member from a household, to inside or outside the site.
 */
@Entity
public class Outmigration {

    @Id
    public long id;

    @Index
    public String memberCode;

    @Convert(converter = OutMigrationTypeConverter.class, dbType = String.class)
    public OutMigrationType migrationType;

    @Index
    public String originCode;

    @Index
    public String destinationCode;

    public Date migrationDate;

    public String migrationReason;

    public String migrationReasonOther;

    @Index
    public String visitCode;

    @Unique
    public String collectedId;

    public boolean recentlyCreated;

    public String recentlyCreatedUri;
}
