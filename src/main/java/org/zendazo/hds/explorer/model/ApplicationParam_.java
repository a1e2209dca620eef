/*
 * Supplies the ObjectBox metadata for ApplicationParam: the entity name and id, Property constants
 * for id, name, type and value, and the cursor factory and id getter used when objects are stored.
 * ApplicationParamCursor reads the property ids from these constants for each put, and the same
 * constants can reference fields in queries.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ApplicationParam". Can be used for QueryBuilder and for referencing DB names.
 */
public final class ApplicationParam_ implements EntityInfo<ApplicationParam> {

  public static final String __DB_NAME = "ApplicationParam";

  /**
   * getEntityId returns this same number as a literal, so the two must match.
   */
  public static final int __ENTITY_ID = 1;

  public static final String __ENTITY_NAME = "ApplicationParam";

  public static final Class<ApplicationParam> __ENTITY_CLASS = ApplicationParam.class;

  public static final CursorFactory<ApplicationParam> __CURSOR_FACTORY = new ApplicationParamCursor.Factory();

  static final ApplicationParamIdGetter __ID_GETTER = new ApplicationParamIdGetter();

  /**
   * Declared before the Property fields because static initialisation runs in textual order and
   * each Property takes this instance as its entity.
   */
  public final static ApplicationParam_ __INSTANCE = new ApplicationParam_();

  /**
   * For each field here the property id is the ordinal plus one. The true flag marks id as the key
   * that getIdProperty returns.
   */
  public final static Property<ApplicationParam> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public final static Property<ApplicationParam> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

  public final static Property<ApplicationParam> type = new Property<>(__INSTANCE, 2, 3, String.class, "type");

  public final static Property<ApplicationParam> value = new Property<>(__INSTANCE, 3, 4, String.class, "value");

  /**
   * Index in this array equals each Property's ordinal.
   */
  @SuppressWarnings("unchecked")
  public final static Property<ApplicationParam>[] __ALL_PROPERTIES = new Property[]{
      id,
      name,
      type,
      value
  };

  public final static Property<ApplicationParam> __ID_PROPERTY = id;

  @Override
  public String getEntityName() {
    return "ApplicationParam";
  }

  @Override
  public Class<ApplicationParam> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return __DB_NAME;
  }

  @Override
  public Property<ApplicationParam>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<ApplicationParam> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<ApplicationParam> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<ApplicationParam> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    // Literal mirrors __ENTITY_ID; changing only one of them would report two different entity
    // ids.
    return 1;
  }

  static final class ApplicationParamIdGetter implements IdGetter<ApplicationParam> {
    @Override
    public long getId(ApplicationParam object) {
      // Goes through getId(), the same accessor that ApplicationParamCursor.put uses to pass the
      // existing id.
      return object.getId();
    }
  }
}
