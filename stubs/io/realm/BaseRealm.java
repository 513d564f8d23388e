// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

import java.io.Closeable;

/** What Realm and DynamicRealm share: the store of their configuration, transactions, closing. */
public abstract class BaseRealm implements Closeable {
    final RealmConfiguration configuration;
    final ObjectStore store;
    private boolean closed;

    BaseRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = ObjectStore.of(configuration);
    }

    public void beginTransaction() {
        checkIfValid();
        store.begin();
    }

    public void commitTransaction() {
        checkIfValid();
        store.commit();
    }

    public void cancelTransaction() {
        checkIfValid();
        store.cancel();
    }

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    /** Always current: every instance of a configuration reads the same objects. */
    public void refresh() {
        checkIfValid();
    }

    public boolean isClosed() {
        return closed;
    }

    /** A write transaction still open on this thread is cancelled. */
    @Override
    public void close() {
        if (!closed && isInTransaction()) store.cancel();
        closed = true;
    }

    void checkIfValid() {
        if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }
}
