/*
 * Describes the PregnancyVisit entity to the ObjectBox store: its names, numeric entity id, twenty
 * property descriptors, id getter, cursor factory and the to-many link to its child records. All
 * of these are static fields built once when the class loads. The EntityInfo methods only hand
 * back those same instances, so the store and any query share one set of descriptors. Queries name
 * columns through the Property fields, and the store calls getCursorFactory to obtain
 * PregnancyVisitCursor objects for writing.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.ToOne;

import java.util.Date;
import java.util.List;

import org.zendazo.hds.explorer.model.converters.BirthPlaceConverter;
import org.zendazo.hds.explorer.model.converters.BreastFeedingStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyStatusConverter;
import org.zendazo.hds.explorer.model.converters.PregnancyVisitTypeConverter;
import org.zendazo.hds.explorer.model.enums.BirthPlace;
import org.zendazo.hds.explorer.model.enums.BreastFeedingStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyStatus;
import org.zendazo.hds.explorer.model.enums.PregnancyVisitType;

public final class PregnancyVisit_ implements EntityInfo<PregnancyVisit> {

    /**
     * Name the store uses for the entity, returned by getDbName; here it equals the entity name.
     */
    public static final String __DB_NAME = "PregnancyVisit";

    /**
     * Numeric id of this entity in the store's model, returned by getEntityId.
     */
    public static final int __ENTITY_ID = 34;

    public static final String __ENTITY_NAME = "PregnancyVisit";

    public static final Class<PregnancyVisit> __ENTITY_CLASS = PregnancyVisit.class;

    /**
     * Shared factory that the store reaches through getCursorFactory to build cursors over this
     * entity.
     */
    public static final io.objectbox.internal.CursorFactory<PregnancyVisit> __CURSOR_FACTORY = new PregnancyVisitCursor.Factory();

    /**
     * One shared getter that reads the id field straight from an entity; getIdGetter returns it.
     */
    @Internal
    static final org.zendazo.hds.explorer.model.PregnancyVisit_.PregnancyVisitIdGetter __ID_GETTER = new org.zendazo.hds.explorer.model.PregnancyVisit_.PregnancyVisitIdGetter();

    /**
     * Singleton passed to every Property and to the relation below. It is declared before them
     * because static fields initialise in declaration order, and a later declaration would leave
     * them holding null.
     */
    public final static PregnancyVisit_ __INSTANCE = new PregnancyVisit_();

    /**
     * Each Property takes this info object, its ordinal (its position in __ALL_PROPERTIES, 0 to
     * 19), its model property id, its Java type and its name; the true flag marks id as the
     * primary key.
     */
    public final static io.objectbox.Property<PregnancyVisit> id = new io.objectbox.Property<>(__INSTANCE, 0, 1, long.class,
            "id", true, "id");

    public final static io.objectbox.Property<PregnancyVisit> code = new io.objectbox.Property<>(__INSTANCE, 1, 2, String.class, "code");

    public final static io.objectbox.Property<PregnancyVisit> visitCode = new io.objectbox.Property<>(__INSTANCE, 2, 3, String.class, "visitCode");

    public final static io.objectbox.Property<PregnancyVisit> motherCode = new io.objectbox.Property<>(__INSTANCE, 3, 4, String.class, "motherCode");

    /**
     * The trailing arguments name a converter and the enum type. The entity field holds a
     * PregnancyStatus, while the stored value is the String the converter produces, as the
     * String.class type shows.
     */
    public final static io.objectbox.Property<PregnancyVisit> status = new io.objectbox.Property<>(__INSTANCE, 4, 5, String.class, "status",
            false, "status", PregnancyStatusConverter.class, PregnancyStatus.class);

    /**
     * The boxed Integer type lets this value be null, unlike the primitive recentlyCreated further
     * down.
     */
    public final static io.objectbox.Property<PregnancyVisit> visitNumber = new io.objectbox.Property<>(__INSTANCE, 5, 6, Integer.class,
            "visitNumber");

    public final static io.objectbox.Property<PregnancyVisit> visitType = new io.objectbox.Property<>(__INSTANCE, 6, 7, String.class, "visitType",
            false, "visitType", PregnancyVisitTypeConverter.class, PregnancyVisitType.class);

    public final static io.objectbox.Property<PregnancyVisit> visitDate = new io.objectbox.Property<>(__INSTANCE, 7, 8, Date.class, "visitDate");

    public final static io.objectbox.Property<PregnancyVisit> weeksGestation = new io.objectbox.Property<>(__INSTANCE, 8, 9, Integer.class,
            "weeksGestation");

    public final static io.objectbox.Property<PregnancyVisit> prenatalCareReceived = new io.objectbox.Property<>(__INSTANCE, 9, 10, Boolean.class,
            "prenatalCareReceived");

    /**
     * Model ids are not contiguous: after 10 this one is 14. The second number must therefore be
     * read from the code, not inferred from the position.
     */
    public final static io.objectbox.Property<PregnancyVisit> hasBirthPlan = new io.objectbox.Property<>(__INSTANCE, 10, 14, Boolean.class,
            "hasBirthPlan");

    public final static io.objectbox.Property<PregnancyVisit> expectedBirthPlace = new io.objectbox.Property<>(__INSTANCE, 11, 15, String.class,
            "expectedBirthPlace", false, "expectedBirthPlace", BirthPlaceConverter.class, BirthPlace.class);

    /**
     * Model ids go on 19, 20, 21 from here while ordinals count 12, 13, 14; only the ordinal
     * follows the array order.
     */
    public final static io.objectbox.Property<PregnancyVisit> postpartumComplications = new io.objectbox.Property<>(__INSTANCE, 12, 19, Boolean.class,
            "postpartumComplications");

    public final static io.objectbox.Property<PregnancyVisit> postpartumComplicationDetails = new io.objectbox.Property<>(__INSTANCE, 13, 20, String.class,
            "postpartumComplicationDetails");

    public final static io.objectbox.Property<PregnancyVisit> breastfeedingStatus = new io.objectbox.Property<>(__INSTANCE, 14, 21, String.class,
            "breastfeedingStatus", false, "breastfeedingStatus", BreastFeedingStatusConverter.class, BreastFeedingStatus.class);

    public final static io.objectbox.Property<PregnancyVisit> resumedDailyActivities = new io.objectbox.Property<>(__INSTANCE, 15, 22, Boolean.class,
            "resumedDailyActivities");

    public final static io.objectbox.Property<PregnancyVisit> attendedPostpartumCheckup = new io.objectbox.Property<>(__INSTANCE, 16, 23, Boolean.class,
            "attendedPostpartumCheckup");

    public final static io.objectbox.Property<PregnancyVisit> collectedId = new io.objectbox.Property<>(__INSTANCE, 17, 24, String.class,
            "collectedId");

    /**
     * Primitive boolean, so it always has a value, unlike the Boolean properties above, which may
     * be null.
     */
    public final static io.objectbox.Property<PregnancyVisit> recentlyCreated = new io.objectbox.Property<>(__INSTANCE, 18, 25, boolean.class,
            "recentlyCreated");

    public final static io.objectbox.Property<PregnancyVisit> recentlyCreatedUri = new io.objectbox.Property<>(__INSTANCE, 19, 26, String.class,
            "recentlyCreatedUri");

    /**
     * Array order matches each property's ordinal. It is built after the properties because
     * building it earlier would fill it with nulls.
     */
    @SuppressWarnings("unchecked")
    public final static io.objectbox.Property<PregnancyVisit>[] __ALL_PROPERTIES = new io.objectbox.Property[]{
            id,
            code,
            visitCode,
            motherCode,
            status,
            visitNumber,
            visitType,
            visitDate,
            weeksGestation,
            prenatalCareReceived,
            hasBirthPlan,
            expectedBirthPlace,
            postpartumComplications,
            postpartumComplicationDetails,
            breastfeedingStatus,
            resumedDailyActivities,
            attendedPostpartumCheckup,
            collectedId,
            recentlyCreated,
            recentlyCreatedUri
    };

    /**
     * id is both the first property and the primary key that getIdProperty reports.
     */
    public final static io.objectbox.Property<PregnancyVisit> __ID_PROPERTY = id;

    /**
     * Describes the childs list as a backlink. Children are found through
     * PregnancyVisitChild_.visitId, the property behind each child's visit ToOne, so the link is
     * kept on the child side and the list is resolved from it. The first getter reads a visit's
     * childs list and the second reads a child's visit, letting ObjectBox reach both ends on a
     * live object.
     */
    public final static io.objectbox.relation.RelationInfo<PregnancyVisit, PregnancyVisitChild> childs =
            new io.objectbox.relation.RelationInfo<PregnancyVisit, PregnancyVisitChild>(__INSTANCE, org.zendazo.hds.explorer.model.PregnancyVisitChild_.__INSTANCE,
                    new io.objectbox.internal.ToManyGetter<PregnancyVisit, org.zendazo.hds.explorer.model.PregnancyVisitChild>() {
                        @Override
                        public List<org.zendazo.hds.explorer.model.PregnancyVisitChild> getToMany(PregnancyVisit entity) {
                            return entity.childs;
                        }
                    }, org.zendazo.hds.explorer.model.PregnancyVisitChild_.visitId, new ToOneGetter<org.zendazo.hds.explorer.model.PregnancyVisitChild, PregnancyVisit>() {
                        @Override
                        public ToOne<PregnancyVisit> getToOne(org.zendazo.hds.explorer.model.PregnancyVisitChild entity) {
                            return entity.visit;
                        }
                    });

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<PregnancyVisit> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Returns the shared array itself, so changing an element would change it for every caller.
     */
    @Override
    public Property<PregnancyVisit>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<PregnancyVisit> getIdProperty() {
        return __ID_PROPERTY;
    }

    /**
     * Hands back the single shared getter rather than a new one per call.
     */
    @Override
    public IdGetter<PregnancyVisit> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public io.objectbox.internal.CursorFactory<PregnancyVisit> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Returns the id field with no checks, so passing a null entity throws NullPointerException.
     */
    @Internal
    static final class PregnancyVisitIdGetter implements IdGetter<PregnancyVisit> {
        @Override
        public long getId(PregnancyVisit object) {
            return object.id;
        }
    }


}
