/*
 * Creates plain threads named from a shared counter, so each thread gets a distinct number.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdWorkerThreadFactory implements ThreadFactory {
    public final AtomicInteger threadCount = new AtomicInteger(1);

    public AdWorkerThreadFactory(TaskExecutorOwner owner) {
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // getAndIncrement is atomic, so concurrent calls get distinct numbers: the first thread is
        // "#1", the next "#2".
        int threadNumber = this.threadCount.getAndIncrement();
        String name = new StringBuilder(42).append("AdWorker(SCION_TASK_EXECUTOR) #").append(threadNumber).toString();
        return new Thread(runnable, name);
    }
}
