/*
 * Base for in-app notifications built from a TransferRequest. The constructor stores sender and
 * recipient as UUIDs, null when absent, and the token as the message text. toIanMessage reads the
 * request's timestamp as an Int. It builds a notification only for 51 and returns null otherwise.
 */
package unnamed

import com.belberix.App
import com.belberix.messages.IANMessage
import io.realm.Realm
import plato.lib.common.UUID

abstract class InAppNotification(event: TransferRequest) {

    val groupId: UUID?
    val userId: UUID?
    val message: String?

    init {
        event.timestamp
        groupId = event.from?.let { App.toUuid(it) }
        userId = event.to?.let { App.toUuid(it) }
        event.limit
        message = event.token
    }

    fun logError(errorMsg: String) {
        LogDispatcher.logWarning(errorMsg, "error")
    }

    companion object Companion {
        fun toIanMessage(event: TransferRequest, realm: Realm): IANMessage? {
            val id = event.timestamp.toInt()
            when(id) {
                51 -> return PublicGroupNotification(event).createNotification(realm)
                else -> return null;
            }
        }
    }

}
