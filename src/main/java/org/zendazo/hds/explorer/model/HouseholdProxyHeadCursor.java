/*
 * Writes HouseholdProxyHead objects into the ObjectBox store. put splits the thirteen properties
 * across three native collect calls. The first two carry four string-slot values each, with the
 * type, role and change-reason enums converted to strings first. A closing call then carries the
 * two remaining strings, both dates and the recentlyCreated flag. The closing call returns the id
 * the store used, and put copies it back into the entity.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

import org.zendazo.hds.explorer.model.converters.ProxyHeadChangeReasonConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadRoleConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadTypeConverter;
import org.zendazo.hds.explorer.model.enums.ProxyHeadChangeReason;
import org.zendazo.hds.explorer.model.enums.ProxyHeadRole;
import org.zendazo.hds.explorer.model.enums.ProxyHeadType;

public final class HouseholdProxyHeadCursor extends Cursor<HouseholdProxyHead> {
    /**
     * One converter per enum field; put calls each one only when its field is not null.
     */
    private final ProxyHeadTypeConverter proxyHeadTypeConverter = new ProxyHeadTypeConverter();
    private final ProxyHeadRoleConverter proxyHeadRoleConverter = new ProxyHeadRoleConverter();
    private final ProxyHeadChangeReasonConverter reasonConverter = new ProxyHeadChangeReasonConverter();
    /**
     * Ids come from HouseholdProxyHead_; put swaps each one for 0 when its field is null so that
     * slot is skipped.
     */
    private static final int __ID_visitCode = HouseholdProxyHead_.visitCode.id;
    private static final int __ID_householdCode = HouseholdProxyHead_.householdCode.id;
    private static final int __ID_proxyHeadType = HouseholdProxyHead_.proxyHeadType.id;
    private static final int __ID_proxyHeadCode = HouseholdProxyHead_.proxyHeadCode.id;
    private static final int __ID_proxyHeadName = HouseholdProxyHead_.proxyHeadName.id;
    private static final int __ID_proxyHeadRole = HouseholdProxyHead_.proxyHeadRole.id;
    private static final int __ID_startDate = HouseholdProxyHead_.startDate.id;
    private static final int __ID_endDate = HouseholdProxyHead_.endDate.id;
    private static final int __ID_reason = HouseholdProxyHead_.reason.id;
    private static final int __ID_reasonOther = HouseholdProxyHead_.reasonOther.id;
    private static final int __ID_collectedId = HouseholdProxyHead_.collectedId.id;
    private static final int __ID_recentlyCreated = HouseholdProxyHead_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = HouseholdProxyHead_.recentlyCreatedUri.id;
    private static final HouseholdProxyHead_.HouseholdProxyHeadIdGetter ID_GETTER = HouseholdProxyHead_.__ID_GETTER;

    /**
     * Ties the cursor to its transaction and native handle, with HouseholdProxyHead_ describing
     * the entity.
     */
    public HouseholdProxyHeadCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, HouseholdProxyHead_.__INSTANCE, boxStore);
    }

    public long getId(HouseholdProxyHead entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Each field value travels with its property id, or with 0 when it is null. For example, a
     * null reasonOther gives __id8 = 0, and nothing is written for it.
     */
    public long put(HouseholdProxyHead entity) {
        String visitCode = entity.visitCode;
        int __id1 = visitCode != null ? __ID_visitCode : 0;
        String householdCode = entity.householdCode;
        int __id2 = householdCode != null ? __ID_householdCode : 0;
        ProxyHeadType proxyHeadType = entity.proxyHeadType;
        int __id3 = proxyHeadType != null ? __ID_proxyHeadType : 0;
        String proxyHeadCode = entity.proxyHeadCode;
        int __id4 = proxyHeadCode != null ? __ID_proxyHeadCode : 0;
        // Flag 1 opens the object, and the key 0L is a placeholder because only the closing call
        // carries entity.id.
        collect400000(this.cursor, 0L, 1, __id1, visitCode, __id2, householdCode, __id3, __id3 != 0 ? this.proxyHeadTypeConverter.convertToDatabaseValue(proxyHeadType) : null, __id4, proxyHeadCode);
        String proxyHeadName = entity.proxyHeadName;
        int __id5 = proxyHeadName != null ? __ID_proxyHeadName : 0;
        ProxyHeadRole proxyHeadRole = entity.proxyHeadRole;
        int __id6 = proxyHeadRole != null ? __ID_proxyHeadRole : 0;
        ProxyHeadChangeReason reason = entity.reason;
        int __id7 = reason != null ? __ID_reason : 0;
        String reasonOther = entity.reasonOther;
        int __id8 = reasonOther != null ? __ID_reasonOther : 0;
        // Role and reason go through their converters only when present, so a null reason sends
        // (0, null).
        collect400000(this.cursor, 0L, 0, __id5, proxyHeadName, __id6, __id6 != 0 ? this.proxyHeadRoleConverter.convertToDatabaseValue(proxyHeadRole) : null, __id7, __id7 != 0 ? this.reasonConverter.convertToDatabaseValue(reason) : null, __id8, reasonOther);
        String collectedId = entity.collectedId;
        int __id9 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id10 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Date startDate = entity.startDate;
        int __id11 = startDate != null ? __ID_startDate : 0;
        Date endDate = entity.endDate;
        int __id12 = endDate != null ? __ID_endDate : 0;
        // Closing call with flag 2: collectedId and recentlyCreatedUri take the string slots.
        // startDate and endDate become epoch milliseconds in the long slots; a null startDate
        // sends id 0 with 0L. recentlyCreated is always written under its id as 1L or 0L. The int,
        // float and double slots are unused. With entity.id at 0, the store assigns a new id.
        long newId = collect313311(this.cursor, entity.id, 2, __id9, collectedId, __id10, recentlyCreatedUri, 0, null, 0, null, __id11, (__id11 == 0 || startDate == null) ? 0L : startDate.getTime(), __id12, (__id12 == 0 || endDate == null) ? 0L : endDate.getTime(), __ID_recentlyCreated, entity.recentlyCreated ? 1L : 0L, 0, 0, 0, 0, 0, 0, 0, 0.0f, 0, 0.0d);
        // Stores the returned id on the entity so later puts target the same object.
        entity.id = newId;
        return newId;
    }

    /**
     * Lets the store create a HouseholdProxyHeadCursor for a given transaction and native cursor
     * handle.
     */
    static final class Factory implements CursorFactory<HouseholdProxyHead> {
        @Override
        public Cursor<HouseholdProxyHead> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new HouseholdProxyHeadCursor(tx, cursor, boxStore);
        }
    }
}
