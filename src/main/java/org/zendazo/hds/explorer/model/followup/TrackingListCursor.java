/*
 * Writes TrackingList entities into the ObjectBox store: the Factory builds this cursor for a
 * transaction, TrackingList_ supplies the cached property ids and the id getter, and put sends the
 * fields to the native cursor in two calls, the first opening the record and the second finishing
 * it and returning the stored id.
 */
package org.zendazo.hds.explorer.model.followup;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

@SuppressWarnings("all")
public final class TrackingListCursor extends Cursor<TrackingList> {
  private static final TrackingList_.TrackingListIdGetter ID_GETTER = TrackingList_.__ID_GETTER;

  /**
   * Turns the modules Set into the String value that TrackingList_ declares for that property.
   */
  private final StringCollectionConverter modulesConverter = new StringCollectionConverter();

  private static final int __ID_code = TrackingList_.code.id;
  private static final int __ID_name = TrackingList_.name.id;
  private static final int __ID_title = TrackingList_.title.id;
  private static final int __ID_details = TrackingList_.details.id;
  private static final int __ID_modules = TrackingList_.modules.id;
  private static final int __ID_completionRate = TrackingList_.completionRate.id;

  public TrackingListCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, TrackingList_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(TrackingList entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(TrackingList entity) {
    String code = entity.code;
    // A null field gets property id 0, which leaves its slot unwritten, so null fields are simply
    // absent from the stored record.
    int __id1 = code != null ? __ID_code : 0;
    String name = entity.name;
    int __id2 = name != null ? __ID_name : 0;
    String title = entity.title;
    int __id3 = title != null ? __ID_title : 0;
    String details = entity.details;
    int __id4 = details != null ? __ID_details : 0;

    collect400000(cursor, 0, PUT_FLAG_FIRST,
            __id1, code, __id2, name, __id3, title, __id4, details);

    Set<String> modules = entity.modules;
    int __id5 = modules != null ? __ID_modules : 0;
    Double completionRate = entity.completionRate;
    int __id6 = completionRate != null ? __ID_completionRate : 0;

    // Passes entity.id, so an existing id updates that record while 0 asks the store for a new
    // one; the slots after modules are unused and stay at id 0.
    long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
            __id5, __id5 != 0 ? modulesConverter.convertToDatabaseValue(modules) : null, 0, null, 0, null, 0, null,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, __id6, __id6 != 0 ? completionRate.doubleValue() : 0);

    // Writing the id back makes a later put of this object update it.
    entity.id = __assignedId;
    return __assignedId;
  }

  static final class Factory implements CursorFactory<TrackingList> {
    @Override
    public Cursor<TrackingList> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new TrackingListCursor(tx, cursor, boxStore);
    }
  }
}
