package com.belberix.friends

import android.content.Context
import android.content.SharedPreferences
import com.belberix.App
import com.belberix.App.Companion.toUuid
import com.belberix.App.Companion.toUuidOrNull
import com.belberix.LocalData
import com.belberix.SQLiteThread
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.messages.Message
import com.belberix.messages.MessageManager
import com.belberix.realm.RealmData
import com.belberix.realm.RealmData.RealmTask
import com.belberix.utils.Util
import plato.lib.common.UUID
import unnamed.StatusMessage
import unnamed.l29

object FriendUtils {

    val friendListVersion: UUID
        get() {
            val stringVersion = preferences.getString("FriendListVersion", "0-0") ?: "0-0"
            // "0-0" marks that no version is stored; each read then returns a new random UUID, so
            // two reads before setFriendListVersion never match.
            return if (stringVersion == "0-0") UUID.randomUUID() else UUID.fromString(stringVersion)
        }

    val preferences: SharedPreferences
        get() = App.context.getSharedPreferences("FriendUtilsPreferences", Context.MODE_PRIVATE)

    fun loadPendingInvites(onFriendsLoaded: (List<Individual>) -> Unit) {
        loadFriendsFromDatabase(pendingInvites, onFriendsLoaded)
    }

    fun loadFriends(onFriendsLoaded: (List<Individual>) -> Unit) {
        loadFriendsFromDatabase(friendIndividuals, onFriendsLoaded)
    }

    fun loadFriendsFromDatabase(individuals: List<Individual>, onFriendsLoaded: (List<Individual>) -> Unit) {
        SQLiteThread.instance.loadFriends(individuals) { loadedFriends ->
            val platoBotFirst = compareBy<Individual> { it != App.platoBot }
            val comparator = platoBotFirst.then { a, b -> compareValues(Util.getDisplayName(a), Util.getDisplayName(b)) }
            // Callers get the results of clone(), not the instances SQLiteThread loaded.
            val sortedIndividuals = ArrayList(loadedFriends.sortedWith(comparator).map { individual -> individual.clone() })
            onFriendsLoaded(sortedIndividuals)
        }
    }

    fun addFriend(friend: Individual) {
        val realmAsyncRunnable = RealmTask(
                {
                    it.a {
                        val realmFriend = Friend()
                        realmFriend.friendId = friend.id.toString()
                        realmFriend.inviteStatusOrdinal = friend.friendStatus
                        it.e(realmFriend)
                    }
                    // Keeps friendStatus on the locally stored Individual in step with the Friend
                    // record; nothing is written if no Individual is stored for this id.
                    setInviteStatus(friend.id, friend.friendStatus)
                },
                {
                    EventObservable.fireEvent(EventObservable.Event.FRIENDS_CHANGED)
                }
        )
        RealmData.execute(realmAsyncRunnable)
    }

    fun removeFriend(friend: Individual) {
        val realmAsyncRunnable = RealmTask(
                {
                    val transaction = l29.b { transactionRealm ->
                        transactionRealm.d(Friend::class.java)
                                .a("id", friend.id.toString())
                                .f()
                                .a()
                    }
                    it.a(transaction)
                    // A removed friend or invite goes back to NONE in the local database.
                    setInviteStatus(friend.id, Friend.InviteStatus.NONE.ordinal)
                },
                {
                    EventObservable.fireEvent(EventObservable.Event.FRIENDS_CHANGED)
                }
        )
        RealmData.execute(realmAsyncRunnable)
    }

    fun isFriend(individual: Individual): Boolean {
        return RealmData.getRealm().use { realm -> isFriendInRealm(realm, individual) }
    }

    fun isPublicUserStrictFriend(individual: Individual, callback: Function1<Boolean, Unit>) {
        // The check runs on the private id mapped from the public one; with no mapping the answer
        // is false.
        SQLiteThread.instance.loadPrivateIdByPublicId(individual.id) { privateId ->
            if (privateId != null) {
                RealmData.getRealm().use { realm ->
                    val realmFriend = findFriend(realm, privateId)
                    callback(realmFriend != null && realmFriend.inviteStatusOrdinal == Friend.InviteStatus.FRIEND.ordinal)
                }
            } else {
                callback(false)
            }
        }
    }

    fun isFriendInRealm(realm: l29, individual: Individual): Boolean {
        // A FRIEND status already on the passed Individual returns true without a lookup; any
        // other status defers to the stored Friend record.
        if (individual.friendStatus == Friend.InviteStatus.FRIEND.ordinal) return true
        val realmFriend = findFriend(realm, individual.id)
        return realmFriend != null && realmFriend.inviteStatusOrdinal == Friend.InviteStatus.FRIEND.ordinal
    }

    private fun setInviteStatus(id: UUID, inviteStatus: Int) {
        val addressee = LocalData.readDatabase(Individual(id).toJsonString())
        if (addressee is Individual) {
            addressee.friendStatus = inviteStatus
            LocalData.writeDatabase(addressee)
        }
    }

    fun onFriendsUpdateEvent(version: UUID, event: StatusMessage) {
        // Parsed before the task so both blocks share it; null when removedId does not parse, and
        // then no removal or conversation deletion happens.
        val removeId = event.removedId.toUuidOrNull()

        val realmAsyncRunnable = RealmTask(
                {
                    val newFriendSessionIds = event.sessionIds.map { it.toUuid() }

                    if (event.clearInvites) {
                        it.a {
                            it.d(Friend::class.java).k()
                                    .a("inviteStatus", Friend.InviteStatus.INVITED_TO_ME.ordinal)
                                    .b().k()
                                    .a("inviteStatus", Friend.InviteStatus.INVITED_FROM_ME.ordinal)
                                    .f().a()
                        }
                    }

                    if (removeId != null) {
                        it.a {
                            // clear friend invite or friend from the 'removed' session id
                            it.d(Friend::class.java)
                                    .a("id", removeId.toString())
                                    .g()
                                    ?.y0()
                        }
                        setInviteStatus(removeId, Friend.InviteStatus.NONE.ordinal)
                    }

                    // New friends are handled after invites are cleared and the removed id is
                    // handled, so an id in both removedId and sessionIds ends as FRIEND in the
                    // local database.
                    it.a {
                        newFriendSessionIds.forEach { sessionId ->
                            val realmFriend = Friend()
                            realmFriend.friendId = sessionId.toString()
                            realmFriend.inviteStatus = Friend.InviteStatus.FRIEND
                            it.e(realmFriend)
                        }
                    }

                    // Once a session is a friend, its FRIEND_INVITATION messages are deleted from
                    // its conversation.
                    newFriendSessionIds.forEach { sessionId ->
                        setInviteStatus(sessionId, Friend.InviteStatus.FRIEND.ordinal)

                        // delete the friend invitation messages from the conversation db
                        SQLiteThread.instance.deleteMessagesOfAddressee(
                                Individual(sessionId),
                                Message.Type.FRIEND_INVITATION)
                    }
                },
                {
                    // The new version is stored in the second block, together with the change
                    // event, not before the writes.
                    setFriendListVersion(version)
                    EventObservable.fireEvent(EventObservable.Event.FRIENDS_CHANGED)

                    if (removeId != null) {
                        // remove the removed addressee's conversation and notify views
                        App.activeConversations.remove(Individual(removeId))
                        // The removed addressee leaves the active conversations and its stored
                        // conversation is deleted before CONVERSATION_DELETED fires.
                        SQLiteThread.instance.deleteConversation(Individual(removeId), false)
                        EventObservable.fireEvent(EventObservable.Event.CONVERSATION_DELETED)
                    }
                }
        )
        RealmData.execute(realmAsyncRunnable)
    }

    private fun setFriendListVersion(updateTo: UUID) {
        preferences.edit().putString("FriendListVersion", updateTo.toString()).apply()
    }

    fun resetFriendListVersion() {
        // Writes the sentinel, so friendListVersion yields a random UUID until the next update
        // stores a real one.
        preferences.edit().putString("FriendListVersion", "0-0").apply()
    }

    fun getFriends(includePlatoBot: Boolean, onFriendsLoaded: (List<Individual>) -> Unit) {
        val transaction: (l29) -> Unit = { realmVar ->
            val friendIndividuals = ArrayList<Individual>()

            realmVar.d(Friend::class.java).a("inviteStatus", Friend.InviteStatus.FRIEND.ordinal).f().forEach {
                val individual = Individual(it.requireFriendId())
                individual.friendStatus = Friend.InviteStatus.FRIEND.ordinal
                friendIndividuals.add(individual)
            }

            SQLiteThread.instance.loadFriends(friendIndividuals) { loadedFriends ->
                App.mainHandler.post {
                    if (includePlatoBot) {
                        onFriendsLoaded(loadedFriends)
                    } else {
                        // The bot is dropped by equality with App.platoBot.
                        onFriendsLoaded(loadedFriends.filter { individual ->
                            individual != App.platoBot
                        })
                    }
                }
            }
        }

        val realmAsyncRunnable = RealmTask(transaction)
        RealmData.execute(realmAsyncRunnable)
    }

    val friendIndividuals: List<Individual>
        get() = RealmData.getRealm().use { realm ->
            realm.u()
            // Unlike getFriends, this takes every Friend record whatever its status, so pending
            // invites are included.
            val friendIndividuals: MutableList<Individual> = realm.d(Friend::class.java).f().mapTo(ArrayList()) { Individual(it) }
            friendIndividuals
        }

    val pendingInvites: List<Individual>
        get() = RealmData.getRealm().use {
            it.u()
            // Matches invites in both directions: sent by this user and received.
            it.d(Friend::class.java)
                    .a("inviteStatus", arrayOf(Friend.InviteStatus.INVITED_FROM_ME.ordinal, Friend.InviteStatus.INVITED_TO_ME.ordinal))
                    .f()
                    .map { Individual(it) }
        }

    fun hasFriends(): Boolean {
        return RealmData.getRealm().use {
            it.d(Friend::class.java)
                    .a("inviteStatus", Friend.InviteStatus.FRIEND.ordinal)
                    .b()
                    .b("id", App.platoBot.id.toString())
                    .d() > 0
        }
    }

    fun sendFriendMessage(invitedFriend: Individual, invite: Boolean) {
        MessageManager.insertFriendInvitation(invitedFriend, invite)
    }

    fun acceptAllFriendRequests() {
        val realmAsyncRunnable = RealmTask({ realm ->
            val friendsToAdd = ArrayList<Individual>()
            realm.d(Friend::class.java)
                    .a("inviteStatus", Friend.InviteStatus.INVITED_TO_ME.ordinal)
                    .f().forEach { friendsToAdd.add(Individual(it.requireFriendId())) }
            // One post per request; each calls insertFriendInvitation with invite = true.
            friendsToAdd.forEach {
                App.mainHandler.post { MessageManager.insertFriendInvitation(it, true) }
            }
        })
        RealmData.execute(realmAsyncRunnable)
    }

    private fun findFriend(realm: l29, privateId: UUID): Friend? {
        return realm.d(Friend::class.java).a("id", privateId.toString()).g()
    }

}
