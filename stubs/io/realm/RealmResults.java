// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Live results: the query is run again whenever the store has changed since the last read. */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final Comparator<Object> order;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query, Comparator<Object> order) {
        this.query = query;
        this.order = order;
    }

    private List<E> rows() {
        long current = query.realm.store.version();
        if (rows == null || version != current) {
            List<E> fresh = query.list();
            if (order != null) fresh.sort(order);
            rows = fresh;
            version = current;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the results as they are when the iteration starts. */
    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> byField = (a, b) -> ObjectStore.compare(ObjectStore.read(a, fieldName), ObjectStore.read(b, fieldName));
        return new RealmResults<>(query, sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
    }

    public boolean deleteAllFromRealm() {
        query.realm.checkIfValid();
        query.realm.store.checkInTransaction();
        List<E> all = rows();
        for (E row : all) query.realm.store.remove(row);
        return !all.isEmpty();
    }

    public boolean isLoaded() {
        // Fixed at true. Realm gives false only while an asynchronous query is unfinished, and
        // every query here runs synchronously.
        return true;
    }

    public boolean isValid() {
        return !query.realm.isClosed();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        query.realm.checkIfValid();
        // No thread check is made here. Realm throws IllegalStateException when a listener is
        // added on a thread without a Looper.
        query.realm.store.addListener(this, listener);
    }

    public void removeAllChangeListeners() {
        ObjectStore.removeListeners(this, null);
    }
}
