/*
 * Keeps a local Realm table of BlockedUser rows in step with the server, and sends block and
 * unblock requests. onBlockedListUpdate rewrites the table in one transaction posted to the Realm
 * thread, then stores the list version and fires BLOCKED_LIST_UPDATE. Each row's platoId holds
 * either a name or an id string. syncBlockedState unblocks by a private or a public path, chosen
 * by whether the found row has a uuid. Every network call takes a callback that shows a toast, and
 * on error also logs a warning.
 */
package com.belberix.enemies

import com.plato.android.R
import com.belberix.App
import com.belberix.LocalData
import com.belberix.addressee.Individual
import com.belberix.event.EventObservable
import com.belberix.network.NetworkUtils
import com.belberix.realm.RealmData
import io.realm.Sort
import plato.lib.common.UUID
import unnamed.BlockedUser
import unnamed.ListMessage
import unnamed.Logger2
import io.realm.Realm
import io.realm.RealmResults

object BlockedUserUtils {

    /**
     * Keeps rows whose hasDefaultId is not true and whose platoId is not "emptyUID", so the "??"
     * rows written by onBlockedListUpdate are left out.
     */
    fun queryDefaultIdBlockedUsers(realm: Realm): RealmResults<BlockedUser> {
        val query = realm.where(BlockedUser::class.java)
        query.notEqualTo("hasDefaultId", true)
        query.and()
        query.notEqualTo("platoId", "emptyUID")
        // Results come back ordered by platoId, ascending.
        return query.findAll().sort("platoId", Sort.ASCENDING)
    }

    /**
     * A null id is never blocked; otherwise any row with exactly this platoId counts, and
     * query.count() checks this without loading rows.
     */
    fun isBlocked(realm: Realm, userPlatoId: String?): Boolean {
        if (userPlatoId != null) {
            val query = realm.where(BlockedUser::class.java)
            query.equalTo("platoId", userPlatoId)
            if (query.count() > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing when no row matches the user's safeName; the Realm opened here is closed by
     * use() on every path.
     */
    fun syncBlockedState(user: Individual) {
        RealmData.openRealm().use { database ->
            val result =
                findBlockedUser(database, user.safeName) ?: return
            val blockedUserId = result.uuid
            if (blockedUserId != null) {
                val chatUUID =
                    UUID.fromString(blockedUserId)
                // When the user's id differs from the stored uuid, the user gets a new UUID copied
                // from the stored halves, so the unblock request carries the id that was recorded
                // at block time.
                if (user.id != chatUUID) {
                    val id = UUID()
                    id.lower = chatUUID.lower
                    id.upper = chatUUID.upper
                    user.id = id
                }
                unblockPrivateUser(user)
            } else {
                // A row without a uuid is unblocked through user.name, not safeName, and nothing
                // is sent when name is null.
                user.name?.let { unblockPublicUser(it) }
            }
        }
    }

    /**
     * The individual is fetched first; the callback then finishes the block.
     */
    fun blockPrivateUser(user: Individual, messageFormat: Int) {
        NetworkUtils.fetchIndividual(user, BlockPrivateUserCallback(messageFormat, user))
    }

    fun blockPublicUser(platoId: String, messageFormat: Int) {
        NetworkUtils.fetchPlatoUser(platoId, BlockPublicUserCallback(messageFormat, platoId))
    }

    fun findBlockedUser(realm: Realm, platoId: String): BlockedUser? {
        val query = realm.where(BlockedUser::class.java)
        query.equalTo("platoId", platoId)
        return (query.findFirst() as BlockedUser?)
    }

    private fun unblockPrivateUser(individual: Individual) {
        NetworkUtils.blockUser(individual, UnblockPrivateUserCallback(individual))
    }

    private fun unblockPublicUser(platoId: String) {
        NetworkUtils.deleteFriend(platoId, UnblockPublicUserCallback(platoId))
    }

    /**
     * Inside one transaction the steps run in order: public rows are replaced when stringList is
     * present; flag clears all private rows; extraId removes one player's rows; then each id in
     * event.ids adds a private row. For example, stringList ["a","b"], flag true and ids [X] leave
     * public rows a and b and one private row for X.
     */
    fun onBlockedListUpdate(event: ListMessage) {
        RealmData.postToRealmThread(RealmData.RealmTask({ realm ->
            realm.executeTransaction { innerRealm ->
                val platoIds = event.stringList

                if (platoIds != null) {
                    val query = innerRealm.where(
                        BlockedUser::class.java
                    )
                    query.equalTo("isPublicGroupBlockedUser", true)
                    query.findAll().deleteAllFromRealm()
                    val strings = platoIds.strings
                    if (strings != null) {
                        for (platoId in strings) {
                            // Runs inside the same transaction, so it skips names repeated in the
                            // list and names already stored as private rows.
                            if (!isBlocked(innerRealm, platoId)) {
                                val blockedUser = BlockedUser()
                                blockedUser.withPlatoId(platoId)
                                blockedUser.withPublicGroupBlockedUser(true)
                                innerRealm.insert(blockedUser)
                            }
                        }
                    }
                }
                if (event.flag) {
                    val query = innerRealm.where(
                        BlockedUser::class.java
                    )
                    query.equalTo(
                        "isPublicGroupBlockedUser",
                        false
                    )
                    query.findAll().deleteAllFromRealm()
                }
                // The player is matched by safe name or by id.
                if (event.extraId != null) {
                    val individual2 = LocalData.loadIndividual(
                        App.marshalUUID(event.extraId))
                    val query = innerRealm.where(
                        BlockedUser::class.java
                    )
                    query.equalTo("platoId", individual2.safeName)
                    query.or()
                    query.equalTo("platoId", individual2.id.toString())
                    query.findAll().deleteAllFromRealm()
                }
                for (poopUUID in event.ids) {
                    val player = LocalData.loadIndividual(
                        App.marshalUUID(poopUUID))
                    // A player whose safeName is "??" gets a row keyed by id.toString() and marked
                    // hasDefaultId, which queryDefaultIdBlockedUsers excludes.
                    if (player.safeName == "??") {
                        // No usable name: key the entry by the player's id instead
                        val blockedUser = BlockedUser()
                        blockedUser.withPlatoId(player.id.toString())
                        blockedUser.setUuid(player.id)
                        blockedUser.withPublicGroupBlockedUser(false)
                        blockedUser.withHasDefaultId(true)
                        innerRealm.insert(blockedUser)
                    } else {
                        val blockedUser = BlockedUser()
                        blockedUser.withPlatoId(player.safeName)
                        blockedUser.setUuid(player.id)
                        blockedUser.withPublicGroupBlockedUser(false)
                        innerRealm.insert(blockedUser)
                    }
                }
            }
        }, {
            // Runs in the second RealmTask block, apart from the transaction. fireEvent calls each
            // BLOCKED_LIST_UPDATE observer directly on this thread.
            RealmData.setBlockedUserVersion(App.marshalUUID(event.version))
            EventObservable.fireEvent(EventObservable.Event.BLOCKED_LIST_UPDATE)
        }))
    }

    /**
     * Both outcomes run finishBlock, so the toast shows messageFormat and the conversation is
     * marked read even when blocking fails.
     */
    internal class BlockPrivateUserCallback(
        private val messageFormat: Int,
        private val individual: Individual
    ) : NetworkUtils.CommandListener {

        override fun onSuccess() {
            finishBlock()
        }

        override fun onError(error: String?) {
            finishBlock()
            Logger2.logWarning("Error while blocking private user. $error", "error")
        }

        private fun finishBlock() {
            App.showToastFormatted(messageFormat, individual.safeName)
            App.markConversationRead(individual)
        }
    }

    /**
     * Shows the unblock success string on success and the failure string on error, formatted with
     * safeName.
     */
    internal class UnblockPrivateUserCallback(private val individual: Individual) :
        NetworkUtils.CommandListener {

        override fun onSuccess() {
            App.showToastFormatted(R.string.plato_unblock_success, individual.safeName)
        }

        override fun onError(error: String?) {
            App.showToastFormatted(R.string.plato_unblock_failure, individual.safeName)
            Logger2.logWarning("Error while unblocking private user. $error", "error")
        }
    }

    /**
     * The same messageFormat toast shows on success and on error; the error path also logs a
     * warning.
     */
    internal class BlockPublicUserCallback(
        private val messageFormat: Int,
        private val platoId: String
    ) : NetworkUtils.CommandListener {

        override fun onSuccess() {
            App.showToastFormatted(messageFormat, platoId)
        }

        override fun onError(error: String?) {
            App.showToastFormatted(messageFormat, platoId)
            Logger2.logWarning("Error while blocking public user. $error", "error")
        }
    }

    /**
     * Like UnblockPrivateUserCallback, but the toasts are formatted with the raw platoId.
     */
    internal class UnblockPublicUserCallback(private val platoId: String) : NetworkUtils.CommandListener {

        override fun onSuccess() {
            App.showToastFormatted(R.string.plato_unblock_success, platoId)
        }

        override fun onError(error: String?) {
            App.showToastFormatted(R.string.plato_unblock_failure, platoId)
            Logger2.logWarning("Error while unblocking public user. $error", "error")
        }
    }
}
