package unnamed

import com.belberix.event.EventObservable

/**
 * Event payload that carries one ProfileItem to EventObservable subscribers.
 */
class ItemEvent(val item: ProfileItem) : EventObservable.EventPayload()
