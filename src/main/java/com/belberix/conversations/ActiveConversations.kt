/*
 * Holds the open conversations as an insertion-ordered map from addressee to message bucket, with
 * named helpers that read and change the underlying map directly. The standard map members are
 * overridden to route through those helpers, so both call styles reach the same storage.
 * selectConversations and discardConversation also reach the database thread, deleting stored
 * conversations that are hidden or discarded.
 */
package com.belberix.conversations

import com.google.firebase.perf.metrics.Trace
import com.belberix.App
import com.belberix.SQLiteThread
import com.belberix.addressee.Addressee
import com.belberix.utils.Util
import java.util.LinkedHashMap
import java.util.LinkedList
import unnamed.MessageBucket
import unnamed.PerfTracer

class ActiveConversations : LinkedHashMap<Addressee, MessageBucket>() {

    /**
     * Helpers call super rather than this because the overrides below call back into them; going
     * through this would recurse without end.
     */
    fun hasConversation(addressee: Addressee): Boolean {
        return super.containsKey(addressee)
    }

    /**
     * Returns the live key view, so removing from it also removes the conversation from the map.
     */
    fun getAddressees(): MutableSet<Addressee> {
        return super.keys
    }

    fun getConversation(addressee: Addressee): MessageBucket? {
        return super.get(addressee)
    }

    fun containsConversation(conversation: MessageBucket): Boolean {
        return super.containsValue(conversation)
    }

    fun removeConversation(addressee: Addressee, conversation: MessageBucket): Boolean {
        return super.remove(addressee, conversation)
    }

    fun close(addressee: Addressee?): Int {
        if (addressee == null) {
            return 0
        }

        for (conversation in super.values) {
            if (addressee.equals(conversation.addressee)) {
                conversation.unreadCount
            }
        }
        return 0
    }

    fun takeConversation(addressee: Addressee): MessageBucket? {
        val conversation: MessageBucket? = super.remove(addressee)
        return conversation
    }

    fun discardConversation(addressee: Addressee) {
        // Goes through the overridden remove, which ends in the superclass removal; the stored
        // copy is then deleted with the flag true even when no entry was held.
        this.remove(addressee)
        SQLiteThread.instance.deleteConversation(addressee, true)
    }

    fun getConversationOrDefault(addressee: Addressee, conversation: MessageBucket): MessageBucket {
        return super.getOrDefault(addressee, conversation)
    }

    fun selectConversations(activePSessions: LinkedHashMap<Addressee, LinkedList<App.PSession>>): ArrayList<MessageBucket> {
        val trace: Trace = PerfTracer.startTrace("ActiveConversations.getConversations")
        val result: ArrayList<MessageBucket> = ArrayList<MessageBucket>()
        // Session lists are looked up by the bucket's own addressee, not the map key, and a
        // missing list is passed on as null. Hidden buckets have their stored copy deleted with
        // the flag false but stay in this map.
        for (conversation in super.values) {
            val addressee: Addressee = conversation.addressee
            val pSessions: LinkedList<App.PSession>? = activePSessions.get(addressee)
            val shouldShow: Boolean = Util.shouldShowConversation(conversation, pSessions)
            if (shouldShow) {
                result.add(conversation)
            } else {
                SQLiteThread.instance.deleteConversation(addressee, false)
            }
        }
        trace.stop()
        return result
    }

    fun mergeFrom(activeConversations: ActiveConversations) {
        // Values from the argument replace those of equal keys; a replaced key keeps its old place
        // in iteration order, and new keys go to the end.
        this.putAll(activeConversations)
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun containsKey(key: Addressee): Boolean {
        return hasConversation(key)
    }

    override val entries: MutableSet<MutableMap.MutableEntry<Addressee, MessageBucket>>
        get() {
            return super.entries
        }

    override fun remove(key: Addressee): MessageBucket? {
        return takeConversation(key)
    }

    override val values: MutableCollection<MessageBucket>
        get() {
            return super.values
        }

    override val keys: MutableSet<Addressee>
        get() {
            return getAddressees()
        }

    override fun get(key: Addressee): MessageBucket? {
        return getConversation(key)
    }

    override fun remove(key: Addressee, value: MessageBucket): Boolean {
        return removeConversation(key, value)
    }

    override fun getOrDefault(key: Addressee, defaultValue: MessageBucket): MessageBucket {
        return getConversationOrDefault(key, defaultValue)
    }
}
