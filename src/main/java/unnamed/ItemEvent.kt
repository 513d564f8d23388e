package unnamed

import com.belberix.event.EventObservable

/**
 * Event payload that carries one ProfileItem2 to EventObservable subscribers.
 */
class ItemEvent2(val item: ProfileItem2) : EventObservable.EventPayload()
