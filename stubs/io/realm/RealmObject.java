// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

/** Base of model classes; deleteFromRealm(object) also serves models that are not RealmObjects. */
public abstract class RealmObject implements RealmModel {
    /** Set once the object has been deleted from its store. */
    boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }

    public static <E> void deleteFromRealm(E object) {
        ObjectStore store = ObjectStore.owner(object);
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.checkInTransaction();
        store.remove(object);
    }

    public final <E> void addChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        ObjectStore store = ObjectStore.owner(this);
        if (store == null) throw new IllegalArgumentException("Only RealmObjects managed by Realm can be observed.");
        store.addListener(this, listener);
    }

    /**
     * Realm gives each screen that reads an object its own copy, so removing one copy's listeners
     * leaves the others'. Here the copies are one object: the listeners removed are those added
     * from the calling class.
     */
    public final void removeAllChangeListeners() {
        ObjectStore.removeListeners(this, ObjectStore.caller());
    }
}
