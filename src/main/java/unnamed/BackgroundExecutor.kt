/*
 * Runs submitted tasks on one shared thread pool.
 */
package unnamed

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object BackgroundExecutor {
    val instance: BackgroundExecutor get() = this

    private val keepAliveUnit = TimeUnit.SECONDS
    private val coreCount = Runtime.getRuntime().availableProcessors()
    private val workQueue = LinkedBlockingQueue<Runnable>()
    /**
     * Core and maximum size are both the processor count, and the queue is unbounded, so tasks
     * beyond the busy threads wait in the queue instead of starting threads.
     */
    private val executor = ThreadPoolExecutor(coreCount, coreCount, 1L, keepAliveUnit, workQueue)

    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }
}
