/*
 * Event payload holding one XpUpdateMessage, with data-class equality on it.
 */
package unnamed

import com.belberix.event.EventObservable

data class LevelNotificationDeliverable(val xpUpdateMessage: XpUpdateMessage) : EventObservable.EventPayload()
