/*
 * Writes ApplicationParam objects into the store. put reads the three string fields, marks which
 * ones are present, and sends them with the current id in one native call. It then stores the
 * resulting id back on the object.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class ApplicationParamCursor extends Cursor<ApplicationParam> {
  private final static ApplicationParam_.ApplicationParamIdGetter ID_GETTER = ApplicationParam_.__ID_GETTER;

  private final static int __ID_name = ApplicationParam_.name.id;
  private final static int __ID_type = ApplicationParam_.type.id;
  private final static int __ID_value = ApplicationParam_.value.id;

  public ApplicationParamCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, ApplicationParam_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(ApplicationParam entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(ApplicationParam entity) {
    String name = entity.name;
    // A null string yields property id 0, which makes the store skip that slot, so a null name is
    // stored as absent rather than empty.
    int __id1 = name != null ? __ID_name : 0;
    String type = entity.type;
    int __id2 = type != null ? __ID_type : 0;
    String value = entity.value;
    int __id3 = value != null ? __ID_value : 0;

    // One call carries both PUT_FLAG_FIRST and PUT_FLAG_COMPLETE because all three fields fit in
    // it. The remaining slots are zeros and nulls with id 0, and a current id of 0 lets the store
    // assign a new one.
    long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
        __id1, name, __id2, type, __id3, value,
        0, null, 0, 0L, 0, 0L, 0,
        0L, 0, 0, 0, 0, 0, 0,
        0, 0.0F, 0, 0.0);
    // Without this write-back, a newly inserted object would keep id 0 after the put.
    entity.setId(__assignedId);

    return __assignedId;
  }

  static final class Factory implements CursorFactory<ApplicationParam> {
    @Override
    public Cursor<ApplicationParam> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new ApplicationParamCursor(tx, cursor, boxStore);
    }
  }
}
