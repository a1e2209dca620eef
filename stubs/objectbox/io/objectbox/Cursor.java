package io.objectbox;

import io.objectbox.converter.PropertyConverter;
import io.objectbox.exception.DbException;
import io.objectbox.exception.UniqueViolationException;
import io.objectbox.relation.ToOne;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for ObjectBox's Cursor (Arm has no ObjectBox native library; see BoxStore). The
 * generated cursors hand an entity's values to the static collect calls, by property id, in one or
 * more parts; the last part stores them as one row of the transaction. Reading builds the entity
 * back by reflection: its no-arg constructor, each property's field (through the property's
 * converter where it has one), the target id of each ToOne, and the store in {@code __boxStore} so
 * that ToOnes can load targets.
 */
public abstract class Cursor<T> {

    protected static final int PUT_FLAG_FIRST = 1;
    protected static final int PUT_FLAG_COMPLETE = 1 << 1;

    /** The generated code reaches a cursor through its handle only, as with the native one. */
    private static final Map<Long, Cursor<?>> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();
    /** Per entity class: the field of each property, in getAllProperties() order, then __boxStore. */
    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();

    protected final Transaction tx;
    protected final long cursor;
    protected final EntityInfo<T> entityInfo;
    protected final BoxStore boxStoreForEntities;
    private final String entity;
    private final Map<Integer, ModelBuilder.PropertyBuilder> model;
    private final Map<Class<?>, PropertyConverter<Object, Object>> converters = new HashMap<>();
    /** The values collected so far for the put in progress. */
    private Map<Integer, Object> pending;

    protected Cursor(Transaction tx, long cursor, EntityInfo<T> entityInfo, BoxStore boxStore) {
        this.tx = tx;
        this.cursor = cursor;
        this.entityInfo = entityInfo;
        this.boxStoreForEntities = boxStore;
        this.entity = entityInfo.getDbName();
        this.model = boxStore.model.get(entity);
        OPEN.put(cursor, this);
    }

    static long nextHandle() {
        return HANDLES.incrementAndGet();
    }

    protected abstract long getId(T entity);

    public abstract long put(T entity);

    public T get(long key) {
        Map<Integer, Object> row = tx.table(entity).rows.get(key);
        return row == null ? null : read(key, row);
    }

    public List<T> getAll() {
        List<T> all = new ArrayList<>();
        tx.table(entity).rows.forEach((id, row) -> all.add(read(id, row)));
        return all;
    }

    public boolean deleteEntity(long key) {
        return tx.remove(entity, key);
    }

    public void close() {
        OPEN.remove(cursor);
    }

    protected <TARGET> Cursor<TARGET> getRelationTargetCursor(Class<TARGET> targetClass) {
        return boxStoreForEntities.cursor(targetClass, tx);
    }

    /** The stand-in has no ToMany, so a list here is a plain one and there is nothing to store. */
    protected <TARGET> void checkApplyToManyToDb(List<TARGET> list, Class<TARGET> targetClass) {
    }

    // -- collect: strings, byte arrays, longs, ints, floats, doubles (the digits of the name) ----

    protected static long collect313311(long cursor, long keyIfComplete, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2, int idStr3, String valueStr3,
            int idBA1, byte[] valueBA1,
            int idLong1, long valueLong1, int idLong2, long valueLong2, int idLong3, long valueLong3,
            int idInt1, int valueInt1, int idInt2, int valueInt2, int idInt3, int valueInt3,
            int idFloat1, float valueFloat1, int idDouble1, double valueDouble1) {
        return OPEN.get(cursor).start(flags)
                .add(idStr1, valueStr1).add(idStr2, valueStr2).add(idStr3, valueStr3).add(idBA1, valueBA1)
                .add(idLong1, valueLong1).add(idLong2, valueLong2).add(idLong3, valueLong3)
                .add(idInt1, (long) valueInt1).add(idInt2, (long) valueInt2).add(idInt3, (long) valueInt3)
                .add(idFloat1, (double) valueFloat1).add(idDouble1, valueDouble1)
                .finish(keyIfComplete, flags);
    }

    protected static long collect400000(long cursor, long keyIfComplete, int flags,
            int idStr1, String valueStr1, int idStr2, String valueStr2,
            int idStr3, String valueStr3, int idStr4, String valueStr4) {
        return OPEN.get(cursor).start(flags)
                .add(idStr1, valueStr1).add(idStr2, valueStr2).add(idStr3, valueStr3).add(idStr4, valueStr4)
                .finish(keyIfComplete, flags);
    }

    protected static long collect002033(long cursor, long keyIfComplete, int flags,
            int idLong1, long valueLong1, int idLong2, long valueLong2,
            int idFloat1, float valueFloat1, int idFloat2, float valueFloat2, int idFloat3, float valueFloat3,
            int idDouble1, double valueDouble1, int idDouble2, double valueDouble2,
            int idDouble3, double valueDouble3) {
        return OPEN.get(cursor).start(flags)
                .add(idLong1, valueLong1).add(idLong2, valueLong2)
                .add(idFloat1, (double) valueFloat1).add(idFloat2, (double) valueFloat2)
                .add(idFloat3, (double) valueFloat3)
                .add(idDouble1, valueDouble1).add(idDouble2, valueDouble2).add(idDouble3, valueDouble3)
                .finish(keyIfComplete, flags);
    }

    protected static long collect004000(long cursor, long keyIfComplete, int flags,
            int idLong1, long valueLong1, int idLong2, long valueLong2,
            int idLong3, long valueLong3, int idLong4, long valueLong4) {
        return OPEN.get(cursor).start(flags)
                .add(idLong1, valueLong1).add(idLong2, valueLong2)
                .add(idLong3, valueLong3).add(idLong4, valueLong4)
                .finish(keyIfComplete, flags);
    }

    private Cursor<T> start(int flags) {
        if ((flags & PUT_FLAG_FIRST) != 0 || pending == null) {
            pending = new HashMap<>();
        }
        return this;
    }

    /** A property id of 0 marks an unused slot; a null value is left out as well. */
    private Cursor<T> add(int propertyId, Object value) {
        if (propertyId != 0 && value != null) {
            pending.put(propertyId, value);
        }
        return this;
    }

    /**
     * On the last part, stores the row under the given id, or under the next id when it is 0.
     * An id above every id given out, or a unique value another object holds, is refused.
     */
    private long finish(long key, int flags) {
        if ((flags & PUT_FLAG_COMPLETE) == 0) {
            return 0;
        }
        Map<Integer, Object> row = pending;
        pending = null;
        Table table = tx.table(entity);
        if (key > table.lastId) {
            throw new IllegalArgumentException("ID " + key + " of " + entity
                    + " is above the last ID given out (" + table.lastId + "); use ID 0 to insert new objects");
        }
        long id = key != 0 ? key : table.lastId + 1;
        row.put(entityInfo.getIdProperty().id, id);
        for (ModelBuilder.PropertyBuilder p : model.values()) {
            Object value = row.get(p.id);
            boolean unique = (p.flags & ModelBuilder.UNIQUE) != 0;
            Long holder = unique && value != null ? table.holder(p.id, value) : null;
            if (holder != null && holder != id) {
                throw new UniqueViolationException("Unique constraint for " + entity + "." + p.name
                        + " would be violated by putting entity with ID " + id
                        + " because same property value already exists in entity with ID " + holder);
            }
        }
        tx.put(entity, id, row);
        return id;
    }

    // -- reading --------------------------------------------------------------------------------

    T read(long id, Map<Integer, Object> row) {
        try {
            Constructor<T> constructor = entityInfo.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            Property<T>[] properties = entityInfo.getAllProperties();
            Field[] fields = fields();
            for (int i = 0; i < properties.length; i++) {
                Property<T> p = properties[i];
                Object value = row.get(p.id);
                if (p.isVirtual) {
                    ((ToOne<?>) fields[i].get(object)).setTargetId(value == null ? 0 : (Long) value);
                } else if (value != null || p.converterClass != null) {
                    // As in ObjectBox, a converter is also handed a null stored value.
                    fields[i].set(object, p.converterClass != null
                            ? converter(p).convertToEntityProperty(value == null ? null : as(value, p.type))
                            : as(value, fields[i].getType()));
                }
            }
            if (fields[properties.length] != null) {
                fields[properties.length].set(object, boxStoreForEntities);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DbException("Could not read " + entity + " " + id, e);
        }
    }

    private Field[] fields() {
        return FIELDS.computeIfAbsent(entityInfo.getEntityClass(), type -> {
            Property<T>[] properties = entityInfo.getAllProperties();
            Field[] fields = new Field[properties.length + 1];
            for (int i = 0; i < properties.length; i++) {
                Property<T> p = properties[i];
                String name = p.isVirtual ? model.get(p.id).virtualTarget : p.name;
                fields[i] = field(type, name);
                if (fields[i] == null) {
                    throw new DbException(type.getName() + " has no field " + name);
                }
            }
            fields[properties.length] = field(type, "__boxStore");
            return fields;
        });
    }

    static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private PropertyConverter<Object, Object> converter(Property<T> p) throws ReflectiveOperationException {
        PropertyConverter<Object, Object> converter = converters.get(p.converterClass);
        if (converter == null) {
            Constructor<?> constructor = p.converterClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            converter = (PropertyConverter<Object, Object>) constructor.newInstance();
            converters.put(p.converterClass, converter);
        }
        return converter;
    }

    /** A stored value (String, Long, Double or byte[]) as the given Java type. */
    private static Object as(Object value, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return (Long) value != 0;
        } else if (type == int.class || type == Integer.class) {
            return ((Long) value).intValue();
        } else if (type == Date.class) {
            return new Date((Long) value);
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        return value;
    }
}
