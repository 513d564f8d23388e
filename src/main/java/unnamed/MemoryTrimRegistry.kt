/*
 * Collects MemoryTrimmable objects and forwards each trim request to all of them in registration
 * order. Registering and trimming are synchronized on the registry instance. Registering the same
 * object twice stores it twice, so it is trimmed twice.
 */
package unnamed

import com.facebook.common.memory.MemoryTrimType
import com.facebook.common.memory.MemoryTrimmable
import com.facebook.common.memory.MemoryTrimmableRegistry
import java.util.LinkedList

class MemoryTrimRegistry : MemoryTrimmableRegistry {
    private val trimmables = LinkedList<MemoryTrimmable>()

    @Synchronized
    override fun registerMemoryTrimmable(trimmable: MemoryTrimmable) {
        trimmables.add(trimmable)
    }

    override fun unregisterMemoryTrimmable(trimmable: MemoryTrimmable) {}

    @Synchronized
    fun trim(trimType: MemoryTrimType) {
        // Iteration holds the same lock as registration, so no trimmable can be added while
        // trimming runs.
        for (trimmable in trimmables) {
            trimmable.trim(trimType)
        }
    }
}
