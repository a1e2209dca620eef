/*
 * Writes Household objects into the ObjectBox store inside a transaction. put reads each field and
 * turns the enums and the modules set into string values through the converter fields. It pushes
 * the values through native collect calls: six batches of four string-slot values, then one
 * closing call for the dates, the Integer round and the booleans. The first batch is flagged 1 to
 * start an object and the closing call is flagged 2 to finish it. That closing call returns the
 * stored id, which put writes back into the entity. Property ids come from Household_, so its
 * descriptors must agree with the slot each value takes here.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;
import java.util.Set;

import org.zendazo.hds.explorer.model.converters.HouseholdInstitutionTypeConverter;
import org.zendazo.hds.explorer.model.converters.HouseholdStatusConverter;
import org.zendazo.hds.explorer.model.converters.HouseholdTypeConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadRoleConverter;
import org.zendazo.hds.explorer.model.converters.ProxyHeadTypeConverter;
import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;
import org.zendazo.hds.explorer.model.enums.HouseholdInstitutionType;
import org.zendazo.hds.explorer.model.enums.HouseholdStatus;
import org.zendazo.hds.explorer.model.enums.HouseholdType;
import org.zendazo.hds.explorer.model.enums.ProxyHeadRole;
import org.zendazo.hds.explorer.model.enums.ProxyHeadType;

public final class HouseholdCursor extends Cursor<Household> {
    /**
     * Converters are instance fields, so each cursor has its own; each one turns an enum into the
     * String placed in a string slot.
     */
    private final HouseholdTypeConverter typeConverter = new HouseholdTypeConverter();
    private final HouseholdInstitutionTypeConverter institutionTypeConverter = new HouseholdInstitutionTypeConverter();
    private final ProxyHeadTypeConverter proxyHeadTypeConverter = new ProxyHeadTypeConverter();
    private final ProxyHeadRoleConverter proxyHeadRoleConverter = new ProxyHeadRoleConverter();
    private final HouseholdStatusConverter statusConverter = new HouseholdStatusConverter();
    /**
     * Turns the modules Set into one String for a string slot; put never hands it a null set.
     */
    private final StringCollectionConverter modulesConverter = new StringCollectionConverter();
    /**
     * Property ids are read once from Household_. Passing 0 in place of one of them makes a
     * collect call skip that slot, which is how null fields are left out.
     */
    private static final int __ID_prefixCode = Household_.prefixCode.id;
    private static final int __ID_code = Household_.code.id;
    private static final int __ID_region = Household_.region.id;
    private static final int __ID_location = Household_.location.id;
    private static final int __ID_type = Household_.type.id;
    private static final int __ID_institutionType = Household_.institutionType.id;
    private static final int __ID_institutionTypeOther = Household_.institutionTypeOther.id;
    private static final int __ID_name = Household_.name.id;
    private static final int __ID_headCode = Household_.headCode.id;
    private static final int __ID_headName = Household_.headName.id;
    private static final int __ID_proxyHeadType = Household_.proxyHeadType.id;
    private static final int __ID_proxyHeadCode = Household_.proxyHeadCode.id;
    private static final int __ID_proxyHeadName = Household_.proxyHeadName.id;
    private static final int __ID_proxyHeadRole = Household_.proxyHeadRole.id;
    private static final int __ID_hierarchy1 = Household_.hierarchy1.id;
    private static final int __ID_hierarchy2 = Household_.hierarchy2.id;
    private static final int __ID_hierarchy3 = Household_.hierarchy3.id;
    private static final int __ID_hierarchy4 = Household_.hierarchy4.id;
    private static final int __ID_hierarchy5 = Household_.hierarchy5.id;
    private static final int __ID_hierarchy6 = Household_.hierarchy6.id;
    private static final int __ID_hierarchy7 = Household_.hierarchy7.id;
    private static final int __ID_hierarchy8 = Household_.hierarchy8.id;
    private static final int __ID_residence = Household_.residence.id;
    private static final int __ID_cbhi = Household_.cbhi.id;
    private static final int __ID_status = Household_.status.id;
    private static final int __ID_endDate = Household_.endDate.id;
    private static final int __ID_firstVisitRound = Household_.firstVisitRound.id;
    private static final int __ID_collectedId = Household_.collectedId.id;
    private static final int __ID_recentlyCreated = Household_.recentlyCreated.id;
    private static final int __ID_recentlyCreatedUri = Household_.recentlyCreatedUri.id;
    private static final int __ID_shareable = Household_.shareable.id;
    private static final int __ID_preRegistered = Household_.preRegistered.id;
    private static final int __ID_preRegistrationSent = Household_.preRegistrationSent.id;
    private static final int __ID_modules = Household_.modules.id;
    private static final Household_.HouseholdIdGetter ID_GETTER = Household_.__ID_GETTER;

    /**
     * Binds the cursor to the transaction and the native cursor handle, with Household_ as the
     * entity description.
     */
    public HouseholdCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, Household_.__INSTANCE, boxStore);
    }

    /**
     * Delegates to Household_'s shared id getter, which reads entity.id.
     */
    public long getId(Household entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Stores entity and returns its id. Each nullable field is sent as an (id, value) pair whose
     * id becomes 0 when the field is null. For example, a null location gives __id4 = 0, and no
     * location is written.
     */
    public long put(Household entity) {
        String prefixCode = entity.prefixCode;
        int __id1 = prefixCode != null ? __ID_prefixCode : 0;
        String code = entity.code;
        int __id2 = code != null ? __ID_code : 0;
        String region = entity.region;
        int __id3 = region != null ? __ID_region : 0;
        String location = entity.location;
        int __id4 = location != null ? __ID_location : 0;
        // First batch: flag 1 starts the object, and the key is 0L because only the closing call
        // carries entity.id.
        collect400000(this.cursor, 0L, 1, __id1, prefixCode, __id2, code, __id3, region, __id4, location);
        HouseholdType type = entity.type;
        int __id5 = type != null ? __ID_type : 0;
        HouseholdInstitutionType institutionType = entity.institutionType;
        int __id6 = institutionType != null ? __ID_institutionType : 0;
        String institutionTypeOther = entity.institutionTypeOther;
        int __id7 = institutionTypeOther != null ? __ID_institutionTypeOther : 0;
        String name = entity.name;
        int __id8 = name != null ? __ID_name : 0;
        // Enums are converted only when their id is non-zero, so a null type sends (0, null) and
        // the converter never sees null.
        collect400000(this.cursor, 0L, 0, __id5, __id5 != 0 ? this.typeConverter.convertToDatabaseValue(type) : null, __id6, __id6 != 0 ? this.institutionTypeConverter.convertToDatabaseValue(institutionType) : null, __id7, institutionTypeOther, __id8, name);
        String headCode = entity.headCode;
        int __id9 = headCode != null ? __ID_headCode : 0;
        String headName = entity.headName;
        int __id10 = headName != null ? __ID_headName : 0;
        ProxyHeadType proxyHeadType = entity.proxyHeadType;
        int __id11 = proxyHeadType != null ? __ID_proxyHeadType : 0;
        String proxyHeadCode = entity.proxyHeadCode;
        int __id12 = proxyHeadCode != null ? __ID_proxyHeadCode : 0;
        // proxyHeadType is converted inside its batch just like type, while the head codes and
        // names go in as plain strings.
        collect400000(this.cursor, 0L, 0, __id9, headCode, __id10, headName, __id11, __id11 != 0 ? this.proxyHeadTypeConverter.convertToDatabaseValue(proxyHeadType) : null, __id12, proxyHeadCode);
        String proxyHeadName = entity.proxyHeadName;
        int __id13 = proxyHeadName != null ? __ID_proxyHeadName : 0;
        ProxyHeadRole proxyHeadRole = entity.proxyHeadRole;
        int __id14 = proxyHeadRole != null ? __ID_proxyHeadRole : 0;
        String hierarchy1 = entity.hierarchy1;
        int __id15 = hierarchy1 != null ? __ID_hierarchy1 : 0;
        String hierarchy2 = entity.hierarchy2;
        int __id16 = hierarchy2 != null ? __ID_hierarchy2 : 0;
        collect400000(this.cursor, 0L, 0, __id13, proxyHeadName, __id14, __id14 != 0 ? this.proxyHeadRoleConverter.convertToDatabaseValue(proxyHeadRole) : null, __id15, hierarchy1, __id16, hierarchy2);
        String hierarchy3 = entity.hierarchy3;
        int __id17 = hierarchy3 != null ? __ID_hierarchy3 : 0;
        String hierarchy4 = entity.hierarchy4;
        int __id18 = hierarchy4 != null ? __ID_hierarchy4 : 0;
        String hierarchy5 = entity.hierarchy5;
        int __id19 = hierarchy5 != null ? __ID_hierarchy5 : 0;
        String hierarchy6 = entity.hierarchy6;
        int __id20 = hierarchy6 != null ? __ID_hierarchy6 : 0;
        collect400000(this.cursor, 0L, 0, __id17, hierarchy3, __id18, hierarchy4, __id19, hierarchy5, __id20, hierarchy6);
        String hierarchy7 = entity.hierarchy7;
        int __id21 = hierarchy7 != null ? __ID_hierarchy7 : 0;
        String hierarchy8 = entity.hierarchy8;
        int __id22 = hierarchy8 != null ? __ID_hierarchy8 : 0;
        String residence = entity.residence;
        int __id23 = residence != null ? __ID_residence : 0;
        String cbhi = entity.cbhi;
        int __id24 = cbhi != null ? __ID_cbhi : 0;
        // All eight hierarchy levels, residence and cbhi are plain strings, split across batches
        // only because each call takes four.
        collect400000(this.cursor, 0L, 0, __id21, hierarchy7, __id22, hierarchy8, __id23, residence, __id24, cbhi);
        HouseholdStatus status = entity.status;
        int __id25 = status != null ? __ID_status : 0;
        String collectedId = entity.collectedId;
        int __id26 = collectedId != null ? __ID_collectedId : 0;
        String recentlyCreatedUri = entity.recentlyCreatedUri;
        int __id27 = recentlyCreatedUri != null ? __ID_recentlyCreatedUri : 0;
        Set<String> modules = entity.modules;
        int __id28 = modules != null ? __ID_modules : 0;
        // modules goes through modulesConverter into a string slot like the enums. An empty set is
        // not null, so it is still converted and written.
        collect400000(this.cursor, 0L, 0, __id25, __id25 != 0 ? this.statusConverter.convertToDatabaseValue(status) : null, __id26, collectedId, __id27, recentlyCreatedUri, __id28, __id28 != 0 ? this.modulesConverter.convertToDatabaseValue(modules) : null);
        // The non-string fields are gathered for the closing call: the date and the round fill
        // long slots, and the booleans fill long and int slots.
        Date endDate = entity.endDate;
        int __id29 = endDate != null ? __ID_endDate : 0;
        Integer firstVisitRound = entity.firstVisitRound;
        int __id30 = firstVisitRound != null ? __ID_firstVisitRound : 0;
        // Boolean ids are always set and never zeroed, so a false value is stored as 0 rather than
        // skipped.
        int __id31 = __ID_recentlyCreated;
        boolean recentlyCreated = entity.recentlyCreated;
        int __id32 = __ID_shareable;
        boolean shareable = entity.shareable;
        int __id33 = __ID_preRegistered;
        boolean preRegistered = entity.preRegistered;
        int __id34 = __ID_preRegistrationSent;
        boolean preRegistrationSent = entity.preRegistrationSent;
        // Closing call with flag 2 and entity.id as key; an id of 0 lets the store assign a new
        // one. Its three string slots and the byte-array slot are unused (id 0, null). endDate
        // becomes epoch milliseconds through getTime, and firstVisitRound is widened to a long, so
        // 3 becomes 3L. recentlyCreated takes the third long slot, and the other three booleans
        // take the int slots as 1 or 0. The float and double slots are left at id 0.
        long newId = collect313311(this.cursor, entity.id, 2, 0, null, 0, null, 0, null, 0, null, __id29, (__id29 == 0 || endDate == null) ? 0L : endDate.getTime(), __id30, (__id30 == 0 || firstVisitRound == null) ? 0L : firstVisitRound.intValue(), __id31, recentlyCreated ? 1L : 0L, __id32, shareable ? 1 : 0, __id33, preRegistered ? 1 : 0, __id34, preRegistrationSent ? 1 : 0, 0, 0.0f, 0, 0.0d);
        // Writes the returned id back so that a later put of this object passes it as the key.
        entity.id = newId;
        return newId;
    }

    /**
     * Lets the store create a HouseholdCursor for a given transaction and native cursor handle.
     */
    static final class Factory implements CursorFactory<Household> {
        @Override
        public Cursor<Household> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new HouseholdCursor(tx, cursor, boxStore);
        }
    }
}
