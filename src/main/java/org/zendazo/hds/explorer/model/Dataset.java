/*
 * An ObjectBox entity keyed by the long id, in which every other field is a String except modules:
 * StringCollectionConverter turns that set into one String column, and the index is built on that
 * converted value, so module queries compare against it.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * A server data set (CSV file) that forms read values from.
 */
@Entity
public class Dataset {

    @Id
    public long id;

    public String datasetId;

    public String name;

    public String label;

    public String keyColumn;

    public String tableName;

    public String tableColumn;

    public String tableColumnLabels;

    public String filename;

    public String createdBy;

    public String creationDate;

    public String updatedBy;

    public String updatedDate;

    @Index
    @Convert(converter = StringCollectionConverter.class, dbType = String.class)
    public Set<String> modules;
}
