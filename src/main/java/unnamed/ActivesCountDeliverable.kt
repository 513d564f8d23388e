/*
 * Wraps a PrivateGroupStatusPacket as an event payload whose equality, hash and text form all come
 * from the wrapped packet.
 */
package unnamed

import com.belberix.event.EventObservable

class ActivesCountDeliverable(val event: PrivateGroupStatusPacket) : EventObservable.EventPayload() {

    override fun equals(other: Any?): Boolean {
        return this === other || other is ActivesCountDeliverable && event == other.event
    }

    override fun hashCode(): Int {
        return event.hashCode()
    }

    override fun toString(): String {
        return "ActivesCountDeliverable(event=$event)"
    }
}
