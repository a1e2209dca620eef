/*
 * Describes the TrackingSubjectList entity to ObjectBox: entity id 10, eleven properties, the id
 * getter and the cursor factory. Static fields initialise in textual order, so the factory and id
 * getter exist before __INSTANCE, and the properties that reference __INSTANCE come after it;
 * TrackingSubjectListCursor caches each property's id from here when it loads.
 */
package org.zendazo.hds.explorer.model.followup;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class TrackingSubjectList_ implements EntityInfo<TrackingSubjectList> {

  public static final String __DB_NAME = "TrackingSubjectList";
  /**
   * The same value appears as the literal 10 in getEntityId, and the names repeat in getEntityName
   * and getDbName, so an edit must change both places.
   */
  public static final int __ENTITY_ID = 10;
  public static final String __ENTITY_NAME = "TrackingSubjectList";
  public static final Class<TrackingSubjectList> __ENTITY_CLASS = TrackingSubjectList.class;

  public static final CursorFactory<TrackingSubjectList> __CURSOR_FACTORY = new TrackingSubjectListCursor.Factory();
  static final TrackingSubjectListIdGetter __ID_GETTER = new TrackingSubjectListIdGetter();

  // Must be created before the properties, which reference it
  public static final TrackingSubjectList_ __INSTANCE = new TrackingSubjectList_();

  public static final Property<TrackingSubjectList> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
  /**
   * listId is declared int and trackingId long; the cursor sends both on every put without a null
   * check.
   */
  public static final Property<TrackingSubjectList> listId = new Property<>(__INSTANCE, 1, 2, int.class, "listId");
  public static final Property<TrackingSubjectList> trackingId = new Property<>(__INSTANCE, 2, 3, long.class, "trackingId");
  public static final Property<TrackingSubjectList> title = new Property<>(__INSTANCE, 3, 4, String.class, "title");
  public static final Property<TrackingSubjectList> forms = new Property<>(__INSTANCE, 4, 5, String.class, "forms");
  public static final Property<TrackingSubjectList> subjectCode = new Property<>(__INSTANCE, 5, 6, String.class, "subjectCode");
  public static final Property<TrackingSubjectList> subjectType = new Property<>(__INSTANCE, 6, 7, String.class, "subjectType");
  public static final Property<TrackingSubjectList> subjectForms = new Property<>(__INSTANCE, 7, 8, String.class, "subjectForms");
  /**
   * Property ids need not follow declaration order: subjectVisitCode and subjectVisitUuid take 11
   * and 12, while completionRate, last in the list, keeps 10, and put writes each value under
   * these ids, not under its position.
   */
  public static final Property<TrackingSubjectList> subjectVisitCode = new Property<>(__INSTANCE, 8, 11, String.class, "subjectVisitCode");
  public static final Property<TrackingSubjectList> subjectVisitUuid = new Property<>(__INSTANCE, 9, 12, String.class, "subjectVisitUuid");
  public static final Property<TrackingSubjectList> completionRate = new Property<>(__INSTANCE, 10, 10, Double.class, "completionRate");

  /**
   * The properties are listed in the same order as each one's first numeric argument, 0 to 10.
   */
  @SuppressWarnings("unchecked")
  public static final Property<TrackingSubjectList>[] __ALL_PROPERTIES = new Property[]{
          id,
          listId,
          trackingId,
          title,
          forms,
          subjectCode,
          subjectType,
          subjectForms,
          subjectVisitCode,
          subjectVisitUuid,
          completionRate
  };

  public static final Property<TrackingSubjectList> __ID_PROPERTY = id;

  @Override
  public Property<TrackingSubjectList> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public Property<TrackingSubjectList>[] getAllProperties() {
    return __ALL_PROPERTIES;
  }

  @Override
  public IdGetter<TrackingSubjectList> getIdGetter() {
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<TrackingSubjectList> getCursorFactory() {
    return __CURSOR_FACTORY;
  }

  @Override
  public int getEntityId() {
    return 10;
  }

  @Override
  public String getEntityName() {
    return "TrackingSubjectList";
  }

  @Override
  public Class<TrackingSubjectList> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    return "TrackingSubjectList";
  }

  static final class TrackingSubjectListIdGetter implements IdGetter<TrackingSubjectList> {
    @Override
    public long getId(TrackingSubjectList object) {
      // Reads the id field directly; the cursor's getId goes through this getter.
      return object.id;
    }
  }
}
