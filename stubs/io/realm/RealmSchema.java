// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/** The classes of a DynamicRealm by name. */
public class RealmSchema {
    private final ObjectStore store;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(ObjectStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        return classes.get(className);
    }

    public RealmObjectSchema create(String className) {
        if (classes.containsKey(className)) throw new IllegalArgumentException("Class already exists: " + className);
        RealmObjectSchema schema = new RealmObjectSchema(store, className);
        classes.put(className, schema);
        return schema;
    }

    public boolean contains(String className) {
        return classes.containsKey(className);
    }

    /** Removes the class and its objects. */
    public void remove(String className) {
        if (classes.remove(className) == null) throw new IllegalArgumentException("Cannot remove class because it is not in this Realm: " + className);
        store.clear(className);
    }
}
