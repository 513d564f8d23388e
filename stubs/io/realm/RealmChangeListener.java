// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
