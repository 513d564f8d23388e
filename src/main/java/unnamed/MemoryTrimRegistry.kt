package unnamed

import com.facebook.common.memory.MemoryTrimType
import java.util.LinkedList

/**
 * Keeps every registered trimmable and forwards each trim to all of them in registration order.
 * Nothing is ever removed.
 */
class MemoryTrimRegistry : MemoryTrimmableRegistry {
    private val trimmables = LinkedList<MemoryTrimmable>()

    override fun registerMemoryTrimmable(trimmable: MemoryTrimmable) {
        trimmables.add(trimmable)
    }

    @Synchronized
    fun trim(trimType: MemoryTrimType) {
        for (trimmable in trimmables) {
            trimmable.trim(trimType)
        }
    }
}
