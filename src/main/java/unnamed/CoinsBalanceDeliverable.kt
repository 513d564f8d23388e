/*
 * Event payload carrying the coin balance before and after a change.
 */
package unnamed

import com.belberix.event.EventObservable

data class CoinsBalanceDeliverable(val previousBalance: Long, val newBalance: Long) : EventObservable.EventPayload()
