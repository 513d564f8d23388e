// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** One class of a DynamicRealm: its fields with their attributes. */
public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final ObjectStore store;
    private final String className;
    private final Map<String, Set<FieldAttribute>> fields = new LinkedHashMap<>();

    RealmObjectSchema(ObjectStore store, String className) {
        this.store = store;
        this.className = className;
    }

    private Set<FieldAttribute> attributes(String fieldName) {
        Set<FieldAttribute> attributes = fields.get(fieldName);
        if (attributes == null) throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        return attributes;
    }

    private RealmObjectSchema put(String fieldName, FieldAttribute... attributes) {
        if (fields.containsKey(fieldName)) throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        Set<FieldAttribute> set = EnumSet.noneOf(FieldAttribute.class);
        set.addAll(Arrays.asList(attributes));
        if (set.contains(FieldAttribute.PRIMARY_KEY)) addPrimaryKeyTo(set);
        fields.put(fieldName, set);
        return this;
    }

    private void addPrimaryKeyTo(Set<FieldAttribute> set) {
        for (Set<FieldAttribute> other : fields.values())
            if (other.contains(FieldAttribute.PRIMARY_KEY)) throw new IllegalStateException(className + " already has a primary key.");
        set.add(FieldAttribute.PRIMARY_KEY);
        set.add(FieldAttribute.INDEXED);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // The fieldType argument is ignored, so no type is recorded or checked. Realm rejects an
        // unsupported field type with IllegalArgumentException.
        return put(fieldName, attributes);
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        // The linked class schema is ignored. Realm links the new field to that class.
        return put(fieldName);
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        return put(fieldName);
    }

    /** Removes the field from the class and from each of its objects. */
    public RealmObjectSchema removeField(String fieldName) {
        attributes(fieldName);
        fields.remove(fieldName);
        for (Object row : store.rows(className)) ((DynamicRealmObject) row).values.remove(fieldName);
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    public RealmObjectSchema addIndex(String fieldName) {
        // A field that already has an index gets no error here, unlike Realm, which throws
        // IllegalStateException.
        attributes(fieldName).add(FieldAttribute.INDEXED);
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        addPrimaryKeyTo(attributes(fieldName));
        return this;
    }

    /** The primary key field also loses its index. */
    public RealmObjectSchema removePrimaryKey() {
        for (Set<FieldAttribute> set : fields.values()) {
            if (set.remove(FieldAttribute.PRIMARY_KEY)) {
                set.remove(FieldAttribute.INDEXED);
                return this;
            }
        }
        throw new IllegalStateException(className + " doesn't have a primary key.");
    }

    /** Applies the function to every object of the class. */
    public RealmObjectSchema transform(Function function) {
        for (Object row : store.rows(className)) function.apply((DynamicRealmObject) row);
        return this;
    }
}
