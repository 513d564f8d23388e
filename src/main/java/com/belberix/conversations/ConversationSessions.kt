/*
 * Builds, for each conversation bucket, an item pairing it with the PSessions that belong to its
 * addressee, keyed by addressee in insertion order. Construction attaches sessions first and then
 * prunes conversations that Util.shouldShowConversation rejects, deleting their stored copies, so
 * that check sees the sessions already attached. The companion functions filter a session list by
 * position, message type and seat, ending stale group sessions as a side effect. Standard map
 * members are overridden to route through named helpers that call the superclass.
 */
package com.belberix.conversations

import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.addressee.Group
import com.belberix.messages.Message
import com.belberix.utils.Util
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedList
import plato.lib.common.UUID
import unnamed.AcceptanceMessage
import unnamed.GameMessage
import unnamed.ConversationItem
import unnamed.ExceptionUtils
import unnamed.MessageBucket
import unnamed.StatsUpdateMessage

class ConversationSessions : LinkedHashMap<Addressee, ConversationItem> {

    constructor(
        conversations: Collection<MessageBucket>,
        pSessions: Collection<App.PSession>
    ) {
        populate(conversations, pSessions)
        pruneInvalid()
    }

    fun containsAddressee(addressee: Addressee): Boolean {
        return super.containsKey(addressee)
    }

    fun getSession(addressee: Addressee): ConversationItem? {
        return super.get(addressee)
    }

    fun takeSession(addressee: Addressee): ConversationItem? {
        return super.remove(addressee)
    }

    fun containsSession(item: ConversationItem): Boolean {
        return super.containsValue(item)
    }

    fun getAddressees(): MutableSet<Addressee> {
        return super.keys
    }

    fun removeSession(addressee: Addressee, item: ConversationItem): Boolean {
        return super.remove(addressee, item)
    }

    fun getSessionOrDefault(addressee: Addressee, item: ConversationItem): ConversationItem {
        return super.getOrDefault(addressee, item)
    }

    fun populate(collection: Collection<MessageBucket>, pSessions: Collection<App.PSession>) {
        for (conversation in collection) {
            val addressee: Addressee = conversation.addressee
            // A later bucket with an equal addressee replaces the earlier item and its empty list.
            val item: ConversationItem = ConversationItem(conversation, LinkedList<App.PSession>())
            this.put(addressee, item)
        }

        // Sorting oldest first puts every item's session list in creation order; sessions with no
        // message or no addressee are skipped below.
        val sorted: List<App.PSession> = pSessions.sortedWith(TimeComparator())
        for (pSession in sorted) {
            val msg: Message? = pSession.message
            if (msg != null) {
                val addressee: Addressee? = msg.addressee
                if (addressee != null) {
                    // Group sessions are attached to the key whose id is the group's public id, and only when seated
                    val group: Addressee?
                    if (Addressee.isGroup(addressee)) {
                        if (pSession.hasSeat()) {
                            val publicGroupId: UUID? = addressee.publicGroupId
                            var groupId: Addressee? = null
                            // Linear search for the key whose id equals the group's public id;
                            // publicGroupId!! is evaluated only inside the loop, so a null public
                            // id throws only when at least one key exists.
                            for (key in this.keys) {
                                val uuid: UUID = key.id
                                val id: UUID = publicGroupId!!
                                if (uuid == id) {
                                    groupId = key
                                    break
                                }
                            }
                            group = groupId
                        } else {
                            group = null
                        }
                    } else {
                        group = addressee
                    }

                    // Sessions whose target has no item, including unseated group sessions and
                    // groups with no matching key, are dropped.
                    if (group != null) {
                        val item: ConversationItem? = this.get(group)
                        item?.pSessions?.add(pSession)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Keeps the sessions shouldKeep accepts, passing each one's position and the list size;
         * for a list of 5, positions 3 and 4 count as the last two.
         */
        fun filterSessions(pSessions: LinkedList<App.PSession>): ArrayList<App.PSession> {
            val count: Int = pSessions.size
            val result: ArrayList<App.PSession> = ArrayList<App.PSession>()
            var index: Int = 0
            for (pSession in pSessions) {
                val i: Int = index + 1
                // A position count past Int.MAX_VALUE wraps negative, which this check turns into
                // an exception.
                if (index < 0) {
                    throw ArithmeticException("Index overflow has happened.")
                }
                if (shouldKeep(pSession, index, count)) {
                    result.add(pSession)
                }
                index = i
            }
            return result
        }

        fun shouldKeep(pSession: App.PSession, index: Int, count: Int): Boolean {
            // Checks run in this order, so a stale group session is dropped and ended even in a
            // list shorter than three, while every other session of such a list is kept. Example:
            // with 4 sessions, a finished one at position 1 fails 1 < 2 and is dropped, while one
            // at position 2 is kept.
            val msg: GameMessage? = pSession.message
            if (msg != null) {
                val isToMe: Boolean = msg.status === Message.Status.TO_ME
                val type: Message.Type = msg.type

                if (this.isStaleGroupMessage(msg, isToMe)) {
                    pSession.removeSession()
                    return false
                } else if (count < 3) {
                    return true
                } else if (Util.hasFinished(pSession) && index < count - 2) {
                    // Finished sessions are only kept among the last two
                    return false
                } else if (type === Message.Type.PSESSION_INVITATION_RESPONSE) {
                    // Relies on this type being carried by an AcceptanceMessage, otherwise the
                    // cast throws; an accepted response is always kept, a declined one only with
                    // status TO_ME and a place in the last two.
                    val acceptMsg = msg as AcceptanceMessage
                    return acceptMsg.isAcceptedValue || (isToMe && index >= count - 2)
                } else {
                    return true
                }
            } else {
                // A session without a message is reported and falls through to false, so it is
                // filtered out.
                ExceptionUtils.reportError("Psession message is null")
            }
            return false
        }

        fun isStaleGroupMessage(message: GameMessage, isToMe: Boolean): Boolean {
            // Uses the message's own session for the seat check. Returns true only for an unseated
            // group stats update, or an unseated group acceptance message with status TO_ME that
            // Util.shouldShowInviteNotification rejects; a null session or non-group addressee
            // gives false.
            val session: App.PSession? = message.session
            if (session != null) {
                var hasSeat = session.hasSeat()
                val addressee: Addressee? = message.addressee
                if (!(addressee is Group)) {
                    return false
                }
                if (hasSeat || !(message is StatsUpdateMessage)) {
                    if (message is AcceptanceMessage) {
                        if (!isToMe) {
                            return false
                        }
                        if (hasSeat) {
                            return false
                        }
                        if (!Util.shouldShowInviteNotification(isToMe, message as AcceptanceMessage)) {
                            return true
                        }
                    }
                    return false
                }
                return true
            }
            return false
        }
    }

    fun pruneInvalid() {
        // Keys are gathered first and removed after the loop, since removing from the map while
        // iterating its key view would throw ConcurrentModificationException.
        val list: MutableList<Addressee> = ArrayList()
        for (addressee: Addressee in this.keys) {
            val item: ConversationItem? = this[addressee]
            if (item != null) {
                val conversation: MessageBucket = item.conversation
                val sessions: LinkedList<App.PSession> = item.pSessions
                if (!Util.shouldShowConversation(conversation, sessions)) {
                    // Uses the flag false, the same deletion selectConversations in
                    // ActiveConversations makes for hidden buckets.
                    SQLiteThread.instance.deleteConversation(addressee, false)
                    list.add(addressee)
                }
            }
        }
        val addressees: Iterator<Addressee> = list.iterator()
        while (addressees.hasNext()) {
            this.remove(addressees.next())
        }
    }

    override val entries: MutableSet<MutableMap.MutableEntry<Addressee, ConversationItem>>
        get() {
            return super.entries
        }

    override fun containsKey(key: Addressee): Boolean {
        return containsAddressee(key)
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun get(key: Addressee): ConversationItem? {
        return getSession(key)
    }

    override fun containsValue(value: ConversationItem): Boolean {
        return containsSession(value)
    }

    override fun getOrDefault(key: Addressee, defaultValue: ConversationItem): ConversationItem {
        return getSessionOrDefault(key, defaultValue)
    }

    override val keys: MutableSet<Addressee>
        get() {
            return getAddressees()
        }

    override val values: MutableCollection<ConversationItem>
        get() {
            return super.values
        }

    override fun remove(key: Addressee): ConversationItem? {
        return takeSession(key)
    }

    override fun remove(key: Addressee, value: ConversationItem): Boolean {
        return removeSession(key, value)
    }
}
