/*
 * Describes the TrackingList entity to ObjectBox: its names, entity id 9, the seven persisted
 * properties, and the id getter and cursor factory the store uses to read and write it.
 * TrackingListCursor reads each property's id from here, so these values and the cursor's put must
 * stay in step.
 */
package org.zendazo.hds.explorer.model.followup;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

public final class TrackingList_ implements EntityInfo<TrackingList> {

  public static final String __DB_NAME = "TrackingList";
  /**
   * getEntityId returns the literal 9 rather than this constant, so the two must change together;
   * the same holds for the names returned by getEntityName and getDbName.
   */
  public static final int __ENTITY_ID = 9;
  public static final String __ENTITY_NAME = "TrackingList";
  public static final Class<TrackingList> __ENTITY_CLASS = TrackingList.class;

  public static final CursorFactory<TrackingList> __CURSOR_FACTORY = new TrackingListCursor.Factory();
  static final TrackingListIdGetter __ID_GETTER = new TrackingListIdGetter();

  // Must be created before the properties, which reference it
  public static final TrackingList_ __INSTANCE = new TrackingList_();

  /**
   * After the owner come the position in __ALL_PROPERTIES, then the property id the cursor uses,
   * then the type and the name; the true marks id as the key property.
   */
  public static final Property<TrackingList> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
  public static final Property<TrackingList> code = new Property<>(__INSTANCE, 1, 2, String.class, "code");
  public static final Property<TrackingList> name = new Property<>(__INSTANCE, 2, 3, String.class, "name");
  public static final Property<TrackingList> title = new Property<>(__INSTANCE, 3, 4, String.class, "title");
  public static final Property<TrackingList> details = new Property<>(__INSTANCE, 4, 5, String.class, "details");
  /**
   * modules is stored as a String through StringCollectionConverter, while the entity field is a
   * Set; its property id 8 differs from its position 5, and completionRate has id 7, so position
   * and id cannot be swapped for each other.
   */
  public static final Property<TrackingList> modules = new Property<>(__INSTANCE, 5, 8, String.class, "modules", false, "modules", StringCollectionConverter.class, Set.class);
  public static final Property<TrackingList> completionRate = new Property<>(__INSTANCE, 6, 7, Double.class, "completionRate");

  @SuppressWarnings("unchecked")
  public static final Property<TrackingList>[] __ALL_PROPERTIES = new Property[]{
          id,
          code,
          name,
          title,
          details,
          modules,
          completionRate
  };

  public static final Property<TrackingList> __ID_PROPERTY = id;

  @Override
  public Property<TrackingList> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public Property<TrackingList>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public IdGetter<TrackingList> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<TrackingList> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    return 9;
  }

  @Override
  public String getEntityName() {
    return "TrackingList";
  }

  @Override
  public Class<TrackingList> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return "TrackingList";
  }

  static final class TrackingListIdGetter implements IdGetter<TrackingList> {
    @Override
    public long getId(TrackingList object) {
      return object.id;
    }
  }
}
