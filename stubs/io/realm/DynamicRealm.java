// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

/** Realm seen through class names, as a migration sees it; its objects are DynamicRealmObjects. */
public class DynamicRealm extends BaseRealm {
    DynamicRealm(RealmConfiguration configuration) {
        super(configuration);
    }

    public RealmSchema getSchema() {
        checkIfValid();
        return store.schema;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        checkIfValid();
        return new RealmQuery<>(this, className);
    }
}
