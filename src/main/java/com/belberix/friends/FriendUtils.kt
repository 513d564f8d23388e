/*
 * Keeps the local friend list in a Realm table of Friend rows, each holding an id string and an
 * invite-status ordinal, and mirrors each status change into the cached Individual held by
 * LocalData. Writes are wrapped in RealmTask and posted to the Realm thread; the second lambda of
 * each task fires FRIENDS_CHANGED (plus conversation cleanup for server updates). Reads either
 * open a Realm on the calling thread and close it with use, or run on the Realm thread and hand
 * results back through callbacks. Full friend data comes from SQLiteThread.loadFriends, which is
 * given Individuals built from Realm rows. A server list version is kept in SharedPreferences and
 * changed only by update events and resets.
 */
package com.belberix.friends

import android.content.Context
import android.content.SharedPreferences
import com.belberix.App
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
import io.realm.Realm
import io.realm.RealmObject
import unnamed.StatusMessage

object FriendUtils {
    val instance: FriendUtils get() = this


    val friendListVersion: UUID
        get() {
            // "0-0" marks an unknown version, either never set or cleared by
            // resetFriendListVersion.
            val stringVersion = preferences.getString("FriendListVersion", "0-0") ?: "0-0"
            // For the unknown marker each read returns a new random UUID, so two reads never
            // match; otherwise the stored string is parsed.
            return if (stringVersion == "0-0") UUID.randomUUID() else UUID.fromString(stringVersion)
        }

    val preferences: SharedPreferences
        get() = App.context.getSharedPreferences("FriendUtilsPreferences", Context.MODE_PRIVATE)

    fun loadPendingInvites(onFriendsLoaded: (List<Individual>) -> Unit) {
        // pendingInvites is read here on the calling thread, which opens and closes a Realm before
        // the SQLite load starts.
        loadFriendsFromDatabase(pendingInvites, onFriendsLoaded)
    }

    fun loadFriends(onFriendsLoaded: (List<Individual>) -> Unit) {
        // friendIndividuals includes every stored row, whatever its invite status, so invites are
        // loaded too.
        loadFriendsFromDatabase(friendIndividuals, onFriendsLoaded)
    }

    fun loadFriendsFromDatabase(individuals: List<Individual>, onFriendsLoaded: (List<Individual>) -> Unit) {
        SQLiteThread.instance.loadFriends(individuals) { loadedFriends ->
            val platoBotFirst = compareBy<Individual> { it != App.platoBot }
            // compareValues sorts a null displayName before any non-null one.
            val comparator = platoBotFirst.then { a, b -> compareValues(a.displayName, b.displayName) }
            // Each result is cloned, so callers receive copies of the loaded Individuals.
            val sortedIndividuals = ArrayList(loadedFriends.sortedWith(comparator).map { individual -> individual.clone() })
            onFriendsLoaded(sortedIndividuals)
        }
    }

    fun addFriend(friend: Individual) {
        val realmAsyncRunnable = RealmTask(
                {
                    it.executeTransaction {
                        val realmFriend = Friend()
                        realmFriend.setFriendId(friend.id.toString())
                        // The row stores whatever status the caller put on the Individual.
                        realmFriend.setInviteStatusOrdinal(friend.friendStatus)
                        it.insertOrUpdate(realmFriend)
                    }
                    // Runs after the transaction commits, so the cached addressee matches the
                    // stored row.
                    setInviteStatus(friend.id, friend.friendStatus)
                },
                {
                    EventObservable.fireEvent(EventObservable.Event.FRIENDS_CHANGED)
                }
        )
        RealmData.postToRealmThread(realmAsyncRunnable)
    }

    fun removeFriend(friend: Individual) {
        val realmAsyncRunnable = RealmTask(
                {
                    // findAll with deleteAllFromRealm removes every row with this id, not only the
                    // first.
                    val transaction = Realm.Transaction { transactionRealm ->
                        transactionRealm.where(Friend::class.java)
                                .equalTo("id", friend.id.toString())
                                .findAll()
                                .deleteAllFromRealm()
                    }
                    it.executeTransaction(transaction)
                    setInviteStatus(friend.id, Friend.InviteStatus.NONE.ordinal)
                },
                {
                    EventObservable.fireEvent(EventObservable.Event.FRIENDS_CHANGED)
                }
        )
        RealmData.postToRealmThread(realmAsyncRunnable)
    }

    fun isFriend(individual: Individual): Boolean {
        return RealmData.openRealm().use { realm -> isFriendInRealm(realm, individual) }
    }

    /**
     * Strict: only the stored row counts, and its status must be FRIEND; the in-memory
     * friendStatus of the argument is ignored, unlike in isFriendInRealm.
     */
    fun isPublicUserStrictFriend(individual: Individual, callback: Function1<Boolean, Unit>) {
        SQLiteThread.instance.loadPrivateIdByPublicId(individual.id) { privateId ->
            if (privateId != null) {
                RealmData.openRealm().use { realm ->
                    val realmFriend = findFriend(realm, privateId)
                    callback(realmFriend != null && realmFriend.getInviteStatusOrdinal() == Friend.InviteStatus.FRIEND.ordinal)
                }
            } else {
                // A public id with no known private id counts as not a friend.
                callback(false)
            }
        }
    }

    fun isFriendInRealm(realm: Realm, individual: Individual): Boolean {
        // A status already set on the Individual wins without a database lookup.
        if (individual.friendStatus == Friend.InviteStatus.FRIEND.ordinal) return true
        val realmFriend = findFriend(realm, individual.id)
        return realmFriend != null && realmFriend.getInviteStatusOrdinal() == Friend.InviteStatus.FRIEND.ordinal
    }

    private fun setInviteStatus(id: UUID, inviteStatus: Int) {
        // The cache is keyed by the JSON of a bare Individual carrying only the id; if nothing is
        // found, or it is not an Individual, nothing is saved.
        val addressee = LocalData.getCachedAddressee(Individual(id).toJsonString())
        if (addressee is Individual) {
            addressee.friendStatus = inviteStatus
            LocalData.saveIndividualT4(addressee)
        }
    }

    /**
     * Steps run in order: optional wipe, removal of extraId, upsert of ids as FRIEND, then per-id
     * cache update and deletion of invitation messages. Because removal runs before the upsert, an
     * id in both extraId and ids ends as FRIEND. Example: rows A FRIEND, B INVITED_TO_ME, flag
     * true, ids [C], extraId A gives B still invited and C FRIEND, with A gone.
     */
    fun onFriendsUpdateEvent(version: UUID, event: StatusMessage) {
        val removeId = App.toUuidOrNull(event.extraId)

        val realmAsyncRunnable = RealmTask(
                {
                    val newFriendSessionIds = event.ids.map { App.toUuid(it) }

                    // flag requests a full replace: every row except pending invites in either
                    // direction is deleted before the new list is written.
                    if (event.flag) {
                        it.executeTransaction {
                            it.where(Friend::class.java).not()
                                    .equalTo("inviteStatus", Friend.InviteStatus.INVITED_TO_ME.ordinal)
                                    .and().not()
                                    .equalTo("inviteStatus", Friend.InviteStatus.INVITED_FROM_ME.ordinal)
                                    .findAll().deleteAllFromRealm()
                        }
                    }

                    if (removeId != null) {
                        it.executeTransaction {
                            // clear friend invite or friend from the 'removed' session id
                            it.where(Friend::class.java)
                                    .equalTo("id", removeId.toString())
                                    .findFirst()
                                    ?.let { RealmObject.deleteFromRealm(it) }
                        }
                        setInviteStatus(removeId, Friend.InviteStatus.NONE.ordinal)
                    }

                    it.executeTransaction {
                        newFriendSessionIds.forEach { sessionId ->
                            val realmFriend = Friend()
                            realmFriend.setFriendId(sessionId.toString())
                            realmFriend.setInviteStatus(Friend.InviteStatus.FRIEND)
                            it.insertOrUpdate(realmFriend)
                        }
                    }

                    newFriendSessionIds.forEach { sessionId ->
                        setInviteStatus(sessionId, Friend.InviteStatus.FRIEND.ordinal)

                        // delete the friend invitation messages from the conversation db
                        SQLiteThread.instance.deleteMessagesOfAddressee(
                                Individual(sessionId),
                                Message.Type.FRIEND_INVITATION)
                    }
                },
                {
                    // The version is stored only after the Realm work, in the completion lambda.
                    setFriendListVersion(version)
                    EventObservable.fireEvent(EventObservable.Event.FRIENDS_CHANGED)

                    if (removeId != null) {
                        // remove the removed addressee's conversation and notify views
                        App.activeConversations.remove(Individual(removeId))
                        // The removed contact's conversation is dropped from the active set and
                        // deleted before views get CONVERSATION_DELETED.
                        SQLiteThread.instance.deleteConversation(Individual(removeId), false)
                        EventObservable.fireEvent(EventObservable.Event.CONVERSATION_DELETED)
                    }
                }
        )
        RealmData.postToRealmThread(realmAsyncRunnable)
    }

    private fun setFriendListVersion(updateTo: UUID) {
        // apply writes asynchronously, but the in-memory preferences see the new value at once.
        preferences.edit().putString("FriendListVersion", updateTo.toString()).apply()
    }

    fun resetFriendListVersion() {
        // Storing the marker makes friendListVersion return random values until the next update
        // event.
        preferences.edit().putString("FriendListVersion", "0-0").apply()
    }

    /**
     * Queries only FRIEND rows on the Realm thread and delivers on the main handler; unlike
     * loadFriends, the result is not sorted or cloned here.
     */
    fun getFriends(includePlatoBot: Boolean, onFriendsLoaded: (List<Individual>) -> Unit) {
        val transaction: (Realm) -> Unit = { realmVar ->
            val friendIndividuals = ArrayList<Individual>()

            realmVar.where(Friend::class.java).equalTo("inviteStatus", Friend.InviteStatus.FRIEND.ordinal).findAll().forEach {
                val individual = Individual(it.id)
                // Set by hand because this Individual is built from the id alone.
                individual.friendStatus = Friend.InviteStatus.FRIEND.ordinal
                friendIndividuals.add(individual)
            }

            SQLiteThread.instance.loadFriends(friendIndividuals) { loadedFriends ->
                App.mainHandler.post {
                    if (includePlatoBot) {
                        onFriendsLoaded(loadedFriends)
                    } else {
                        onFriendsLoaded(loadedFriends.filter { individual ->
                            individual != App.platoBot
                        })
                    }
                }
            }
        }

        val realmAsyncRunnable = RealmTask(transaction)
        RealmData.postToRealmThread(realmAsyncRunnable)
    }

    val friendIndividuals: List<Individual>
        get() = RealmData.openRealm().use { realm ->
            realm.refresh()
            val friendIndividuals: MutableList<Individual> = realm.where(Friend::class.java).findAll().mapTo(ArrayList()) { Individual(it) }
            friendIndividuals
        }

    val pendingInvites: List<Individual>
        get() = RealmData.openRealm().use {
            // Same refresh as above, so invites written just before are visible.
            it.refresh()
            it.where(Friend::class.java)
                    .`in`("inviteStatus", arrayOf(Friend.InviteStatus.INVITED_FROM_ME.ordinal, Friend.InviteStatus.INVITED_TO_ME.ordinal))
                    .findAll()
                    .map { Individual(it) }
        }

    fun hasFriends(): Boolean {
        return RealmData.openRealm().use {
            it.where(Friend::class.java)
                    .equalTo("inviteStatus", Friend.InviteStatus.FRIEND.ordinal)
                    .and()
                    .notEqualTo("id", App.platoBot.id.toString())
                    .count() > 0
        }
    }

    fun sendFriendMessage(invitedFriend: Individual, invite: Boolean) {
        MessageManager.insertFriendInvitation(invitedFriend, invite)
    }

    fun acceptAllFriendRequests() {
        val realmAsyncRunnable = RealmTask({ realm ->
            val friendsToAdd = ArrayList<Individual>()
            realm.where(Friend::class.java)
                    .equalTo("inviteStatus", Friend.InviteStatus.INVITED_TO_ME.ordinal)
                    .findAll().forEach { friendsToAdd.add(Individual(it.id)) }
            friendsToAdd.forEach {
                // Each incoming invite becomes an accepting invitation message; the Friend rows
                // themselves are left unchanged here.
                App.mainHandler.post { MessageManager.insertFriendInvitation(it, true) }
            }
        })
        RealmData.postToRealmThread(realmAsyncRunnable)
    }

    private fun findFriend(realm: Realm, privateId: UUID): Friend? {
        // Matches the id column against the UUID's string form, the same form every writer above
        // stores.
        return realm.where(Friend::class.java).equalTo("id", privateId.toString()).findFirst()
    }

}
