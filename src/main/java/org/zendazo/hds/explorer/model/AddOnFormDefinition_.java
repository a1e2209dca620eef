/*
 * Describes the stored AddOnFormDefinition record to the ObjectBox store. It gives the entity name
 * and id, one Property per field, and the cursor factory and id getter the store uses to write and
 * read objects. The static Property constants can also be used to build queries on specific
 * fields. All of this metadata is static and shared. Each Property points back to the single
 * __INSTANCE, which is also the object the interface methods report from.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

public final class AddOnFormDefinition_ implements EntityInfo<AddOnFormDefinition> {

  public static final String __DB_NAME = "AddOnFormDefinition";

  /**
   * Entity id within the store's model. getEntityId returns the same value as a literal, so the
   * two must be changed together.
   */
  public static final int __ENTITY_ID = 37;

  public static final String __ENTITY_NAME = "AddOnFormDefinition";

  public static final Class<AddOnFormDefinition> __ENTITY_CLASS = AddOnFormDefinition.class;

  /**
   * The store uses this factory to create the AddOnFormDefinitionCursor that writes and reads this
   * entity.
   */
  public static final CursorFactory<AddOnFormDefinition> __CURSOR_FACTORY = new AddOnFormDefinitionCursor.Factory();

  /**
   * getIdGetter hands this out, and it reads the key straight from an object.
   */
  static final AddOnFormDefinitionIdGetter __ID_GETTER = new AddOnFormDefinitionIdGetter();

  /**
   * Must stay above the Property fields. Static fields initialise in textual order, so a Property
   * declared earlier would receive null as its entity.
   */
  public final static AddOnFormDefinition_ __INSTANCE = new AddOnFormDefinition_();

  /**
   * The second argument is the ordinal, meaning the position in __ALL_PROPERTIES, and the third is
   * the property id. The true flag marks this as the id property, which __ID_PROPERTY exposes.
   */
  public final static Property<AddOnFormDefinition> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public final static Property<AddOnFormDefinition> formId = new Property<>(__INSTANCE, 1, 2, String.class, "formId");

  public final static Property<AddOnFormDefinition> formVersion = new Property<>(__INSTANCE, 2, 3, String.class, "formVersion");

  public final static Property<AddOnFormDefinition> checksum = new Property<>(__INSTANCE, 3, 4, String.class, "checksum");

  public final static Property<AddOnFormDefinition> status = new Property<>(__INSTANCE, 4, 5, String.class, "status");

  public final static Property<AddOnFormDefinition> definitionFormat = new Property<>(__INSTANCE, 5, 6, String.class, "definitionFormat");

  public final static Property<AddOnFormDefinition> effectiveFrom = new Property<>(__INSTANCE, 6, 7, Date.class, "effectiveFrom");

  public final static Property<AddOnFormDefinition> effectiveTo = new Property<>(__INSTANCE, 7, 8, Date.class, "effectiveTo");

  /**
   * From here on, ordinal and property id diverge. For example, active is at position 8 but has id
   * 11, and filePath is at position 11 but has id 9, so the two numbers cannot be used in place of
   * each other.
   */
  public final static Property<AddOnFormDefinition> active = new Property<>(__INSTANCE, 8, 11, Boolean.class, "active");

  public final static Property<AddOnFormDefinition> publishOrder = new Property<>(__INSTANCE, 9, 12, Long.class, "publishOrder");

  public final static Property<AddOnFormDefinition> minTabletBuild = new Property<>(__INSTANCE, 10, 15, Integer.class, "minTabletBuild");

  public final static Property<AddOnFormDefinition> filePath = new Property<>(__INSTANCE, 11, 9, String.class, "filePath");

  public final static Property<AddOnFormDefinition> downloadedDate = new Property<>(__INSTANCE, 12, 10, Date.class, "downloadedDate");

  public final static Property<AddOnFormDefinition> fileChecksum = new Property<>(__INSTANCE, 13, 14, String.class, "fileChecksum");

  public final static Property<AddOnFormDefinition> formMap = new Property<>(__INSTANCE, 14, 13, String.class, "formMap");

  /**
   * The index in this array equals each Property's ordinal, so index 0 is id and index 14 is
   * formMap.
   */
  @SuppressWarnings("unchecked")
  public final static Property<AddOnFormDefinition>[] __ALL_PROPERTIES = new Property[]{
      id,
      formId,
      formVersion,
      checksum,
      status,
      definitionFormat,
      effectiveFrom,
      effectiveTo,
      active,
      publishOrder,
      minTabletBuild,
      filePath,
      downloadedDate,
      fileChecksum,
      formMap
  };

  public final static Property<AddOnFormDefinition> __ID_PROPERTY = id;

  @Override
  public String getEntityName() {
    return "AddOnFormDefinition";
  }

  @Override
  public Class<AddOnFormDefinition> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Property<AddOnFormDefinition>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<AddOnFormDefinition> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<AddOnFormDefinition> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<AddOnFormDefinition> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    // Literal mirrors __ENTITY_ID.
    return 37;
  }

  static final class AddOnFormDefinitionIdGetter implements IdGetter<AddOnFormDefinition> {
    @Override
    public long getId(AddOnFormDefinition object) {
      // Reads the id field directly rather than going through an accessor.
      return object.id;
    }
  }
}
