// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import io.realm.annotations.PrimaryKey;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/** The objects of one configuration, kept in memory: one table per model class (or class name). */
final class ObjectStore {
    private static final Map<String, ObjectStore> STORES = new HashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    final RealmSchema schema = new RealmSchema(this);
    private final Map<Object, List<Object>> tables = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();
    private Map<Object, List<Object>> backup;
    /** The rows and their field values when the transaction began (see commit). */
    private List<Object> before;
    private long version;

    static synchronized ObjectStore of(RealmConfiguration configuration) {
        ObjectStore store = STORES.get(configuration.name);
        if (store == null) STORES.put(configuration.name, store = new ObjectStore());
        return store;
    }

    /** The store holding this object, or null when it is not managed. */
    static synchronized ObjectStore owner(Object object) {
        for (ObjectStore store : STORES.values()) if (store.contains(object)) return store;
        return null;
    }

    synchronized long version() { return version; }

    synchronized List<Object> rows(Object table) {
        List<Object> rows = tables.get(table);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    synchronized boolean contains(Object object) {
        for (List<Object> rows : tables.values()) for (Object row : rows) if (row == object) return true;
        return false;
    }

    synchronized void add(Object table, Object object) {
        List<Object> rows = tables.get(table);
        if (rows == null) tables.put(table, rows = new ArrayList<>());
        rows.add(object);
        version++;
    }

    synchronized boolean remove(Object object) {
        for (List<Object> rows : tables.values()) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i) == object) {
                    rows.remove(i);
                    if (object instanceof RealmObject) ((RealmObject) object).deleted = true;
                    version++;
                    return true;
                }
            }
        }
        return false;
    }

    synchronized void clear(Object table) {
        for (Object row : rows(table)) remove(row);
        tables.remove(table);
    }

    synchronized void touch() { version++; }

    /** The stored object of this class whose primary key equals key, or null. */
    synchronized Object find(Class<?> table, Field primaryKey, Object key) {
        for (Object row : rows(table)) if (same(get(primaryKey, row), key)) return row;
        return null;
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread())
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    void begin() {
        if (writeLock.isHeldByCurrentThread())
            throw new IllegalStateException("The Realm is already in a write transaction.");
        writeLock.lock();
        synchronized (this) {
            backup = new HashMap<>();
            for (Map.Entry<Object, List<Object>> e : tables.entrySet()) backup.put(e.getKey(), new ArrayList<>(e.getValue()));
            before = snapshot();
        }
    }

    /** Each table's rows (by identity) with their field values, to tell whether a transaction changed anything. */
    private List<Object> snapshot() {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Object, List<Object>> e : tables.entrySet()) {
            out.add(e.getKey());
            for (Object row : e.getValue()) {
                out.add(System.identityHashCode(row));
                if (row instanceof DynamicRealmObject) out.add(new HashMap<>(((DynamicRealmObject) row).values));
                for (Class<?> c = row.getClass(); c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass())
                    for (Field f : c.getDeclaredFields()) {
                        if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                        Object value = get(f, row);
                        out.add(value instanceof java.util.Collection ? new ArrayList<>((java.util.Collection<?>) value) : value);
                    }
            }
        }
        return out;
    }

    /** As Realm, a transaction that changed nothing (e.g. one that only read) notifies no listener. */
    void commit() {
        checkInTransaction();
        boolean changed;
        synchronized (this) { backup = null; version++; changed = !snapshot().equals(before); before = null; }
        writeLock.unlock();
        if (changed) notifyListeners();
    }

    /** Puts back the objects each table held when the transaction began (fields set on managed objects stay). */
    void cancel() {
        checkInTransaction();
        synchronized (this) {
            tables.clear();
            tables.putAll(backup);
            for (List<Object> rows : tables.values())
                for (Object row : rows) if (row instanceof RealmObject) ((RealmObject) row).deleted = false;
            backup = null;
            version++;
        }
        writeLock.unlock();
    }

    /** Listeners are called after each commit, on the looper of the thread that added them. */
    synchronized void addListener(Object target, RealmChangeListener<?> listener) {
        Looper looper = Looper.myLooper();
        listeners.add(new Object[]{target, listener, looper == null ? null : new Handler(looper), caller()});
    }

    /** A target's listeners; with a caller, only those that class added (see RealmObject.removeAllChangeListeners). */
    static synchronized void removeListeners(Object target, String caller) {
        for (ObjectStore store : STORES.values()) {
            synchronized (store) {
                for (int i = store.listeners.size() - 1; i >= 0; i--) {
                    Object[] entry = store.listeners.get(i);
                    if (entry[0] == target && (caller == null || caller.equals(entry[3]))) store.listeners.remove(i);
                }
            }
        }
    }

    /** The calling class outside io.realm (its outer class, for lambdas and inner classes). */
    static String caller() {
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String name = frame.getClassName();
            if (!name.startsWith("io.realm.")) {
                int inner = name.indexOf('$');
                return inner < 0 ? name : name.substring(0, inner);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void notifyListeners() {
        List<Object[]> copy;
        synchronized (this) { copy = new ArrayList<>(listeners); }
        for (Object[] entry : copy) {
            // Results whose Realm was closed before the call runs (their screen closed meanwhile)
            // are not told, as Realm stops notifying on close.
            Runnable call = () -> {
                if (entry[0] instanceof RealmResults && !((RealmResults<?>) entry[0]).isValid()) return;
                ((RealmChangeListener<Object>) entry[1]).onChange(entry[0]);
            };
            if (entry[2] != null) ((Handler) entry[2]).post(call); else call.run();
        }
    }

    // ---- fields of model objects, by name, through reflection ----

    static Field primaryKey(Class<?> type) {
        for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    /** The value of a model's field, read from the field itself or else from its getter. */
    static Object read(Object object, String name) {
        if (object instanceof DynamicRealmObject) return ((DynamicRealmObject) object).values.get(name);
        for (Class<?> c = object.getClass(); c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            try {
                return get(c.getDeclaredField(name), object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String getter : new String[]{"get" + cap, "is" + cap, name}) {
            try {
                Method m = object.getClass().getMethod(getter);
                return m.invoke(object);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                + object.getClass().getSimpleName() + "'.");
    }

    static Object get(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies every stored (non-static, non-transient) field of from into to. */
    static void copyFields(Object from, Object to) {
        for (Class<?> c = from.getClass(); c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) continue;
                try {
                    f.setAccessible(true);
                    f.set(to, f.get(from));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** A new unmanaged object of the same class with the same field values. */
    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        try {
            java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A Realm model class needs a constructor without arguments: " + object.getClass(), e);
        }
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }

    /** Orders values as Realm sorts them: null first, numbers by value, others by compareTo. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
