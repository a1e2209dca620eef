package io.objectbox;

import io.objectbox.exception.DbException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for ObjectBox's BoxStore. ObjectBox's Java API needs its native library, which is
 * served for x86_64 only, so on Arm (aarch64) the pom's objectbox-standin-aarch64 profile leaves
 * objectbox-java out and compiles this pure-Java stand-in of the io.objectbox classes the project
 * calls, with only the members it calls. It keeps every entity's objects in memory and appends
 * each commit to one file in the store's directory, which is read back when a store is built on
 * that directory again. One write transaction runs at a time; readers see the last commit.
 */
public class BoxStore {

    final Map<Class<?>, EntityInfo<?>> entities = new HashMap<>();
    /** Entity name to its properties (from the model bytes) by property id. */
    final Map<String, Map<Integer, ModelBuilder.PropertyBuilder>> model;
    /** Entity name to its table as the last commit left it. */
    volatile Map<String, Table> committed;
    final ThreadLocal<Transaction> activeTx = new ThreadLocal<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, Box<?>> boxes = new ConcurrentHashMap<>();
    /** The directories of the stores open in this JVM: one store a directory, as ObjectBox keeps. */
    private static final Set<String> OPEN_DIRECTORIES = ConcurrentHashMap.newKeySet();

    private final File log;
    private final String directory;
    private volatile boolean closed;

    BoxStore(BoxStoreBuilder builder) {
        model = ModelBuilder.read(builder.model);
        Map<String, Table> tables = new HashMap<>();
        for (EntityInfo<?> info : builder.entities) {
            entities.put(info.getEntityClass(), info);
            Set<Integer> unique = new HashSet<>();
            for (ModelBuilder.PropertyBuilder p : model.get(info.getDbName()).values()) {
                if ((p.flags & ModelBuilder.UNIQUE) != 0) {
                    unique.add(p.id);
                }
            }
            tables.put(info.getDbName(), new Table(unique));
        }
        // A builder given no directory fails here; ObjectBox falls back to a default one.
        if (!builder.directory.isDirectory() && !builder.directory.mkdirs()) {
            throw new DbException("Could not create directory: " + builder.directory);
        }
        log = new File(builder.directory, "data.log");
        directory = canonical(builder.directory);
        if (!OPEN_DIRECTORIES.add(directory)) {
            throw new DbException("Another BoxStore is still open for this directory: " + directory);
        }
        try {
            replay(tables);
        } catch (IOException e) {
            OPEN_DIRECTORIES.remove(directory);
            throw new DbException("Could not read " + log, e);
        }
        tables.values().forEach(table -> table.lastId = table.rows.isEmpty() ? 0 : table.rows.lastKey());
        committed = tables;
    }

    private static String canonical(File directory) {
        try {
            return directory.getCanonicalPath();
        } catch (IOException e) {
            throw new DbException("Could not resolve " + directory, e);
        }
    }

    public <T> Box<T> boxFor(Class<T> entityClass) {
        @SuppressWarnings("unchecked")
        Box<T> box = (Box<T>) boxes.computeIfAbsent(entityClass, c -> new Box<>(this, entityInfo(c)));
        return box;
    }

    public void runInTx(Runnable runnable) {
        callUnchecked(true, () -> {
            runnable.run();
            return null;
        });
    }

    public <R> R callInTx(Callable<R> callable) throws Exception {
        return call(true, callable);
    }

    public <T> T callInReadTx(Callable<T> callable) {
        return callUnchecked(false, callable);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Every commit is already in the file, so closing only marks the store closed and frees its directory. */
    public void close() {
        closed = true;
        OPEN_DIRECTORIES.remove(directory);
    }

    @SuppressWarnings("unchecked")
    <T> EntityInfo<T> entityInfo(Class<T> entityClass) {
        EntityInfo<T> info = (EntityInfo<T>) entities.get(entityClass);
        if (info == null) {
            throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        }
        return info;
    }

    <T> Cursor<T> cursor(Class<T> entityClass, Transaction tx) {
        return entityInfo(entityClass).getCursorFactory().createCursor(tx, Cursor.nextHandle(), this);
    }

    /**
     * Runs the work in this thread's transaction, or in a new one that is committed when the work
     * returns and dropped when it throws. A closed store, or a write inside a read transaction, is
     * refused.
     */
    <R> R call(boolean write, Callable<R> work) throws Exception {
        if (closed) {
            throw new IllegalStateException("Store is closed");
        }
        Transaction tx = activeTx.get();
        if (tx != null) {
            if (write && tx.readOnly) {
                throw new IllegalStateException("Cannot start a write transaction inside a read transaction");
            }
            return work.call();
        }
        if (write) {
            writeLock.lock();
        }
        try {
            tx = new Transaction(this, !write);
            activeTx.set(tx);
            R result = work.call();
            if (write) {
                append(tx.changes);
                committed = tx.tables();
            }
            return result;
        } finally {
            activeTx.remove();
            if (write) {
                writeLock.unlock();
            }
        }
    }

    <R> R callUnchecked(boolean write, Callable<R> work) {
        try {
            return call(write, work);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // -- the file: one length-prefixed block per commit, each change as entity, id, row ----------

    private void append(Map<String, Map<Long, Map<Integer, Object>>> changes) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(block);
        for (Map.Entry<String, Map<Long, Map<Integer, Object>>> entity : changes.entrySet()) {
            for (Map.Entry<Long, Map<Integer, Object>> change : entity.getValue().entrySet()) {
                out.writeUTF(entity.getKey());
                out.writeLong(change.getKey());
                Map<Integer, Object> row = change.getValue();
                out.writeInt(row == null ? -1 : row.size());
                if (row != null) {
                    for (Map.Entry<Integer, Object> value : row.entrySet()) {
                        out.writeInt(value.getKey());
                        write(out, value.getValue());
                    }
                }
            }
        }
        if (block.size() == 0) {
            return;
        }
        try (DataOutputStream file = new DataOutputStream(new FileOutputStream(log, true))) {
            file.writeInt(block.size());
            block.writeTo(file);
        }
    }

    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte('S');
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof Long) {
            out.writeByte('J');
            out.writeLong((Long) value);
        } else if (value instanceof Double) {
            out.writeByte('D');
            out.writeDouble((Double) value);
        } else {
            byte[] bytes = (byte[]) value;
            out.writeByte('B');
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    private void replay(Map<String, Table> tables) throws IOException {
        if (!log.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(log)))) {
            while (true) {
                byte[] block;
                try {
                    block = new byte[in.readInt()];
                    in.readFully(block);
                } catch (EOFException e) {
                    // The end, or a commit cut short while being written, which thus never happened.
                    return;
                }
                DataInputStream changes = new DataInputStream(new ByteArrayInputStream(block));
                while (changes.available() > 0) {
                    Table table = tables.get(changes.readUTF());
                    long id = changes.readLong();
                    int size = changes.readInt();
                    Map<Integer, Object> row = size < 0 ? null : new HashMap<>();
                    for (int i = 0; i < size; i++) {
                        row.put(changes.readInt(), read(changes));
                    }
                    // An entity the model no longer has is skipped.
                    if (table != null && row != null) {
                        table.put(id, row);
                    } else if (table != null) {
                        table.remove(id);
                    }
                }
            }
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        switch (in.readByte()) {
            case 'S':
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                return new String(text, StandardCharsets.UTF_8);
            case 'J':
                return in.readLong();
            case 'D':
                return in.readDouble();
            default:
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
        }
    }
}
