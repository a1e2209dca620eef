package io.objectbox;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ObjectBox's ModelBuilder, compiled on Arm where ObjectBox's native library is not
 * served (see BoxStore). The generated MyObjectBox describes every entity through it; build()
 * packs what the stand-in store needs of that description (names, property ids, types, flags
 * and ToOne fields) into the bytes BoxStoreBuilder is given. Uids, index ids and the "last id"
 * values guard the native store's schema history, which the stand-in does not keep, so they are
 * taken and not used.
 */
public class ModelBuilder {

    /** Property flag: unique index. */
    static final int UNIQUE = 32;
    /** Property flag: no Java field; the value lives in a ToOne. */
    static final int VIRTUAL = 1024;

    private final List<EntityBuilder> entities = new ArrayList<>();

    public EntityBuilder entity(String name) {
        EntityBuilder entity = new EntityBuilder(name);
        entities.add(entity);
        return entity;
    }

    public ModelBuilder lastEntityId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastIndexId(int id, long uid) {
        return this;
    }

    public ModelBuilder lastRelationId(int id, long uid) {
        return this;
    }

    /** One line per property: entity, name, property id, flags and the ToOne field ("-" if none). */
    public byte[] build() {
        StringBuilder text = new StringBuilder();
        for (EntityBuilder entity : entities) {
            for (PropertyBuilder p : entity.properties) {
                text.append(entity.name).append('\t').append(p.name).append('\t').append(p.id)
                        .append('\t').append(p.flags).append('\t')
                        .append(p.virtualTarget == null ? "-" : p.virtualTarget).append('\n');
            }
        }
        // The bytes are tab-separated UTF-8 text that read() parses, unlike ObjectBox, whose model
        // is a FlatBuffers buffer for its native library.
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Reads build()'s bytes back: entity name to its properties by property id. */
    static Map<String, Map<Integer, PropertyBuilder>> read(byte[] model) {
        Map<String, Map<Integer, PropertyBuilder>> byEntity = new LinkedHashMap<>();
        for (String line : new String(model, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.split("\t");
            if (f.length < 5) {
                continue;
            }
            PropertyBuilder p = new PropertyBuilder(f[1], f[4].equals("-") ? null : f[4]);
            p.id = Integer.parseInt(f[2]);
            p.flags = Integer.parseInt(f[3]);
            byEntity.computeIfAbsent(f[0], k -> new LinkedHashMap<>()).put(p.id, p);
        }
        return byEntity;
    }

    /** Collects one entity's properties. */
    public class EntityBuilder {

        final String name;
        final List<PropertyBuilder> properties = new ArrayList<>();

        EntityBuilder(String name) {
            this.name = name;
        }

        public EntityBuilder id(int id, long uid) {
            return this;
        }

        public EntityBuilder lastPropertyId(int id, long uid) {
            return this;
        }

        public EntityBuilder flags(int flags) {
            return this;
        }

        public PropertyBuilder property(String name, int type) {
            return property(name, null, null, type);
        }

        public PropertyBuilder property(String name, String targetEntityName, String virtualTarget,
                                        int type) {
            // The type and target entity are dropped here, while ObjectBox records both in the
            // model.
            PropertyBuilder property = new PropertyBuilder(name, virtualTarget);
            properties.add(property);
            return property;
        }

        public ModelBuilder entityDone() {
            return ModelBuilder.this;
        }
    }

    /** One property: its id, flags and, for a ToOne's target id, the ToOne field's name. */
    public static class PropertyBuilder {

        final String name;
        final String virtualTarget;
        int id;
        int flags;

        PropertyBuilder(String name, String virtualTarget) {
            this.name = name;
            this.virtualTarget = virtualTarget;
        }

        public PropertyBuilder id(int id, long uid) {
            this.id = id;
            return this;
        }

        public PropertyBuilder indexId(int id, long uid) {
            return this;
        }

        public PropertyBuilder flags(int flags) {
            this.flags = flags;
            return this;
        }
    }
}
