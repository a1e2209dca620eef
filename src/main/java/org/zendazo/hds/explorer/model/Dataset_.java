/*
 * Maps the Dataset entity to its ObjectBox schema. Each static Property ties a field name to its
 * ordinal in __ALL_PROPERTIES and to its schema property id. The EntityInfo methods expose these
 * together with entity id 8, the DatasetCursor factory and an id getter. DatasetCursor reads its
 * property ids from here when writing, and query code can build conditions from the same
 * constants.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * Properties for entity "Dataset". Can be used for QueryBuilder and for referencing DB names.
 */
public final class Dataset_ implements EntityInfo<Dataset> {

    // Leave INSTANCE first to prevent NPE
    public static final Dataset_ __INSTANCE = new Dataset_();

    /**
     * The arguments are entity info, ordinal, property id, Java type and name; the extra true and
     * "id" mark the id property and its database name.
     */
    public static final Property<Dataset> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<Dataset> datasetId = new Property<>(__INSTANCE, 1, 2, String.class, "datasetId");

    public static final Property<Dataset> name = new Property<>(__INSTANCE, 2, 3, String.class, "name");

    /**
     * Property ids do not follow the ordinals here: label, tableName, tableColumnLabels and
     * modules carry ids 13 to 16, while the other fields keep lower ids. Code must therefore
     * address columns by id, never by position.
     */
    public static final Property<Dataset> label = new Property<>(__INSTANCE, 3, 13, String.class, "label");

    public static final Property<Dataset> keyColumn = new Property<>(__INSTANCE, 4, 4, String.class, "keyColumn");

    public static final Property<Dataset> tableName = new Property<>(__INSTANCE, 5, 14, String.class, "tableName");

    public static final Property<Dataset> tableColumn = new Property<>(__INSTANCE, 6, 6, String.class, "tableColumn");

    public static final Property<Dataset> tableColumnLabels = new Property<>(__INSTANCE, 7, 15, String.class, "tableColumnLabels");

    public static final Property<Dataset> filename = new Property<>(__INSTANCE, 8, 7, String.class, "filename");

    public static final Property<Dataset> createdBy = new Property<>(__INSTANCE, 9, 8, String.class, "createdBy");

    public static final Property<Dataset> creationDate = new Property<>(__INSTANCE, 10, 9, String.class, "creationDate");

    public static final Property<Dataset> updatedBy = new Property<>(__INSTANCE, 11, 10, String.class, "updatedBy");

    public static final Property<Dataset> updatedDate = new Property<>(__INSTANCE, 12, 11, String.class, "updatedDate");

    /**
     * Stored as a String in the database although the field is a Set; the last two arguments name
     * StringCollectionConverter and the Set type, so reads and queries convert between the two.
     */
    public static final Property<Dataset> modules = new Property<>(__INSTANCE, 13, 16, String.class, "modules", false, "modules", StringCollectionConverter.class, Set.class);

    /**
     * Entry order must follow the ordinals 0 to 13 given to the constructors above.
     */
    @SuppressWarnings("unchecked")
    public static final Property<Dataset>[] __ALL_PROPERTIES = new Property[]{
            id,
            datasetId,
            name,
            label,
            keyColumn,
            tableName,
            tableColumn,
            tableColumnLabels,
            filename,
            createdBy,
            creationDate,
            updatedBy,
            updatedDate,
            modules
    };

    public static final Property<Dataset> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return "Dataset";
    }

    @Override
    public Class<Dataset> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public int getEntityId() {
        // Kept equal to __ENTITY_ID; changing one without the other would report two different ids
        // for this entity.
        return 8;
    }

    @Override
    public String getDbName() {
        return "Dataset";
    }
    
    @Override
    public Property<Dataset>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<Dataset> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<Dataset> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<Dataset> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    public static final Class<Dataset> __ENTITY_CLASS = Dataset.class;

    public static final String __DB_NAME = "Dataset";

    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "Dataset";

    /**
     * One shared factory, which the store asks for a new DatasetCursor each time a transaction
     * needs one.
     */
    public static final CursorFactory<Dataset> __CURSOR_FACTORY = new DatasetCursor.Factory();

    /**
     * DatasetCursor copies this into its own static ID_GETTER, so both refer to the same instance.
     */
    static final DatasetIdGetter __ID_GETTER = new DatasetIdGetter();

    static final class DatasetIdGetter implements IdGetter<Dataset> {
        @Override
        public long getId(Dataset object) {
            // Returns the raw field, so a Dataset that was never stored reports 0.
            return object.id;
        }
    }
}
