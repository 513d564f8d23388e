/*
 * Event payload carrying updated PSession entries; the secondary constructor wraps a single
 * session in a one-element list.
 */
package unnamed

import com.belberix.App
import com.belberix.event.EventObservable

data class PSessionsUpdateDeliverable(
        val pSessions: List<App.PSession>
) : EventObservable.EventPayload() {
    constructor(pSession: App.PSession) : this(listOf(pSession))
}
