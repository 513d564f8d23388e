/*
 * Sets up one Realm database file as the default configuration and gives the rest of the app ways
 * to open it, count or log what it holds, and run work against it on a dedicated handler thread.
 * The companion's init runs when the companion is first touched, so the configuration is in place
 * before any openRealm call made through it. Blocked users flow in two stages: migrateBlockedUsers
 * copies them once from a serialized file into Realm and records that in SharedPreferences, then
 * saveIndividuals later rewrites entries whose stored name was only an id. RealmTask pairs a Realm
 * action with a callback that is posted back to the main handler.
 */
package com.belberix.realm

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.belberix.App
import com.belberix.LocalData
import com.belberix.addressee.Individual
import com.belberix.friends.Friend
import com.belberix.rooms.GroupMembershipPolicy
import io.realm.CompactOnLaunchCallback
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import plato.lib.common.UUID
import unnamed.AppRealmMigration
import unnamed.BackgroundExecutor
import unnamed.BlockedUser
import unnamed.GameRecord
import unnamed.GroupMembershipKey
import unnamed.GroupSettings
import unnamed.LogDispatcher
import unnamed.PrivateGroup2
import unnamed.RankingEntry
import unnamed.StreamCloser
import unnamed.ShopItem

class RealmData {
    companion object {

        // Compacts once the file is larger than 50 MB and less than half of it is in use
        val compactionCallback = CompactOnLaunchCallback { totalBytes, usedBytes ->
            val fifty = (1024 * 1024).toLong() * 50
            // fifty is 52,428,800 bytes; for example an 80 MB file using 30 MB gives 0.375, so it
            // compacts, while a 40 MB file is never compacted however empty it is.
            totalBytes > fifty && usedBytes.toDouble() / totalBytes < .50
        }

        init {
            // Changing any stored model class means raising the schema version and extending
            // AppRealmMigration to match.
            val config = RealmConfiguration.Builder()
                    .name("platoRealm.realm")  // name of the actual file is platoRealm.realm
                    .schemaVersion(21)
                    .migration(AppRealmMigration())
                    .compactOnLaunch(compactionCallback)
                    .build()

            Realm.setDefaultConfiguration(config)
        }

        /** The Realm access point, as callers reach it: RealmData.store.openRealm() and the rest. */
        val store: Companion get() = this

        /**
         * Each call hands back a Realm instance that belongs to the calling thread and must be
         * closed by the caller; every caller in this class wraps it in use.
         */
        fun openRealm(): Realm {
            return Realm.getDefaultInstance()
        }

        /**
         * Each count runs while the instance is open; BlockedUser is reported as "Enemies" and
         * GameRecord as "LeaderBoards", in a fixed order.
         */
        fun describeRealmContents(): List<String> {
            var result = ArrayList<String>()

            openRealm().use {

                result.add("Enemies: " + it.where(BlockedUser::class.java).count())
                result.add("Friends: " + it.where(Friend::class.java).count())
                result.add("Group Membership Policies: " + it.where(GroupMembershipPolicy::class.java).count())
                result.add("LeaderBoards: " + it.where(GameRecord::class.java).count())
                result.add("Private Groups: " + it.where(PrivateGroup2::class.java).count())
                result.add("Private Group Notification Settings: " + it.where(GroupSettings::class.java).count())
                result.add("Private Group Members: " + it.where(GroupMembershipKey::class.java).count())
            }

            return result
        }

        /**
         * All tasks share one HandlerThread, so they run one at a time in the order posted; the
         * first access to RealmThread starts that thread.
         */
        fun postToRealmThread(runnable: RealmTask) {
            RealmData.RealmThread.handler.post(runnable)
        }

        /**
         * Query results are live views that are valid only while the instance is open, so every
         * loop runs inside use; each entry is logged at error level under the "Realm" tag.
         */
        fun logRealmContents(type: Type) {
            openRealm().use { realm ->
                when (type) {
                    Type.BLOCKED_LIST -> {
                        Log.e("Realm", "Blocked List: ")
                        val enemyList = realm.where(BlockedUser::class.java).findAll()
                        for (user in enemyList) {
                            Log.e("Realm", user.toString())
                        }
                    }
                    Type.CUSTOM_PLAYER_RANK -> {
                        Log.e("Realm", "Custom Player Ranks (me): ")
                        // Only the current user's entries are kept, matched on the string form of
                        // App.me.id, then sorted by gameId.
                        val customRankEntries = realm.where(RankingEntry::class.java)
                                .equalTo("userId", App.me.id.toString())
                                .findAll()
                                .sort("gameId")
                        for (ranking in customRankEntries) {
                            Log.e("Realm", ranking.toString())
                        }
                    }
                    Type.FRIEND -> {
                        Log.e("Realm", "Realm saved Friends: ")
                        val friendList = realm.where(Friend::class.java).findAll()
                        for (friend in friendList) {
                            Log.e("Realm", friend.toString())
                        }
                    }
                    Type.GROUP_MEMBERSHIP_POLICY -> {
                        Log.e("Realm", "Realm saved GroupMembershipPolicies: ")
                        val groupMembershipPolicies = realm.where(GroupMembershipPolicy::class.java).findAll()
                        for (policy in groupMembershipPolicies) {
                            Log.e("Realm", policy.toString())
                        }
                    }
                    Type.INVENTORY -> {
                        Log.e("Realm", "Realm saved Inventory: ")
                        val inventory = realm.where(ShopItem::class.java).findAll()
                        for (item in inventory) {
                            Log.e("Realm", item.toString())
                        }
                    }
                    Type.LEADER_BOARD -> {
                        Log.e("Realm", "LeaderBoards: ")
                        val records = realm.where(GameRecord::class.java).findAll()
                        for (record in records) {
                            Log.e("Realm", record.toString())
                        }
                    }
                    Type.PRIVATE_GROUP -> {
                        Log.e("Realm", "PrivateGroups: ")
                        val groups = realm.where(PrivateGroup2::class.java).findAll()
                        for (group in groups) {
                            Log.e("Realm", group.toString())
                        }
                    }
                    Type.PRIVATE_GROUP_NOTIFICATION_SETTINGS -> {
                        Log.e("Realm", "PrivateGroupNotificationSettings, format <Online, Offline>: ")
                        val settings = realm.where(GroupSettings::class.java).findAll()
                        for (setting in settings) {
                            Log.e("Realm", setting.toString())
                        }
                    }
                    Type.PRIVATE_GROUP_MEMBER -> {
                        Log.e("Realm", "PrivateGroupMembers: ")
                        val memberships = realm.where(GroupMembershipKey::class.java).findAll().sort("groupId")
                        for (member in memberships) {
                            Log.e("Realm", member.toString())
                        }
                    }
                    // This branch reads App.me rather than Realm, although the instance is still
                    // opened and closed.
                    Type.USER_EFFECT -> {
                        Log.e("Realm", "UserEffects: ")
                        for (effect in App.me.effects.userEffects) {
                            Log.e("Realm", effect.toString())
                        }
                    }
                }
            }
        }

        /**
         * Returns at once; the rewrite runs later on BackgroundExecutor, in one transaction.
         */
        fun saveIndividuals(individuals: List<Individual>) {
            val task = IndividualSaveTask(individuals)
            BackgroundExecutor.instance.execute(task)
        }

        // Replaces a stored blocked user matching the individual's id with a copy carrying the current name
        private fun updateBlockedUser2(realm: Realm, individual: Individual) {
            // A match on either field is needed because migration stores the id text in platoId
            // when the name was unknown.
            val whereQuery = realm.where(BlockedUser::class.java)
            whereQuery.equalTo("uuid", individual.id.toString())
            whereQuery.or()
            whereQuery.equalTo("platoId", individual.id.toString())
            // Only the first match is rewritten, and nothing happens when there is none.
            val userToModify = whereQuery.findFirst()
            if (userToModify != null) {
                // The detached copy takes the current name and clears the default-id flag, is
                // written with insertOrUpdate, and then the matched object is deleted; the caller
                // must already be inside a transaction.
                val add = realm.copyFromRealm(userToModify)
                add.platoId = individual.safeName
                add.isHasDefaultId = false
                realm.insertOrUpdate(add)
                RealmObject.deleteFromRealm(userToModify)
            }
        }

        /**
         * The preferences are fetched again on every access, in private mode.
         */
        val preferences: SharedPreferences get() {
            return App.context.getSharedPreferences("RealmDataPreferences", Context.MODE_PRIVATE)
        }

        val isBlockedUserMigrated: Boolean get() {
            return preferences.getBoolean("RealmDataBlockedUserMigration", false)
        }

        val blockedUserVersion: UUID get() {
            // "0-0" means no version has been stored; in that case each read returns a new random
            // UUID that is not saved, so two reads differ until setBlockedUserVersion runs.
            val uuidStr = preferences.getString("RealmDataBlockedUserVersion", "0-0") ?: "0-0"
            return if (uuidStr == "0-0") UUID.randomUUID() else UUID.fromString(uuidStr)
        }

        fun setBlockedUserVersion(uuid: UUID) {
            preferences.edit().putString("RealmDataBlockedUserVersion", uuid.toString()).apply()
        }

        fun markMigrationDone() {
            preferences.edit().putBoolean("RealmDataBlockedUserMigration", true).apply()
        }

        // Moves the blocked users from the serialized file "c" into Realm, once
        fun migrateBlockedUsers() {
            // The flag is set only after a successful write, so any exception leaves it false and
            // the next call tries again; a missing or empty file also returns without setting it.
            if (isBlockedUserMigrated) return

            var objectInputStream: ObjectInputStream? = null
            try {
                val f = File(LocalData.filesDir, "c")
                if (!f.exists() || f.length() == 0L) return

                // The file holds a version UUID, then an Int count, then that many UUIDs.
                objectInputStream = ObjectInputStream(FileInputStream(f))
                val version = StreamCloser.readChecked(
                        objectInputStream, UUID::class.java) as UUID
                setBlockedUserVersion(version)

                val blockedUserList = ArrayList<BlockedUser>()
                val users = objectInputStream.readInt()
                // A count of zero or less gives an empty range, and then an empty list is written
                // and the migration is still marked done.
                for (ii in 1..users) {
                    val uuid = StreamCloser.readChecked(
                            objectInputStream, UUID::class.java) as UUID
                    val user = LocalData.loadIndividual(uuid)
                    // A safeName of "??" means no name is known, so the id text stands in for
                    // platoId and the default-id flag is set, which updateBlockedUser2 later
                    // replaces.
                    if (user.safeName == "??") {
                        val add = BlockedUser()
                        add.withPlatoId(user.id.toString())
                        add.setUuid(user.id)
                        add.withPublicGroupBlockedUser(false)
                        add.withHasDefaultId(true)
                        blockedUserList.add(add)
                    } else {
                        val add = BlockedUser()
                        add.withPlatoId(user.safeName)
                        add.setUuid(user.id)
                        add.withPublicGroupBlockedUser(false)
                        blockedUserList.add(add)
                    }
                }

                // All users go in one transaction, and Realm rolls it back if it throws, so the
                // list is written either in full or not at all.
                openRealm().use { realm -> realm.executeTransaction(BlockedUserWriter(blockedUserList)) }
                markMigrationDone()
            } catch (exception: FileNotFoundException) {
                LogDispatcher.logError(exception, "info")
            } catch (exception: EOFException) {
                LogDispatcher.logError(exception, "info")
            } catch (exception: IOException) {
                LogDispatcher.logError(exception, "error")
            } finally {
                // Runs on the early return as well, when the stream is still null.
                StreamCloser.closeQuietly(objectInputStream)
            }
        }

        /**
         * insertOrUpdate means users already present are overwritten, not duplicated.
         */
        private class BlockedUserWriter internal constructor(private val users: List<BlockedUser>) : Realm.Transaction {

            override fun execute(realm: Realm) {
                for (user in this.users) {
                    realm.insertOrUpdate(user)
                }
            }
        }

        /**
         * One transaction covers every individual, so a failure for one undoes the rewrites of the
         * others.
         */
        private class IndividualSaveTask internal constructor(private val individuals: List<Individual>) : Runnable {

            override fun run() {
                openRealm().use { realm ->
                    realm.executeTransaction {
                        for (ind in individuals) {
                            updateBlockedUser2(it, ind)
                        }
                    }
                }
            }
        }
    }

    /**
     * The thread starts on first access to this object and is not quit here.
     */
    object RealmThread {

        val thread = HandlerThread("RealmDataThread")
        var handler: Handler

        init {
            thread.start()
            handler = Handler(thread.looper)
        }
    }

    /**
     * The action gets an instance opened on whichever thread runs the task, normally the Realm
     * thread, and it is closed before the callback is scheduled.
     */
    class RealmTask(val action: (Realm) -> Unit, val callback: (() -> Unit)?) : Runnable {

        constructor(action: (Realm) -> Unit) : this(action, null)

        override fun run() {
            openRealm().use { realm ->
                action(realm)
            }
            // The post happens even when callback is null; if action throws, use still closes the
            // instance but nothing is posted.
            App.mainHandler.post {
                callback?.invoke()
            }
        }
    }

    /**
     * Each constant selects one branch of logRealmContents; a new constant needs its own branch
     * there to log anything.
     */
    enum class Type {
        BLOCKED_LIST,
        CUSTOM_PLAYER_RANK,
        FRIEND,
        GROUP_MEMBERSHIP_POLICY,
        INVENTORY,
        LEADER_BOARD,
        PRIVATE_GROUP,
        PRIVATE_GROUP_NOTIFICATION_SETTINGS,
        PRIVATE_GROUP_MEMBER,
        USER_EFFECT
    }
}
