/*
 * Event payload carrying the private group that should be opened.
 */
package unnamed

import com.belberix.event.EventObservable
import com.belberix.rooms.PrivateGroup

class OpenGroupEvent(groupToOpen: PrivateGroup) : EventObservable.EventPayload() {
    val group : PrivateGroup = groupToOpen
}
