/*
 * Stores each core form record collected on the tablet as an entity. The upload run reads all of
 * them, keeps those still owed, orders them by reading the file named in formFilename, and writes
 * each server answer back into the upload fields before putting the record again.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;
import io.objectbox.relation.ToOne;

import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.converters.CoreFormEntityConverter;
import org.zendazo.hds.explorer.model.converters.CoreFormRecordTypeConverter;
import org.zendazo.hds.explorer.model.converters.StringListConverter;
import org.zendazo.hds.explorer.model.enums.CoreFormEntity;
import org.zendazo.hds.explorer.model.enums.CoreFormRecordType;

/**
 * One core form record collected on this tablet: which entity it wrote, the form file it was
 * saved to, and how its upload went.
 */
@Entity
public class CoreCollectedData {

    @Id
    public long id;

    @Convert(converter = CoreFormEntityConverter.class, dbType = String.class)
    public CoreFormEntity formEntity;

    @Convert(converter = CoreFormRecordTypeConverter.class, dbType = String.class)
    public CoreFormRecordType recordType;

    public long visitId;

    public long formEntityId;

    public String formEntityCode;

    public String formEntityCodes;

    public String formEntityName;

    /**
     * Unique, so a put that repeats another record's form uuid fails in the store.
     */
    @Unique
    public String formUuid;

    public String formFilename;

    public String pendingFormFile;

    public String formVersion;

    public Date createdDate;

    public Date updatedDate;

    /**
     * Set true with uploadedWithError false when the server accepts, and false with
     * uploadedWithError true when it refuses, so the two always move together.
     */
    public boolean uploaded;

    public Date uploadedDate;

    public boolean uploadedWithError;

    public String uploadedError;

    public String uploadedErrorClass;

    /**
     * The server's messages as JSON text: written on refusal, cleared to null on acceptance.
     */
    public String uploadedErrorMessages;

    public boolean uploadFinal;

    public boolean uploadExcluded;

    /**
     * Cleared whenever the server accepts the record again.
     */
    public boolean uploadReturned;

    public String uploadReturnNote;

    public String uploadReturnedAt;

    /**
     * Indexed so that records can be looked up by the collected id an entity carries.
     */
    @Index
    public String collectedId;

    public String collectedBy;

    public String startedBy;

    @Convert(converter = StringListConverter.class, dbType = String.class)
    public List<String> coreMediaFiles;

    @Convert(converter = StringListConverter.class, dbType = String.class)
    public List<String> extensionMediaFiles;

    public boolean extensionCollected;

    public String extensionCollectedUri;

    public Date extensionCollectedDate;

    public String extensionCollectedFilepath;

    /**
     * Its target id is the extensionId property of CoreCollectedData_, which has no field in this
     * class.
     */
    public ToOne<CoreFormExtension> extension = new ToOne<>(this, CoreCollectedData_.extension);

    /** Set by the cursor on put and get, so the relations can load their targets. */
    transient BoxStore __boxStore;
}
