package unnamed

import com.belberix.event.EventObservable

/**
 * Payload of COINS_BALANCE_UPDATED: the balance before and after the update.
 */
data class CoinsBalanceChange(val oldBalance: Long, val newBalance: Long) : EventObservable.EventPayload()
