/*
 * Stored record of a member's arrival in a household, indexed on member, origin, destination and
 * visit codes. type and extMigType are enums kept as their converters' strings. originOther and
 * migrationReasonOther are free-text fields beside originCode and migrationReason. collectedId is
 * unique among stored records.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ExternalInMigrationTypeConverter;
import org.zendazo.hds.explorer.model.converters.InMigrationTypeConverter;
import org.zendazo.hds.explorer.model.enums.temporal.ExternalInMigrationType;
import org.zendazo.hds.explorer.model.enums.temporal.InMigrationType;

/**
 * The arrival of a member in a household, from inside or outside the site.
 */
@Entity
public class Inmigration {

    @Id
    public long id;

    @Index
    public String memberCode;

    @Convert(converter = InMigrationTypeConverter.class, dbType = String.class)
    public InMigrationType type;

    /**
     * Stored under property id 12 although it is the fourth field (see Inmigration_); the order of
     * fields here does not set the ids.
     */
    @Convert(converter = ExternalInMigrationTypeConverter.class, dbType = String.class)
    public ExternalInMigrationType extMigType;

    @Index
    public String originCode;

    public String originOther;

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
