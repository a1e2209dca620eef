/*
 * Writes TrackingSubjectList entities into the ObjectBox store. Its Factory creates it for each
 * transaction, TrackingSubjectList_ provides the property ids and the id getter, and put sends
 * seven strings, trackingId, listId and the optional completion rate in two native calls that open
 * and then complete one record and yield its stored id.
 */
package org.zendazo.hds.explorer.model.followup;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

@SuppressWarnings("all")
public final class TrackingSubjectListCursor extends Cursor<TrackingSubjectList> {
  private static final TrackingSubjectList_.TrackingSubjectListIdGetter ID_GETTER = TrackingSubjectList_.__ID_GETTER;

  private static final int __ID_listId = TrackingSubjectList_.listId.id;
  private static final int __ID_trackingId = TrackingSubjectList_.trackingId.id;
  private static final int __ID_title = TrackingSubjectList_.title.id;
  private static final int __ID_forms = TrackingSubjectList_.forms.id;
  private static final int __ID_subjectCode = TrackingSubjectList_.subjectCode.id;
  private static final int __ID_subjectType = TrackingSubjectList_.subjectType.id;
  private static final int __ID_subjectForms = TrackingSubjectList_.subjectForms.id;
  private static final int __ID_subjectVisitCode = TrackingSubjectList_.subjectVisitCode.id;
  private static final int __ID_subjectVisitUuid = TrackingSubjectList_.subjectVisitUuid.id;
  private static final int __ID_completionRate = TrackingSubjectList_.completionRate.id;

  public TrackingSubjectListCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, TrackingSubjectList_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(TrackingSubjectList entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(TrackingSubjectList entity) {
    String title = entity.title;
    // Each nullable field maps to property id 0 when it is null, so its slot is skipped and the
    // field is not stored.
    int __id1 = title != null ? __ID_title : 0;
    String forms = entity.forms;
    int __id2 = forms != null ? __ID_forms : 0;
    String subjectCode = entity.subjectCode;
    int __id3 = subjectCode != null ? __ID_subjectCode : 0;
    String subjectType = entity.subjectType;
    int __id4 = subjectType != null ? __ID_subjectType : 0;

    // The first call carries only four strings; the remaining fields go in the completing call.
    collect400000(cursor, 0, PUT_FLAG_FIRST,
            __id1, title, __id2, forms, __id3, subjectCode, __id4, subjectType);

    String subjectForms = entity.subjectForms;
    int __id5 = subjectForms != null ? __ID_subjectForms : 0;
    String subjectVisitCode = entity.subjectVisitCode;
    int __id6 = subjectVisitCode != null ? __ID_subjectVisitCode : 0;
    String subjectVisitUuid = entity.subjectVisitUuid;
    int __id7 = subjectVisitUuid != null ? __ID_subjectVisitUuid : 0;

    Double completionRate = entity.completionRate;
    int __id10 = completionRate != null ? __ID_completionRate : 0;
    // trackingId and listId are sent with their real property ids on every put, with no null
    // check, so a 0 is stored rather than skipped; completionRate is unboxed only when it is
    // non-null, and otherwise 0 travels with id 0 and is ignored.
    long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
            __id5, subjectForms, __id6, subjectVisitCode, __id7, subjectVisitUuid, 0, null,
            __ID_trackingId, entity.trackingId, __ID_listId, entity.listId, 0, 0,
            0, 0, 0, 0, 0, 0,
            0, 0,
            __id10, __id10 != 0 ? completionRate.doubleValue() : 0);

    // entity.id is overwritten with the store's id, so a later put updates the same record.
    entity.id = __assignedId;
    return __assignedId;
  }

  static final class Factory implements CursorFactory<TrackingSubjectList> {
    @Override
    public Cursor<TrackingSubjectList> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
      return new TrackingSubjectListCursor(tx, cursor, boxStore);
    }
  }
}
