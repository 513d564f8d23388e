/*
 * Event payload carrying the private groups that changed; toString reports it as
 * ConversationUpdateDeliverable.
 */
package unnamed

import com.belberix.event.EventObservable
import com.belberix.rooms.PrivateGroup

data class ConversationUpdate(val updatedGroups: List<PrivateGroup>) : EventObservable.EventPayload() {
    override fun toString(): String = "ConversationUpdateDeliverable(updatedGroups=$updatedGroups)"
}
