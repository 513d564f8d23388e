/*
 * Base for messages created on the client: each reports itself as incoming, keeps its recipient
 * and status in local fields, and records the current wall-clock millis as its creation time when
 * built.
 */
package unnamed

import com.belberix.addressee.Addressee
import com.belberix.addressee.Individual
import com.belberix.messages.Message

abstract class ClientSystemMessage(addressee: Addressee) :
        Message(addressee) {
    private var recipient: Individual? = null
    /**
     * Stays TO_ME until a caller assigns another status.
     */
    private var status2: Status = Status.TO_ME

    override var individual: Individual?
        get() = recipient
        set(individual) {
            recipient = individual
        }

    override fun isIncoming(): Boolean {
        return true
    }

    override var status: Status
        get() {
        return status2
    }
        set(status) {
        this.status2 = status
    }

    init {
        this.createdTime = System.currentTimeMillis()
    }

}
