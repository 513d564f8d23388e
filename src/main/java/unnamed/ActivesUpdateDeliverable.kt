/*
 * Event payload naming one group; equals and hashCode use only groupId, so any two payloads for
 * the same group are equal and hash alike.
 */
package unnamed

import com.belberix.event.EventObservable
import plato.lib.common.UUID

class ActivesUpdateDeliverable(val groupId: UUID) : EventObservable.EventPayload() {
    override fun equals(other: Any?): Boolean {
        when {
            this === other -> { return true }
            other is ActivesUpdateDeliverable -> {
                return groupId == other.groupId
            }
            else -> { return false }
        }
    }

    override fun hashCode(): Int {
        return groupId.hashCode()
    }

    override fun toString(): String {
        return "ActivesUpdateDeliverable(groupId=$groupId)"
    }
}
