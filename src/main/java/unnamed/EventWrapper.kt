/*
 * Carries a TransferRequest as an EventObservable.EventPayload.
 */
package unnamed

import com.belberix.event.EventObservable

class EventWrapper(val event: TransferRequest) : EventObservable.EventPayload()
