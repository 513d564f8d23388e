// Stand-in for Realm's Java API (io.realm), whose native core cannot load on a JVM.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm extends BaseRealm {
    private static RealmConfiguration defaultConfiguration;
    private static final ExecutorService asyncTransactions = Executors.newSingleThreadExecutor();

    Realm(RealmConfiguration configuration) {
        super(configuration);
    }

    /** Sets the default configuration ("default.realm") unless one is set already. */
    public static synchronized void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) { configuration = defaultConfiguration; }
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        // Each call makes a new instance, each to be closed alone, whereas Realm hands back one
        // counted instance per thread and configuration.
        return new Realm(configuration);
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the transaction and commits it; if it throws, the transaction is cancelled and the error rethrown. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    /** Runs the transaction on a background thread; the callbacks come back on this thread's looper. */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                       final Transaction.OnError onError) {
        checkIfValid();
        final Looper looper = Looper.myLooper();
        final Handler handler = looper == null ? null : new Handler(looper);
        asyncTransactions.execute(() -> {
            Throwable failure = null;
            try (Realm bgRealm = Realm.getInstance(configuration)) {
                bgRealm.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            }
            final Throwable error = failure;
            Runnable callback = () -> {
                if (error == null) { if (onSuccess != null) onSuccess.onSuccess(); }
                else if (onError != null) onError.onError(error);
            };
            // Without a looper the callback runs on the background thread; Realm instead throws
            // IllegalStateException when callbacks are given there.
            if (handler != null) handler.post(callback); else callback.run();
        });
    }

    /** Stores a copy of the object and returns that managed copy. */
    public <E> E copyToRealm(E object) {
        return copy(object, false);
    }

    public void insert(Object object) {
        copy(object, false);
    }

    /** With a @PrimaryKey, the stored object with the same key takes the new values; otherwise the object is added. */
    public void insertOrUpdate(Object object) {
        copy(object, true);
    }

    /** An unmanaged copy of a managed object. */
    public <E> E copyFromRealm(E object) {
        checkIfValid();
        // A shallow copy: list and object fields stay shared with the managed object, unlike
        // Realm's deep copy, and an unmanaged argument is copied too rather than refused.
        return ObjectStore.copy(object);
    }

    public void delete(Class<?> clazz) {
        checkIfValid();
        store.checkInTransaction();
        store.clear(clazz);
    }

    @SuppressWarnings("unchecked")
    private <E> E copy(E object, boolean update) {
        checkIfValid();
        store.checkInTransaction();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (store.contains(object)) {
            return object;
        }
        Field primaryKey = ObjectStore.primaryKey(object.getClass());
        if (primaryKey != null) {
            Object key = ObjectStore.get(primaryKey, object);
            E existing = (E) store.find(object.getClass(), primaryKey, key);
            if (existing != null) {
                // Realm throws RealmPrimaryKeyConstraintException here, not
                // IllegalArgumentException.
                if (!update) throw new IllegalArgumentException("Primary key value already exists: " + key);
                ObjectStore.copyFields(object, existing);
                store.touch();
                return existing;
            }
        }
        E copy = ObjectStore.copy(object);
        store.add(object.getClass(), copy);
        return copy;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
