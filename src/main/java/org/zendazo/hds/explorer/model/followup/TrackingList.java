/*
 * An ObjectBox entity for a follow-up list, with its modules set kept in one indexed string column
 * through StringCollectionConverter.
 */
package org.zendazo.hds.explorer.model.followup;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * A follow-up list of subjects to visit, sent by the server.
 */
@Entity
public class TrackingList {

    /**
     * ObjectBox gives a new id on put while this is 0.
     */
    @Id
    public long id;

    public String code;

    public String name;

    public String title;

    public String details;

    @Index
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> modules;

    public Double completionRate;
}
