/*
 * Handles each ActivesCountDeliverable off the main thread on a fixed pool sized to the processor
 * count, then posts the results back through App.mainHandler. A deliverable with a status first
 * asks GroupManager whether the control id changed. The callbacks run on the main thread in the
 * order they were posted.
 */
package unnamed

import com.belberix.App
import com.belberix.rooms.GroupManager
import plato.lib.common.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object DeliverableExecutor {

    val TIMEOUT_UNIT = TimeUnit.SECONDS
    val CORE_COUNT = Runtime.getRuntime().availableProcessors()
    val queue: LinkedBlockingQueue<Runnable> = LinkedBlockingQueue()
    /**
     * Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
     * queue instead of starting threads or being rejected.
     */
    val executor = ThreadPoolExecutor(CORE_COUNT, CORE_COUNT, 1, TIMEOUT_UNIT, queue)

    fun execute(deliverable: ActivesCountDeliverable,
                updateActiveCount: (ActivesCountDeliverable) -> Unit,
                onMessageIdMismatch: (UUID) -> Unit) {

        executor.execute(DeliverTask(deliverable, updateActiveCount, onMessageIdMismatch))
    }

    class DeliverTask(val deliverable: ActivesCountDeliverable,
                      val updateActiveCount: (ActivesCountDeliverable) -> Unit,
                      val onMessageIdMismatch: (UUID) -> Unit): Runnable {

        override fun run() {
            val publicGroupId = App.toUuid(deliverable.event.publicGroupId)

            // Without a status there is no message id to compare, so only the count update is
            // posted.
            if (deliverable.event.status == null) {
                App.mainHandler.post {
                    updateActiveCount(deliverable)
                }

                return
            }

            val pairMessage = deliverable.event.status
            if (pairMessage != null) {
                val currentMessageId = pairMessage.secondary

                // The mismatch is posted before the update, so for the same deliverable the main
                // thread runs the mismatch callback first.
                if (GroupManager.instance.hasControlIdChanged(publicGroupId, currentMessageId)) {
                    App.mainHandler.post {
                        onMessageIdMismatch(publicGroupId)
                    }
                }

                App.mainHandler.post {
                    updateActiveCount(deliverable)
                }
            }
        }
    }
}
