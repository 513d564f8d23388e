/*
 * Event payload carrying the id of a deleted text message.
 */
package unnamed

import com.belberix.event.EventObservable

data class TextMessageDeletedDeliverable(val messageId: Long) : EventObservable.EventPayload()
