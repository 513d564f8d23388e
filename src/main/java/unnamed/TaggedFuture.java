/*
 * Wraps a ListenableFuture and attaches a value and a name to it. Every Future and listener method
 * forwards straight to the wrapped future, so completion, results, timeouts and cancellation all
 * come from it; the tag data is fixed at construction and only read afterwards.
 */
package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class TaggedFuture<E, V> implements ListenableFuture<V> {
    public final E value;
    public final String name;
    public final ListenableFuture<V> delegate;

    public TaggedFuture(E value, String name, ListenableFuture<V> delegate) {
        this.value = value;
        this.name = name;
        this.delegate = delegate;
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        this.delegate.addListener(runnable, executor);
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean cancel(boolean z) {
        return this.delegate.cancel(z);
    }

    @Override
    public final V get() throws InterruptedException, ExecutionException {
        return this.delegate.get();
    }

    @Override
    public final boolean isCancelled() {
        return this.delegate.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return this.delegate.isDone();
    }

    @Override
    public final String toString() {
        String str = this.name;
        int identityHashCode = System.identityHashCode(this);
        int length = String.valueOf(str).length();
        // Produces name@identityHashCode; the extra 12 characters cover the "@" and up to 11
        // digits and sign of an int such as -2147483648. A null name prints as "null", the same
        // text String.valueOf measured, so a null name with hash 42 gives "null@42".
        StringBuilder sb = new StringBuilder(length + 12);
        sb.append(str);
        sb.append("@");
        sb.append(identityHashCode);
        return sb.toString();
    }

    public final E getValue() {
        return this.value;
    }

    @Override
    public final V get(long j, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.delegate.get(j, timeUnit);
    }
}
